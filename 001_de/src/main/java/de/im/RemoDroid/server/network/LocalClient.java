package de.im.RemoDroid.server.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * The root-only "screencap" capture: each frame is a screencap PNG run through su, sent as JPEG.
 * Without root the command fails and no frame comes.
 */
public class LocalClient {
    private static boolean connected = true;
    private int width;
    private int height;

    public static boolean isConnected() {
        return connected;
    }

    public byte[] getJPEG() {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", "screencap -p"});
            Bitmap bitmap = BitmapFactory.decodeStream(process.getInputStream());
            process.waitFor();
            if (bitmap == null) {
                return null;
            }
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return out.toByteArray();
        } catch (Exception e) {
            connected = false;
            return null;
        }
    }

    /**
     * Every screencap frame covers the whole screen: {left, right, top, bottom}.
     */
    public int[] getChangedRect() {
        return new int[]{0, width, 0, height};
    }

    public void stopCurrentConnection() {
        connected = false;
    }
}
