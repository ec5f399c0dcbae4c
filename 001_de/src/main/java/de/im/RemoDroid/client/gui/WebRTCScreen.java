/*
 * Builds a title-less, full-screen activity that keeps the screen on and fills it with a WebView
 * pointed at the server's HTTP port.
 */
package de.im.RemoDroid.client.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.im.RemoDroid.server.network.NetworkCtrl;
import de.im.RemoDroid.server.network.websocket.models.ServerInfo;
import de.im.RemoDroid.server.utils.Utils;

/**
 * Shows the web viewer of the server in its "serverInfo" extra, full screen.
 */
public class WebRTCScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The extra is JSON text parsed into a ServerInfo, and only its ip field is used below.
        ServerInfo serverInfo = Utils.fromJson(getIntent().getStringExtra("serverInfo"), ServerInfo.class);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a plain WebViewClient keeps link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The address is the server's ip joined with HTTP_PORT (8000), the same port the server's
        // HttpCtrl listens on.
        webView.loadUrl("http://" + serverInfo.ip + ":" + NetworkCtrl.HTTP_PORT);
    }
}
