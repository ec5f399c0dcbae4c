package de.im.RemoDroid.server.network.websocket;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.im.RemoDroid.Constants;
import de.im.RemoDroid.server.network.NetworkCtrl;
import de.im.RemoDroid.server.network.websocket.models.ConnectMessage;
import de.im.RemoDroid.server.network.websocket.models.ConnectionHolder;
import de.im.RemoDroid.server.network.websocket.models.DefaultMessage;
import de.im.RemoDroid.server.network.websocket.models.Keyboard1Message;
import de.im.RemoDroid.server.network.websocket.models.MultiTouch;
import de.im.RemoDroid.server.network.websocket.models.ServerInfo;
import de.im.RemoDroid.server.network.websocket.models.WebRtcMessage;
import de.im.RemoDroid.server.utils.ServerService;
import de.im.RemoDroid.server.utils.Utils;
import de.im.RemoDroid.server.webrtc.WebRtcClient;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class WebSocketCtrl extends WebSocketServer {
    private static final String TAG = "WebSocket";
    public final List<ConnectionHolder> clients = new CopyOnWriteArrayList<>();
    private static final List<Draft> drafts = new ArrayList<Draft>() {{
        add(new Draft_6455(Collections.emptyList(),
                Collections.singletonList(new Protocol("remodroid-protocol"))));
    }};
    private WebRtcClient webRtcClient;
    private Context mContext;
    private Callable<Void> successCallback;
    private Callable<Void> errorCallback;
    private boolean isPassword;
    private String password;
    private boolean stopConnections;

    public WebSocketCtrl(InetSocketAddress address, Context context, WebRtcClient webRtcClient, Callable<Void> successCallback, Callable<Void> errorCallback) {
        super(address, 12, drafts);
        this.setReuseAddr(true);
        this.setTcpNoDelay(true);
        this.mContext = context;
        this.webRtcClient = webRtcClient;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;

        SharedPreferences sp = context.getSharedPreferences("RemoDroidSharedPrefs", Context.MODE_PRIVATE);
        this.isPassword = sp.getBoolean("password", false);
        this.password = sp.getString("set_password", "");
        this.stopConnections = false;
    }

    @Override
    public void onStart() {
        if (successCallback != null) {
            try {
                successCallback.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "WebSocket Connection started");

    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        clients.add(new ConnectionHolder(ws));
        ws.send(Utils.toJson(new ServerInfo(mContext, isPassword ? password : null)));
    }

    @Override
    public void onMessage(WebSocket ws, String message) {
        DefaultMessage defaultMessage = Utils.fromJson(message, DefaultMessage.class);
        // Connect and WebRTC messages come from any client, the others only from connected ones.
        if (defaultMessage.type == Constants.WS_MSG_CONNECT) {
            ConnectMessage connectMessage = Utils.fromJson(message, ConnectMessage.class);
            if (isPassword) {
                if (connectMessage.password != null && connectMessage.password.equals(password)) {
                    acceptClient(ws);
                } else {
                    ws.send(Utils.toJson(new DefaultMessage(Constants.WS_MSG_WRONG_PASSWORD)));
                }
            } else {
                acceptClient(ws);
            }
        } else if (defaultMessage.type == Constants.WS_MSG_WEB_RTC) {
            WebRtcMessage webRtcMessage = Utils.fromJson(message, WebRtcMessage.class);
            handleWebRtcMessage(webRtcMessage, ws);
        } else if (!isFullyConnected(ws)) {
            Log.i(TAG, "Message of a client that is not connected: " + defaultMessage.type);
        } else if (defaultMessage.type == Constants.WS_MSG_KEYBOARD_1) {
            ServerService.injectKeyEvent(Utils.fromJson(message, Keyboard1Message.class).keyCode);
        } else if (defaultMessage.type == Constants.WS_MSG_UNREGISTER_FOR_IMAGES) {
            setClientFullyConnected(ws, false);
        } else if (defaultMessage.type == Constants.WS_MSG_FULLSCREEN_IMG) {
            ServerService.startPicLoop();
        } else if (defaultMessage.type == Constants.WS_MSG_MULTI_TOUCH) {
            ServerService.injectMultiTouch(Utils.fromJson(message, MultiTouch.class));
        }
    }

    @Override
    public void onError(WebSocket ws, Exception ex) {
        if (ex != null) {
            Log.e(TAG, "Error");
        }
        if (errorCallback != null) {
            try {
                NetworkCtrl.errorMsg = "Network services cannot be started because there are problems with the WebSocket server. " + ex.getMessage();
                errorCallback.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        removeClient(ws);
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        Log.e(TAG, String.format("WebSocket onClose %s %b %d", reason, remote, code));
        removeClient(ws);
    }

    // Handles all webRtc signaling messages.
    private void handleWebRtcMessage(WebRtcMessage msg, WebSocket ws) {
        Log.d(TAG, "webrtc socket received " + msg);
        WebRtcClient.Peer peer = webRtcClient.initPeer(msg, ws);
        if (peer == null) {
            ws.send(Utils.toJson(new DefaultMessage(Constants.WS_MSG_MAX_CONNECTIONS_REACHED)));
            return;
        }
        switch (msg.rtcMessageType) {
            case Constants.RTC_MSG_INIT:
                Log.d(TAG, "CreateOfferCommand");
                peer.pc.createOffer(peer, webRtcClient.mPeerConnConstraints);
                break;
            case Constants.RTC_MSG_OFFER:
                Log.d(TAG, "CreateAnswerCommand");
                SessionDescription sdp = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(msg.payload.type),
                        msg.payload.sdp
                );
                peer.pc.setRemoteDescription(peer, sdp);
                peer.pc.createAnswer(peer, webRtcClient.mPeerConnConstraints);
                break;
            case Constants.RTC_MSG_ANSWER:
                sdp = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(msg.payload.type),
                        msg.payload.sdp
                );
                peer.pc.setRemoteDescription(peer, sdp);
                break;
            case Constants.RTC_MSG_CANDIDATE:
                Log.d(TAG, "AddIceCandidateCommand");
                PeerConnection pc = peer.pc;
                if (pc.getRemoteDescription() != null) {
                    IceCandidate candidate = new IceCandidate(
                            msg.payload.id,
                            msg.payload.label,
                            msg.payload.candidate
                    );
                    pc.addIceCandidate(candidate);
                }
                break;
        }
    }

    private void removeClient(WebSocket ws) {
        try {
            int index = -1;
            for (int i = 0; i < clients.size(); i++) {
                if (clients.get(i).webSocket.equals(ws)) {
                    index = i;
                    break;
                }
            }
            if (index > -1) {
                clients.remove(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void acceptClient(WebSocket ws) {
        ws.send(Utils.toJson(new DefaultMessage(Constants.WS_MSG_CONNECTED)));
        setClientFullyConnected(ws, true);
        ServerService.startPicLoop();
    }

    private boolean isFullyConnected(WebSocket ws) {
        for (ConnectionHolder client : clients) {
            if (client.webSocket.equals(ws)) {
                return client.isFullyConnected;
            }
        }
        return false;
    }

    private void setClientFullyConnected(WebSocket ws, boolean connected) {
        for (ConnectionHolder client : clients) {
            if (client.webSocket.equals(ws)) {
                client.isFullyConnected = connected;
            }
        }
    }

    @Override
    public void stop() {
        this.stopConnections = true;
        try {
            synchronized (clients) {
                for (ConnectionHolder client : clients) {
                    try {
                        client.webSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.clients.clear();
        try {
            this.stop(0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
