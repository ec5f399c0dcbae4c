package de.im.RemoDroid.client.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import de.im.RemoDroid.server.network.websocket.models.ImageMessage;
import de.im.RemoDroid.server.network.websocket.models.ServerInfo;

/**
 * Keeps an image of the server's screen, puts each partial frame at its rect and draws the whole
 * image stretched over the view, so that touches on the view map to the server's screen.
 */
public class ImageDrawer extends View {
    /**
     * Frames are dropped while true.
     */
    public boolean ignore = false;
    /**
     * The drawing bounds are taken anew from the view's size on the next draw.
     */
    public boolean recalcBounds = true;
    private Bitmap screen;
    private Canvas screenCanvas;
    private final Rect bounds = new Rect();

    public ImageDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(int viewWidth, int viewHeight, int displayWidth, int displayHeight, boolean isTablet) {
        recalcBounds = true;
        invalidate();
    }

    public void setServerConnectionInfo(ServerInfo serverInfo) {
        makeScreen(serverInfo.width, serverInfo.height);
    }

    private void makeScreen(int width, int height) {
        if (screen == null || screen.getWidth() != width || screen.getHeight() != height) {
            screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            screenCanvas = new Canvas(screen);
        }
    }

    public void setImageJpeg(byte[] jpeg, ImageMessage imageMessage) {
        setImageBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), imageMessage);
    }

    /**
     * Puts the frame at the rect {left, right, top, bottom} of the server's screen.
     */
    public void setImageBitmap(Bitmap bitmap, ImageMessage imageMessage) {
        if (ignore || bitmap == null || imageMessage == null) {
            return;
        }
        makeScreen(imageMessage.width, imageMessage.height);
        int[] rect = imageMessage.rect;
        screenCanvas.drawBitmap(bitmap, null, new Rect(rect[0], rect[2], rect[1], rect[3]), null);
        invalidate();
    }

    /**
     * Starts a fresh image and takes frames again.
     */
    public void clearBuffer() {
        if (screen != null) {
            screen.eraseColor(0);
        }
        ignore = false;
        invalidate();
    }

    public void connectionClosed() {
        ignore = true;
        screen = null;
        screenCanvas = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (recalcBounds || bounds.isEmpty()) {
            bounds.set(0, 0, getWidth(), getHeight());
            recalcBounds = false;
        }
        if (screen != null) {
            canvas.drawBitmap(screen, null, bounds, null);
        }
    }
}
