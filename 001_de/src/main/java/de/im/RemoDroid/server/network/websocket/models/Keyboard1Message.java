/*
 * Keyboard message tagged WS_MSG_KEYBOARD_1, carrying a single int key code as a public field.
 */
package de.im.RemoDroid.server.network.websocket.models;

import de.im.RemoDroid.Constants;

public class Keyboard1Message extends DefaultMessage {
    public int keyCode;

    public Keyboard1Message(int keyCode) {
        super(Constants.WS_MSG_KEYBOARD_1);
        this.keyCode = keyCode;
    }
}
