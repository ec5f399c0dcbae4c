/*
 * Client side of the WebSocket link to one server address. connect opens the socket; if the
 * success callback agrees, it stores the remaining callbacks and installs the receivers. Text
 * frames are JSON messages dispatched by their type field, and binary frames are raw images
 * rendered with the most recent image metadata. The send methods serialize message objects to JSON
 * over the same socket, and all of them need a completed connect because the socket is stored only
 * there. establishCompleteConnection sends the password. A connected message then sets
 * isFullyConnected, and a wrong-password message fires its callback.
 */
package de.im.RemoDroid.client.network;

import android.util.Log;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import de.im.RemoDroid.Constants;
import de.im.RemoDroid.client.services.ImageProcessingHandler;
import de.im.RemoDroid.server.network.NetworkCtrl;
import de.im.RemoDroid.server.network.websocket.models.ConnectMessage;
import de.im.RemoDroid.server.network.websocket.models.DefaultMessage;
import de.im.RemoDroid.server.network.websocket.models.ImageMessage;
import de.im.RemoDroid.server.network.websocket.models.Keyboard1Message;
import de.im.RemoDroid.server.network.websocket.models.MultiTouch;
import de.im.RemoDroid.server.network.websocket.models.ServerInfo;
import de.im.RemoDroid.server.utils.Utils;

import java.util.concurrent.Callable;

public class ClientWebSocketCtrl {
    private WebSocket ws;
    private ImageProcessingHandler imageProcessingHandler;
    /**
     * Metadata from the latest image text message; it applies to every following binary frame
     * until it is replaced.
     */
    private ImageMessage imageInfo;
    private String ipAddress;
    /**
     * Set when a connected message arrives and cleared by unregister; it is written from the
     * socket callbacks.
     */
    public boolean isFullyConnected = false;
    public ServerInfo serverInfo;
    private Callable<Void> infoCallback;
    private Callable<Void> wrongPwCallback;
    private Callable<Void> fullyConnectedCallback;
    private Callable<Void> closedCallback;

    public ClientWebSocketCtrl(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    // ==========================
    // Building the connection
    // ==========================

    public void connect(final Callable<Boolean> successCallback,
                        final Callable<Void> errorCallback,
                        final Callable<Void> onInfoCallback,
                        final Callable<Void> onWrongPwCallback,
                        final Callable<Void> onFullyConnectedCallback,
                        final Callable<Void> onClosedCallback) {
        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        // The default client is a shared instance, so this idle timeout stays on it for its later
        // requests too.
        client.getSocketMiddleware().setIdleTimeoutMs(5000);

        String uri = String.format("ws://%s:%d", ipAddress, NetworkCtrl.WEBSOCKET_PORT);
        client.websocket(uri, "remodroid-protocol", new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, WebSocket webSocket) {
                try {
                    // On failure only the error callback runs, and ws keeps its previous value.
                    if (ex != null) {
                        if (errorCallback != null) {
                            errorCallback.call();
                        }
                        return;
                    }
                    // Stored before the success callback runs, so that callback can already send
                    // through this object.
                    ws = webSocket;

                    // A null success callback or a false return leaves the socket open but without
                    // receivers, and none of the other callbacks are kept.
                    if (successCallback != null && successCallback.call()) {
                        infoCallback = onInfoCallback;
                        wrongPwCallback = onWrongPwCallback;
                        fullyConnectedCallback = onFullyConnectedCallback;
                        closedCallback = onClosedCallback;
                        // The callbacks are stored first, so messages arriving right after
                        // registration find them.
                        registerReceiver(webSocket);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void registerReceiver(final WebSocket webSocket) {
        webSocket.setStringCallback(new WebSocket.StringCallback() {
            public void onStringAvailable(String stringData) {
                try {
                    // Each message is parsed twice: first as DefaultMessage only to read its type,
                    // then as its concrete class. A null first parse skips the message.
                    DefaultMessage defMsg = Utils.fromJson(stringData, DefaultMessage.class);
                    if (defMsg != null) {
                        // This check sits outside the chain below, so a server-info message also
                        // runs through that chain without matching anything.
                        if (defMsg.type == Constants.WS_MSG_SERVER_INFO) {
                            ClientWebSocketCtrl.this.serverInfo = Utils.fromJson(stringData, ServerInfo.class);
                            // The address that was dialled replaces any ip given in the JSON.
                            ClientWebSocketCtrl.this.serverInfo.ip = ipAddress;
                            if (infoCallback != null) {
                                infoCallback.call();
                            }
                        }
                        if (defMsg.type == Constants.WS_MSG_CONNECTED) {
                            ClientWebSocketCtrl.this.isFullyConnected = true;
                            if (fullyConnectedCallback != null) {
                                fullyConnectedCallback.call();
                            }
                        } else if (defMsg.type == Constants.WS_MSG_IMAGE) {
                            // Kept for the binary frames that follow, which the data callback
                            // renders with this metadata.
                            ClientWebSocketCtrl.this.imageInfo = Utils.fromJson(stringData, ImageMessage.class);
                        } else if (defMsg.type == Constants.WS_MSG_WRONG_PASSWORD) {
                            if (wrongPwCallback != null) {
                                wrongPwCallback.call();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        webSocket.setDataCallback(new DataCallback() {
            public void onDataAvailable(DataEmitter emitter, ByteBufferList byteBufferList) {

                // Without an image handler, binary frames are neither rendered nor recycled.
                if (ClientWebSocketCtrl.this.imageProcessingHandler != null) {
                    ClientWebSocketCtrl.this.imageProcessingHandler
                            .renderRawImageInActivity(byteBufferList.getAllByteArray(), imageInfo);
                    // The buffers are recycled only after the render call has returned.
                    byteBufferList.recycle();
                }
            }
        });

        webSocket.setEndCallback(new CompletedCallback() {
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    Log.e("WebSocket", ex.toString());
                }
            }
        });

        // Runs whether the close was clean or caused by an error; exceptions from the callback are
        // printed.
        webSocket.setClosedCallback(new CompletedCallback() {
            public void onCompleted(Exception ex) {
                if (closedCallback != null) {
                    try {
                        closedCallback.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    // ==========================
    // Send messages
    // ==========================

    public void establishCompleteConnection(String password) {
        // Needs a completed connect. A later connected or wrong-password message is handled by the
        // string callback.
        ConnectMessage connectMessage = new ConnectMessage(password);
        ws.send(Utils.toJson(connectMessage));
    }

    public void requestFullScreenOnce() {
        // Sends a bare typed message with no other payload.
        DefaultMessage msg = new DefaultMessage(Constants.WS_MSG_FULLSCREEN_IMG);
        ws.send(Utils.toJson(msg));
    }

    public void sendKey(int keyCode) {
        // Wraps the key code in a JSON keyboard message.
        Keyboard1Message keyInfo = new Keyboard1Message(keyCode);
        ws.send(Utils.toJson(keyInfo));
    }

    public void sendTouch(MultiTouch touchInfo) {
        ws.send(Utils.toJson(touchInfo));
    }


    // ==========================
    // Handlers
    // ==========================

    /**
     * @param imageProcessingHandler Image Receiver and Processor
     */
    public void setImageProcessingHandler(ImageProcessingHandler imageProcessingHandler) {
        this.imageProcessingHandler = imageProcessingHandler;
    }


    // ==========================
    // Start and stop
    // ==========================

    public void unregister() {
        // Sends the unregister request and clears isFullyConnected but leaves the socket open;
        // close is what shuts it.
        DefaultMessage msg = new DefaultMessage(Constants.WS_MSG_UNREGISTER_FOR_IMAGES);
        ws.send(Utils.toJson(msg));
        this.isFullyConnected = false;
    }

    public void close() {
        // Only an open socket is closed, so calling close before connect, or calling it twice,
        // does nothing.
        if (this.ws != null && ws.isOpen()) {
            this.ws.close();
        }
    }
}
