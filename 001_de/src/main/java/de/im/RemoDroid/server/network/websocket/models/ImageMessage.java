package de.im.RemoDroid.server.network.websocket.models;

import de.im.RemoDroid.Constants;

/**
 * Announces the JPEG that follows as a binary message: width and height of the whole frame, and
 * the changed rect {left, right, top, bottom} the JPEG covers.
 */
public class ImageMessage extends DefaultMessage {
    public int width;
    public int height;
    public int[] rect;

    public ImageMessage(int width, int height, int[] rect) {
        super(Constants.WS_MSG_IMAGE);
        this.width = width;
        this.height = height;
        this.rect = rect;
    }
}
