/*
 * Pairs a WebSocket with a flag, false at first, marking whether that connection is fully
 * connected.
 */
package de.im.RemoDroid.server.network.websocket.models;

import org.java_websocket.WebSocket;

public class ConnectionHolder {
    public WebSocket webSocket;
    public boolean isFullyConnected = false;

    public ConnectionHolder(WebSocket webSocket) {
        this.webSocket = webSocket;
    }
}
