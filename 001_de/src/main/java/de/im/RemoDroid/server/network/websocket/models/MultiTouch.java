package de.im.RemoDroid.server.network.websocket.models;

import android.view.MotionEvent;

import de.im.RemoDroid.Constants;

/**
 * A touch of the viewer: the masked action, the index of the pointer it concerns and every
 * pointer on the 0..1000 scale of the view it came from, with the viewer's rotation.
 */
public class MultiTouch extends DefaultMessage {
    public int action;
    public int actionIndex;
    public int rotation;
    public int[] ids;
    public int[] xs;
    public int[] ys;

    public MultiTouch(MotionEvent event, int viewWidth, int viewHeight, int rotation) {
        super(Constants.WS_MSG_MULTI_TOUCH);
        this.action = event.getActionMasked();
        this.actionIndex = event.getActionIndex();
        this.rotation = rotation;
        int count = event.getPointerCount();
        ids = new int[count];
        xs = new int[count];
        ys = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = event.getPointerId(i);
            xs[i] = Math.round(event.getX(i) * 1000 / Math.max(viewWidth, 1));
            ys[i] = Math.round(event.getY(i) * 1000 / Math.max(viewHeight, 1));
        }
    }
}
