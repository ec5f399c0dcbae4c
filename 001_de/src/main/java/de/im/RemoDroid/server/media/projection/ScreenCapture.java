/*
 * Streams the screen through a VirtualDisplay that mirrors the display into an ImageReader, with
 * callbacks on a dedicated handler thread. Each frame is copied row by row into a tight RGBA array
 * and stored with a newFrame flag, under the object's lock. getRaw hands out that array once per
 * frame, and repeatFrame re-arms the flag. A rotation rebuilds the reader and display at the new
 * size, and close also stops the projection and the thread. build passes the size to
 * ScreenCaptureNative, which must encode frames of exactly that size.
 */
package de.im.RemoDroid.server.media.projection;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;

import de.im.RemoDroid.server.natives.ScreenCaptureNative;
import de.im.RemoDroid.server.utils.Utils;

import java.nio.ByteBuffer;

/**
 * Mirrors the screen through the MediaProjection into an ImageReader and keeps the newest frame
 * as packed RGBA bytes.
 */
public class ScreenCapture {
    private final Context context;
    private final MediaProjection mediaProjection;
    private final HandlerThread thread = new HandlerThread("ScreenCapture");
    private final Handler handler;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private int width;
    private int height;
    private byte[] latest;
    /**
     * latest and newFrame are written on the handler thread and read by callers, always while
     * holding this object's lock.
     */
    private boolean newFrame;

    public ScreenCapture(Context context, MediaProjection mediaProjection) {
        this.context = context;
        this.mediaProjection = mediaProjection;
        thread.start();
        handler = new Handler(thread.getLooper());
        // The callback is registered before createVirtualDisplay because the platform refuses to
        // create a projection display without a registered callback.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, handler);
        build();
    }

    private synchronized void build() {
        width = Utils.getDisplayWidth(context);
        height = Utils.getDisplayHeight(context);
        // The native encoder gets the same size as the reader, so its diffing and JPEG encoding
        // use the frame's real dimensions.
        ScreenCaptureNative.setSize(width, height);
        latest = null;
        newFrame = false;
        // Two buffers let the display render the next frame while one is still being read.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(this::onImageAvailable, handler);
        // AUTO_MIRROR makes the virtual display show the default display's content, scaled with
        // the device's own density.
        virtualDisplay = mediaProjection.createVirtualDisplay("RemoDroid", width, height,
                context.getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(), null, handler);
    }

    private void onImageAvailable(ImageReader reader) {
        try (Image image = reader.acquireNextImage()) {
            // Frames whose size does not match the current build, such as those left over from
            // before a rotation, are skipped.
            if (image == null || image.getWidth() != width || image.getHeight() != height) {
                return;
            }
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            // A row may be padded so its rowStride exceeds width * 4. For example, at width 1080
            // each row keeps 4320 bytes and drops any padding after them.
            byte[] raw = new byte[width * height * 4];
            for (int y = 0; y < height; y++) {
                buffer.position(y * plane.getRowStride());
                buffer.get(raw, y * width * 4, width * 4);
            }
            synchronized (this) {
                // Each frame gets a fresh array, so an array already returned by getRaw is not
                // written again here.
                latest = raw;
                newFrame = true;
            }
        } catch (IllegalStateException e) {
            // acquireNextImage throws this when the reader holds too many images or has been
            // closed; the frame is then skipped.
            e.printStackTrace();
        }
    }

    /**
     * The newest frame, or null when none came since the last call.
     */
    public synchronized byte[] getRaw() {
        if (!newFrame) {
            return null;
        }
        // Clearing the flag keeps the same frame from being returned and encoded twice.
        newFrame = false;
        return latest;
    }

    /**
     * Offers the newest frame once more, for a client that needs a whole image of a still screen.
     */
    public synchronized void repeatFrame() {
        // The flag is set only when a frame exists, so calling this before the first frame has no
        // effect.
        newFrame = latest != null;
    }

    /**
     * Rebuilds the mirror for the display's new size.
     */
    public synchronized void rotationHasChanged() {
        // Both steps run under the lock, and build resets latest, so no frame of the old size is
        // returned afterwards.
        release();
        build();
    }

    private void release() {
        // This releases only the display and reader and leaves the projection running, so build
        // can reuse it.
        virtualDisplay.release();
        imageReader.close();
    }

    public synchronized void close() {
        release();
        mediaProjection.stop();
        // quitSafely lets the messages already due run before the handler thread ends.
        thread.quitSafely();
    }
}
