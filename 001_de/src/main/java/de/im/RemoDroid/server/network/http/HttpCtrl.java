package de.im.RemoDroid.server.network.http;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import de.im.RemoDroid.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpCtrl {

    private AsyncHttpServer server;
    private AssetManager assetManager;
    Resources resources;

    public HttpCtrl(AsyncHttpServer server, final AssetManager assetManager, final Resources resources) {
        this.server = server;
        this.assetManager = assetManager;
        this.resources = resources;

        server.get("/", (request, response) -> response.send(getContentType("index.html"), new String(getAsset("webserver/index.html"))));

        server.get("/ping", (request, response) -> {
            response.getHeaders().set("Access-Control-Allow-Methods", "POST, GET, DELETE, PUT, OPTIONS");
            response.getHeaders().set("Access-Control-Allow-Origin", "*");
            response.getHeaders().set("Access-Control-Allow-Headers", "Origin, Content-Type, X-Auth-Token");
            response.send(getContentType(".html"), "");
        });

        server.get("/favicon.ico", (AsyncHttpServerRequest request, AsyncHttpServerResponse response) -> {
            Bitmap bm = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
            response.send(getContentType("icon.png"), baos.toByteArray());
        });

        server.get("/(.*?)", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                byte[] asset = getAsset("webserver" + request.getPath());
                if (asset == null) {
                    response.code(404).end();
                } else {
                    response.send(getContentType(request.getPath()), asset);
                }
            }
        });
    }

    private String getContentType(String file) {
        String strippedFileName = file.split("\\?")[0];

        if (strippedFileName.endsWith("html")) {
            return "text/html";
        } else if (strippedFileName.endsWith(".js")) {
            return "text/javascript";
        } else if (strippedFileName.endsWith(".css")) {
            return "text/css";
        } else if (strippedFileName.endsWith(".eot")) {
            return "application/vnd.ms-fontobject";
        } else if (strippedFileName.endsWith(".svg")) {
            return "image/svg+xml";
        } else if (strippedFileName.endsWith(".ttf")) {
            return "application/x-font-ttf";
        } else if (strippedFileName.endsWith(".woff")) {
            return "application/font-woff";
        } else if (strippedFileName.endsWith(".woff2")) {
            return "application/font-woff2";
        } else if (strippedFileName.endsWith(".png")) {
            return "image/png";
        } else if (strippedFileName.endsWith(".ico")) {
            return "image/png";
        } else {
            // check library
            String contentType = AsyncHttpServer.getContentType(strippedFileName);
            if (contentType != null && !contentType.isEmpty()) {
                return contentType;
            }
        }
        return "text/plain";
    }

    private byte[] getAsset(String name) {
        // ignore the map-file
        if (!name.endsWith("map")) {
            try {
                Log.i("Http server", "resource request to " + name);
                InputStream in = assetManager.open(name);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    bos.write(b);
                }

                byte[] stringBytes = bos.toByteArray();
                in.close();
                bos.close();

                return stringBytes;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
