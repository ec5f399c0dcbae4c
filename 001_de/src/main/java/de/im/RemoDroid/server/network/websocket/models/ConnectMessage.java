/*
 * Connect message tagged WS_MSG_CONNECT; its only payload is the password string, which may be
 * null.
 */
package de.im.RemoDroid.server.network.websocket.models;

import de.im.RemoDroid.Constants;

public class ConnectMessage extends DefaultMessage {
    public String password;

    public ConnectMessage(String password) {
        super(Constants.WS_MSG_CONNECT);
        this.password = password;
    }
}
