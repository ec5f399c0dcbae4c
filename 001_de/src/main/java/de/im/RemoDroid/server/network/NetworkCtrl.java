/*
 * Starts and stops the server side's network endpoints: HTTP for the web viewer, a WebSocket
 * server, a TCP server for desktop clients, and an NSD announcement. The password settings and the
 * TCP port are read once in the constructor. Each accepted TCP client runs on its own TcpClient
 * thread, which handles the handshake and turns touch and key commands into ServerService calls.
 * sendImg fans each JPEG out to every fully connected client of both kinds. A TcpClient's accept
 * also switches capture to full-screen-only frames and starts the picture loop, and its close
 * removes it from the shared list.
 */
package de.im.RemoDroid.server.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Log;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.server.AsyncHttpServer;

import de.im.RemoDroid.Constants;
import de.im.RemoDroid.server.natives.ScreenCaptureNative;
import de.im.RemoDroid.server.network.http.HttpCtrl;
import de.im.RemoDroid.server.network.websocket.WebSocketCtrl;
import de.im.RemoDroid.server.network.websocket.models.ConnectionHolder;
import de.im.RemoDroid.server.network.websocket.models.ImageMessage;
import de.im.RemoDroid.server.network.websocket.models.ServerInfo;
import de.im.RemoDroid.server.utils.ServerService;
import de.im.RemoDroid.server.utils.Utils;
import de.im.RemoDroid.server.webrtc.WebRtcClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the web viewer's HTTP server (8000), the WebSocket server (45678), the desktop client's TCP
 * server on the "ServerPort" setting, and announces the server in the network (NSD).
 */
public class NetworkCtrl {
    private static final String TAG = "NetworkCtrl";
    public static String errorMsg = "";
    public static final int HTTP_PORT = 8000;
    public static final int WEBSOCKET_PORT = 45678;
    private final Context context;
    /**
     * Read once at construction, so changed settings apply only to a new NetworkCtrl.
     */
    private final boolean isPassword;
    private final String password;
    private final int tcpPort;
    private AsyncHttpServer httpServer;
    // The servers get their own network thread, apart from the one the client side's search uses.
    private final AsyncServer httpThread = new AsyncServer("HttpCtrl");
    private WebSocketCtrl webSocketCtrl;
    private ServerSocket tcpServer;
    private final List<TcpClient> tcpClients = new CopyOnWriteArrayList<>();
    private NsdManager nsdManager;
    private final NsdManager.RegistrationListener registrationListener = new NsdManager.RegistrationListener() {
        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            Log.i(TAG, "NSD service registered: " + serviceInfo.getServiceName());
        }

        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            Log.e(TAG, "NSD registration failed: " + errorCode);
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        }
    };

    public NetworkCtrl(Context context) {
        this.context = context;
        SharedPreferences sp = context.getSharedPreferences("RemoDroidSharedPrefs", Context.MODE_PRIVATE);
        this.isPassword = sp.getBoolean("password", false);
        this.password = sp.getString("set_password", "");
        // A ServerPort setting that is not a number makes the constructor throw
        // NumberFormatException.
        this.tcpPort = Integer.parseInt(sp.getString("ServerPort", "8080"));
    }

    /**
     * Starts every server; the WebSocket server's start or error calls back.
     */
    public void start(Callable<Void> successCallback, Callable<Void> errorCallback) {
        try {
            httpServer = new AsyncHttpServer();
            new HttpCtrl(httpServer, context.getAssets(), context.getResources());
            httpServer.listen(httpThread, HTTP_PORT);
            tcpServer = new ServerSocket();
            // Address reuse must be set before bind for it to take effect; it lets a restarted
            // server bind the port again while old connections are closing.
            tcpServer.setReuseAddress(true);
            tcpServer.bind(new InetSocketAddress(tcpPort));
            // accept blocks, so the accept loop gets a thread of its own.
            new Thread(this::acceptTcpClients, "TCP server").start();
        } catch (IOException e) {
            // After an IOException, errorCallback runs and start returns, so neither the WebSocket
            // server nor NSD is started.
            errorMsg = "Network services cannot be started because port " + tcpPort + " is not available. " + e.getMessage();
            try {
                errorCallback.call();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        // The WebSocket server gets both callbacks and reports its own start or failure through
        // them.
        webSocketCtrl = new WebSocketCtrl(new InetSocketAddress(WEBSOCKET_PORT), context, new WebRtcClient(), successCallback, errorCallback);
        webSocketCtrl.start();

        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName("Remodroid " + Build.MODEL);
        serviceInfo.setServiceType("_http._tcp.");
        // NSD announces the HTTP port under the type "_http._tcp." with the device model in the
        // name.
        serviceInfo.setPort(HTTP_PORT);
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
    }

    public void stop() {
        if (nsdManager != null) {
            // nsdManager is still null if start returned early, so nothing is unregistered then.
            nsdManager.unregisterService(registrationListener);
        }
        if (webSocketCtrl != null) {
            webSocketCtrl.stop();
        }
        // Each close removes the client from the list during this loop; the copy-on-write list's
        // iterator walks a snapshot, so every client is still reached.
        for (TcpClient client : tcpClients) {
            client.close();
        }
        try {
            if (tcpServer != null) {
                // Closing the server socket makes the blocked accept throw, which ends
                // acceptTcpClients.
                tcpServer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (httpServer != null) {
            httpServer.stop();
            httpThread.stop();
        }
    }

    private List<ConnectionHolder> webSocketClients() {
        // The list is copied under its lock so that sending happens outside it. This method needs
        // webSocketCtrl to be non-null, which both callers check first.
        synchronized (webSocketCtrl.clients) {
            return new ArrayList<>(webSocketCtrl.clients);
        }
    }

    public boolean areClientsPresent() {
        for (TcpClient client : tcpClients) {
            // A client counts only after its handshake has finished, not merely once it has
            // connected.
            if (client.fullyConnected) {
                return true;
            }
        }
        if (webSocketCtrl != null) {
            for (ConnectionHolder client : webSocketClients()) {
                if (client.isFullyConnected) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends the JPEG of the rect {left, right, top, bottom} to every fully connected client.
     */
    public void sendImg(byte[] pic, int[] rect) {
        if (webSocketCtrl != null) {
            // One JSON header per frame carries the display size and the rect. Each WebSocket
            // client gets it as text just before the binary JPEG, and ImageDrawer uses it to size
            // its image and place the part.
            String info = Utils.toJson(new ImageMessage(Utils.getDisplayWidth(context), Utils.getDisplayHeight(context), rect));
            for (ConnectionHolder client : webSocketClients()) {
                if (client.isFullyConnected && client.webSocket.isOpen()) {
                    client.webSocket.send(info);
                    client.webSocket.send(pic);
                }
            }
        }
        for (TcpClient client : tcpClients) {
            if (client.fullyConnected) {
                client.sendImg(pic, rect);
            }
        }
    }

    /**
     * Tells the WebSocket clients the server's new info, after the display changed.
     */
    public void sendServerInfo() {
        if (webSocketCtrl != null) {
            // The password goes into the info only when one is switched on; otherwise null is
            // passed.
            String info = Utils.toJson(new ServerInfo(context, isPassword ? password : null));
            for (ConnectionHolder client : webSocketClients()) {
                // Every open client gets the info, including those that have not finished the
                // handshake.
                if (client.webSocket.isOpen()) {
                    client.webSocket.send(info);
                }
            }
        }
    }

    private void acceptTcpClients() {
        try {
            // Closing the server socket makes accept throw, which leaves this loop through the
            // catch.
            while (!tcpServer.isClosed()) {
                TcpClient client = new TcpClient(tcpServer.accept());
                tcpClients.add(client);
                client.start();
            }
        } catch (IOException e) {
            Log.i(TAG, "TCP server closed");
        }
    }

    /**
     * One desktop client: 'c' asks to connect ('p' back when a password is needed, then 'p' and the
     * password), 'c' 'i' confirm, 's' refuses or closes; 't' type x y touches, 'k' code keys.
     */
    private class TcpClient extends Thread {
        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;
        /**
         * volatile because the picture loop and areClientsPresent read it from threads other than
         * this client's own.
         */
        volatile boolean fullyConnected = false;

        TcpClient(Socket socket) throws IOException {
            this.socket = socket;
            // Disabling Nagle's algorithm sends single command bytes and touch replies without
            // delay.
            socket.setTcpNoDelay(true);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        @Override
        public void run() {
            try {
                // Reading stops at end of stream (-1) or at 's', and the socket is then closed
                // below.
                for (int cmd = in.read(); cmd >= 0 && cmd != 's'; cmd = in.read()) {
                    if (cmd == 'c') {
                        if (isPassword) {
                            // The client answers a 'p' prompt with 'p' and a writeUTF string, as
                            // ConnectionHandler.connect does.
                            send('p');
                        } else {
                            accept();
                        }
                    } else if (cmd == 'p') {
                        // readUTF reads a two-byte length followed by modified UTF-8, matching
                        // writeUTF. A wrong password gets 's' and ends the connection.
                        if (password.equals(in.readUTF())) {
                            accept();
                        } else {
                            send('s');
                            break;
                        }
                    } else if (cmd == 't') {
                        // The three ints are read even before the handshake finishes, so the next
                        // command byte is read from the right place.
                        int type = in.readInt();
                        int x = in.readInt();
                        int y = in.readInt();
                        if (fullyConnected) {
                            ServerService.injectTouchEvent(type, x, y);
                        }
                    } else if (cmd == 'k') {
                        int keyCode = in.readInt();
                        if (fullyConnected) {
                            ServerService.injectKeyEvent(keyCode);
                        }
                    }
                }
            } catch (IOException e) {
                Log.i(TAG, "TCP client left: " + e.getMessage());
            }
            close();
        }

        private void send(char cmd) throws IOException {
            // Writes lock on out because sendImg runs on the picture loop's thread while this
            // thread may be replying.
            synchronized (out) {
                out.write(cmd);
                out.flush();
            }
        }

        private void accept() throws IOException {
            synchronized (out) {
                out.write('c');
                // ConnectionHandler.connect ignores the 'c' and treats the 'i' as acceptance.
                out.write('i');
                out.flush();
            }
            fullyConnected = true;
            // The desktop client draws every picture as the whole screen.
            ScreenCaptureNative.setFullScreenOnly(1);
            // The picture loop is asked to start on every accepted handshake.
            ServerService.startPicLoop();
        }

        void sendImg(byte[] pic, int[] rect) {
            try {
                synchronized (out) {
                    // A frame is 'j', four ints of the rect, an int length and the JPEG bytes. For
                    // a full 1080 x 1920 screen that is 'j' 0 1080 0 1920 len, a 21-byte header.
                    out.write('j');
                    for (int value : rect) {
                        out.writeInt(value);
                    }
                    out.writeInt(pic.length);
                    out.write(pic);
                    out.flush();
                }
            } catch (IOException e) {
                // A failed write drops only this client; the other clients keep receiving frames.
                close();
            }
        }

        void close() {
            fullyConnected = false;
            tcpClients.remove(this);
            // The capture mode goes back to the Constants default only once no fully connected TCP
            // client remains.
            if (tcpClients.stream().noneMatch(client -> client.fullyConnected)) {
                ScreenCaptureNative.setFullScreenOnly(Constants.fullScreenOnly ? 1 : 0);
            }
            try {
                // Closing the socket also makes a blocked read in run fail, which ends this
                // client's thread when close was called from another thread.
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
