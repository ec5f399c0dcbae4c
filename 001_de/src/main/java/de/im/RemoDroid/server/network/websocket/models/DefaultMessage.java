package de.im.RemoDroid.server.network.websocket.models;

/**
 * Base of every WebSocket message: the type tells which Constants.WS_MSG_* it is.
 */
public class DefaultMessage {
    public int type;

    public DefaultMessage(int type) {
        this.type = type;
    }
}
