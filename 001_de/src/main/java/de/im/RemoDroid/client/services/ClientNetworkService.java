/*
 * Runs as a bound Android service that finds remote servers on the local network, keeps one
 * websocket controller per server and reports every connection event to the activity's Handler.
 * startSearch starts platform service discovery on API level 21 and up, plus a background sweep of
 * the local subnet. Both feed addRemodroidServer, which connects with callbacks for connect,
 * failure, server info, wrong password, full connection and disconnect. availableServers holds IPs
 * confirmed on connect, and webSocketList holds controllers whose server info has arrived. The
 * public send methods find a controller by ServerInfo equality, and onDestroy stops discovery,
 * quits both threads and closes every controller.
 */
package de.im.RemoDroid.client.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import de.im.RemoDroid.Constants;
import de.im.RemoDroid.client.gui.ImageActivity;
import de.im.RemoDroid.client.network.ClientNetworkDiscovery;
import de.im.RemoDroid.client.network.ClientWebSocketCtrl;
import de.im.RemoDroid.server.network.websocket.models.MultiTouch;
import de.im.RemoDroid.server.network.websocket.models.ServerInfo;
import de.im.RemoDroid.server.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class ClientNetworkService extends Service {

    /**
     * Returned from onBind so that in-process clients can reach this instance through getService.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Controllers whose server info has arrived, kept unique by serverInfo.ip through
     * notifyAboutClientInfo; onDestroy synchronizes on this list.
     */
    private final ArrayList<ClientWebSocketCtrl> webSocketList = new ArrayList<>();
    /**
     * IPs confirmed by the connect callback; an IP listed here is not dialed again until the
     * disconnect callback removes it.
     */
    private ArrayList<String> availableServers = new ArrayList<>();

    private ClientNetworkDiscovery clientNetworkDiscovery;
    private NativeSearchHandler nativeSearchHandler;
    private HandlerThread nativeSearchThread;
    private ImageProcessingHandler imageProcessingHandler;
    private HandlerThread imageProcessingThread;

    private Handler activityHandler;
    /**
     * Receives IPs found by ClientNetworkDiscovery; returning false lets Handler.handleMessage run
     * too, which does nothing here.
     */
    private Handler serviceMsgHandler = new Handler(msg -> {
        switch (msg.what) {
            case MSG_NETWORK_DISCOVERY_NEW_CLIENT:
                addRemodroidServer((String) msg.obj);
                break;
        }

        return false;
    });

    /**
     * Millisecond timestamp of the last accepted search; the initial 0 lets the first call
     * through.
     */
    private long searchStart = 0;


    public static final int MSG_NETWORK_DISCOVERY_NEW_CLIENT = 1001;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public ClientNetworkService getService() {
            return ClientNetworkService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Also hands the handler to an existing image handler so later frames reach it; if that thread
     * does not exist yet, startImageProcessingThread reads this field when it creates it.
     */
    public void setActivityHandler(Handler activityHandler) {
        this.activityHandler = activityHandler;

        if (imageProcessingHandler != null) {
            imageProcessingHandler.setActivityHandler(activityHandler);
        }
    }

    /**
     * Throttled: with searchStart at 10000 ms, a call at 14000 sees 4000 elapsed and does nothing,
     * while one at 15001 proceeds. activityHandler must be set before this runs.
     */
    public void startSearch() {
        //Check if 5 seconds have passed since the last search
        long msElapsed = new Date().getTime() - searchStart;
        if (msElapsed > 5000) {
            if(Constants.androidVersion >= 21)
            {
                searchViaNetworkDiscovery();
            }

            startNativeSearchThread();

            Message msg = activityHandler.obtainMessage(ImageActivity.MSG_SEARCH_FINISHED);
            // The activity gets MSG_SEARCH_FINISHED after a fixed 5000 ms, whether or not the
            // sweep has finished.
            activityHandler.sendMessageDelayed(msg, 5000);

            searchStart = new Date().getTime();
        }
    }

    /**
     * Creates the discovery listener only once; later searches reuse the one already created.
     */
    private void searchViaNetworkDiscovery() {
        if (clientNetworkDiscovery == null) {
            clientNetworkDiscovery = new ClientNetworkDiscovery(this, serviceMsgHandler);
            clientNetworkDiscovery.initializeDiscoveryListener();
        }
    }

    /**
     * Runs on the native search thread and tries hosts 1 through 255; i is appended directly, so
     * the prefix must end with its separator.
     */
    private void searchNative() {
        String ipFirstPart = Utils.getIPNoLastPart(this);
        for (int i = 1; i <= 255; i++) {
            String host = ipFirstPart + i;
            addRemodroidServer(host);
        }
    }

    /**
     * For an IP not yet confirmed, a new controller connects, and the six lambdas serve as
     * connect, failure, server info, wrong password, full connection and disconnect callbacks. For
     * a known IP, the activity is told about the existing controller again.
     */
    public void addRemodroidServer(String ip) {

        //Skip the own address of this device
        if (Utils.getIPAddress(this).equals(ip))
        {
            Log.i("Remodroid", "It se me Mario " + ip);
            return;
        }

        if (ipIsNotInConnectionList(ip)) {

            // No registered connection found to this IP, try establishing a new one

            ClientWebSocketCtrl clientWebSocketCtrl = new ClientWebSocketCtrl(ip);

            // Re-checks because another controller may have confirmed the same IP meanwhile; the
            // returned flag reports whether this IP was newly added.
            clientWebSocketCtrl.connect(() -> {
                //Confirm ip as available on connect
                boolean foundNew = ipIsNotInConnectionList(ip);
                if (foundNew) {
                    availableServers.add(ip);
                }
                return foundNew;
            }, () -> {
                //Inform Activity about error on connecting
                Message msg = Message.obtain(activityHandler);
                msg.what = ImageActivity.MSG_CAN_NOT_CONNECT_TO_CLIENT;
                msg.obj = ip;
                msg.sendToTarget();
                return null;
            }, () -> {
                // Adds the controller to webSocketList the first time its server info is seen,
                // making it reachable by the send methods.
                notifyAboutClientInfo(clientWebSocketCtrl);

                return null;
            }, () -> {
                //Forward the server info
                Message msg = Message.obtain(activityHandler);
                msg.what = ImageActivity.MSG_WRONG_PASSWORD;
                msg.obj = clientWebSocketCtrl.serverInfo;
                msg.sendToTarget();
                return null;
            }, () -> {
                //Inform Activity and prepare image processing
                Message msg = Message.obtain(activityHandler);
                msg.what = ImageActivity.MSG_FULLY_CONNECTED;
                msg.obj = clientWebSocketCtrl.serverInfo;
                msg.sendToTarget();

                // The image thread is created on the first full connection and reused afterwards;
                // the controller then passes its frames to that handler.
                startImageProcessingThread();
                clientWebSocketCtrl.setImageProcessingHandler(imageProcessingHandler);

                return null;
            }, () -> {
                //Remove the server once disconnected
                if (clientWebSocketCtrl.serverInfo != null) {
                    availableServers.remove(clientWebSocketCtrl.serverInfo.ip);
                    for (ClientWebSocketCtrl socketCtrl : webSocketList) {
                        if (socketCtrl.serverInfo.equals(clientWebSocketCtrl.serverInfo)) {
                            webSocketList.remove(socketCtrl);
                            break;
                        }
                    }
                } else {
                    return null;
                }

                Message msg = Message.obtain(activityHandler);
                msg.what = ImageActivity.ACTION_CLOSE_WINDOW;
                msg.obj = clientWebSocketCtrl.serverInfo;
                msg.sendToTarget();

                return null;
            });
        } else {

            // A registered connection has already been found with this IP, retrieving it now
            ClientWebSocketCtrl ws = null;

            // No break, so the last controller with this IP wins; if none has info yet, nothing is
            // sent.
            for (ClientWebSocketCtrl socketCtrl : webSocketList) {
                if (socketCtrl.serverInfo.ip.equals(ip)) {
                    ws = socketCtrl;
                }
            }

            if (ws != null) {
                notifyAboutClientInfo(ws);
            }
        }
    }

    /**
     * Decides ADD or REFRESH by IP match and, on a match, reuses the listed ServerInfo object. The
     * equals-based lookups then match the instance the activity already holds. A fully connected
     * controller always yields ACTION_DISPLAY_CHANGE.
     */
    private void notifyAboutClientInfo(ClientWebSocketCtrl wsCtrl) {

        //Check if wsCtrl is already part of webSocketList
        boolean containsEqual = false;
        for (ClientWebSocketCtrl ws : webSocketList) {
            if (ws.serverInfo.ip.equals(wsCtrl.serverInfo.ip)) {
                containsEqual = true;
                wsCtrl.serverInfo = ws.serverInfo;
            }
        }

        //Notify main activity
        Message msg = Message.obtain(activityHandler);
        msg.what = wsCtrl.isFullyConnected
                ? ImageActivity.ACTION_DISPLAY_CHANGE
                : containsEqual
                ? ImageActivity.MSG_REFRESH_CLIENT
                : ImageActivity.MSG_ADD_CLIENT;
        msg.obj = wsCtrl.serverInfo;
        msg.sendToTarget();

        // A controller is appended only after its message is sent, and only when no listed
        // controller shares its IP.
        if (!containsEqual) {
            webSocketList.add(wsCtrl);
        }
    }

    /**
     * Acts on the first controller whose ServerInfo equals the argument and returns false when
     * none matches; unregisterForImageSending, requestFullScreenOnce, sendKey and sendTouch below
     * look up their controller the same way.
     */
    public boolean establishCompleteConnection(ServerInfo serverInfo, String password) {

        for (ClientWebSocketCtrl ctrl : webSocketList) {
            if (ctrl.serverInfo.equals(serverInfo)) {
                ctrl.establishCompleteConnection(password);
                return true;
            }
        }

        return false; // server not found
    }

    public boolean unregisterForImageSending(ServerInfo serverInfo) {

        for (ClientWebSocketCtrl ctrl : webSocketList) {
            if (ctrl.serverInfo.equals(serverInfo)) {
                ctrl.unregister();
                return true;
            }
        }

        return false; // server not found
    }

    public boolean requestFullScreenOnce(ServerInfo serverInfo) {

        for (ClientWebSocketCtrl ctrl : webSocketList) {
            if (ctrl.serverInfo.equals(serverInfo)) {
                ctrl.requestFullScreenOnce();
                return true;
            }
        }

        return false; // server not found
    }

    public boolean sendKey(ServerInfo serverInfo, int keycode) {

        for (ClientWebSocketCtrl ctrl : webSocketList) {
            if (ctrl.serverInfo.equals(serverInfo)) {
                ctrl.sendKey(keycode);
                return true;
            }
        }

        return false; // server not found
    }

    public boolean sendTouch(ServerInfo serverInfo, MultiTouch mt) {

        for (ClientWebSocketCtrl ctrl : webSocketList) {
            if (ctrl.serverInfo.equals(serverInfo)) {
                ctrl.sendTouch(mt);
                return true;
            }
        }

        return false; // server not found
    }

    public boolean establishCompleteConnection(ServerInfo serverInfo) {
        // Connects without a password.
        return establishCompleteConnection(serverInfo, null); // password null
    }

    /**
     * Reads availableServers only, so a controller that has connected but sent no info yet already
     * counts as listed.
     */
    public boolean ipIsNotInConnectionList(String ip) {
        for (String i : availableServers) {
            if (i.equals(ip))
                return false;
        }
        return true;
    }

    public void stopNetworkDiscovery() {
        if(clientNetworkDiscovery != null)
        {
            clientNetworkDiscovery.close();
        }
    }

    /**
     * Returns the first listed controller's info with this IP, or null.
     */
    public ServerInfo getServerInfo(String serverIP) {
        for (ClientWebSocketCtrl ws : webSocketList) {
            if (ws.serverInfo.ip.equals(serverIP)) {
                return ws.serverInfo;
            }
        }

        return null; // not found
    }

    private void startImageProcessingThread() {
        // Creates the thread and handler once and keeps them while the thread is not interrupted.
        if (imageProcessingThread == null || imageProcessingThread.isInterrupted()) {
            imageProcessingThread = new HandlerThread("Image Processing Thread");
            imageProcessingThread.start();

            imageProcessingHandler = new ImageProcessingHandler(imageProcessingThread.getLooper(), this.getBaseContext());
            imageProcessingHandler.setActivityHandler(activityHandler);
        }
    }

    private void startNativeSearchThread() {
        if(nativeSearchThread == null || nativeSearchThread.isInterrupted())
        {
            nativeSearchThread = new HandlerThread("Native Search Thread");
            nativeSearchThread.start();

            nativeSearchHandler = new NativeSearchHandler(nativeSearchThread.getLooper());
        }

        // Each call queues one full sweep; repeated searches run one after another on the same
        // thread.
        nativeSearchHandler.sendEmptyMessage(0);
    }

    private class NativeSearchHandler extends Handler {

        NativeSearchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            searchNative();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // One try block covers all steps, so an exception stops the remaining ones and is only
        // printed.
        try {
            stopNetworkDiscovery();

            if (imageProcessingThread != null && imageProcessingThread.isAlive()) {
                imageProcessingThread.quit();
            }

            if (nativeSearchThread != null && nativeSearchThread.isAlive()) {
                nativeSearchThread.quit();
            }

            synchronized (webSocketList) {
                for (ClientWebSocketCtrl ctrl : webSocketList) {
                    if(ctrl != null)
                    {
                        ctrl.close();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
