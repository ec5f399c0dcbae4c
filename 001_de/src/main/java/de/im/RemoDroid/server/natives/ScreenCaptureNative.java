package de.im.RemoDroid.server.natives;

import android.graphics.Bitmap;
import android.os.Environment;

import de.im.RemoDroid.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Turns raw RGBA frames into JPEGs of the area that changed since the previous frame. Rects are
 * {left, right, top, bottom}, right and bottom exclusive. Areas sent below full quality stay dirty
 * until getDirtyAreaJPEG sends them again at full quality.
 */
public class ScreenCaptureNative {
    private static final String FRAMEBUFFER = "/dev/graphics/fb0";
    private static int width;
    private static int height;
    private static byte[] previous;
    private static boolean refresh = true;
    private static boolean fullScreenOnly = false;
    private static int[] changedRect = {0, 0, 0, 0};
    private static int[] dirtyRect;
    private static int quality = 90;
    private static int fullQuality = 90;

    /**
     * Sets the frame size; the next frame is sent whole.
     */
    public static synchronized void setSize(int frameWidth, int frameHeight) {
        width = frameWidth;
        height = frameHeight;
        previous = null;
        dirtyRect = null;
        refresh = true;
    }

    /**
     * The JPEG of the area changed since the last frame (all of it at first or after
     * setRefreshBuffers), or null when nothing changed. A null raw frame is read from the
     * framebuffer.
     */
    public static synchronized byte[] getJPEG(byte[] raw) {
        if (raw == null) {
            raw = readFramebuffer();
        }
        if (raw == null || raw.length < width * height * 4) {
            return null;
        }
        int[] rect = refresh || previous == null ? fullRect() : diff(previous, raw);
        previous = raw;
        refresh = false;
        if (rect == null) {
            return null;
        }
        if (fullScreenOnly) {
            rect = fullRect();
        }
        changedRect = rect;
        if (quality < fullQuality) {
            dirtyRect = dirtyRect == null ? rect : new int[]{Math.min(dirtyRect[0], rect[0]),
                    Math.max(dirtyRect[1], rect[1]), Math.min(dirtyRect[2], rect[2]), Math.max(dirtyRect[3], rect[3])};
        }
        return encode(raw, rect, quality);
    }

    public static synchronized boolean isDirtyArea() {
        return dirtyRect != null;
    }

    /**
     * The dirty area of the last frame at full quality; it is clean afterwards.
     */
    public static synchronized byte[] getDirtyAreaJPEG() {
        if (dirtyRect == null || previous == null) {
            return null;
        }
        changedRect = dirtyRect;
        dirtyRect = null;
        return encode(previous, changedRect, fullQuality);
    }

    public static synchronized int[] getChangedRect() {
        return changedRect;
    }

    public static synchronized void setQuality(int maxQuality, int qualityType) {
        fullQuality = maxQuality;
        switch (qualityType) {
            case Constants.QUALITY_HIGH:
                quality = maxQuality;
                break;
            case Constants.QUALITY_LOW:
                quality = maxQuality / 2;
                break;
            case Constants.QUALITY_LOWEST:
                quality = maxQuality / 3;
                break;
            default:
                quality = maxQuality * 2 / 3;
        }
    }

    public static synchronized void setFullScreenOnly(int on) {
        fullScreenOnly = on == 1;
    }

    /**
     * The next frame is sent whole, and the last one is dirty until then.
     */
    public static synchronized void setRefreshBuffers() {
        refresh = true;
        if (previous != null) {
            dirtyRect = fullRect();
        }
    }

    /**
     * 1 when the framebuffer can be read, -1 when not.
     */
    public static int initFBgetMethod(int rawScreenType) {
        return new File(FRAMEBUFFER).canRead() ? 1 : -1;
    }

    /**
     * Saves the last frame as screen.jpg on the external storage.
     */
    public static synchronized void native_lib_pic() {
        if (previous == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "screen.jpg"))) {
            out.write(encode(previous, fullRect(), fullQuality));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static int[] fullRect() {
        return new int[]{0, width, 0, height};
    }

    private static byte[] readFramebuffer() {
        byte[] raw = new byte[width * height * 4];
        try (InputStream in = new FileInputStream(FRAMEBUFFER)) {
            int read = 0;
            for (int n; read < raw.length && (n = in.read(raw, read, raw.length - read)) > 0; ) {
                read += n;
            }
            return read == raw.length ? raw : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static int[] diff(byte[] before, byte[] after) {
        IntBuffer a = ByteBuffer.wrap(before).asIntBuffer();
        IntBuffer b = ByteBuffer.wrap(after).asIntBuffer();
        int left = width, right = -1, top = height, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0, i = y * width; x < width; x++, i++) {
                if (a.get(i) != b.get(i)) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = y;
                }
            }
        }
        return right < 0 ? null : new int[]{left, right + 1, top, bottom + 1};
    }

    private static byte[] encode(byte[] raw, int[] rect, int jpegQuality) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.copyPixelsFromBuffer(ByteBuffer.wrap(raw, 0, width * height * 4));
        Bitmap part = Bitmap.createBitmap(frame, rect[0], rect[2], rect[1] - rect[0], rect[3] - rect[2]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
        return out.toByteArray();
    }
}
