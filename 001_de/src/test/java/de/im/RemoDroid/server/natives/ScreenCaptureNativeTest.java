/*
 * Feeds ScreenCaptureNative synthetic 40x30 RGBA frames and checks its changed-area JPEGs. The
 * test holds that a first frame yields the whole screen, an identical frame yields null, and a
 * changed block is cropped to its bounds. It also checks that the dirty area is reported once and
 * that setRefreshBuffers forces the whole screen again. The steps depend on their order, since the
 * state persists between calls.
 */
package de.im.RemoDroid.server.natives;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.im.RemoDroid.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenCaptureNativeTest {
    private static final int WIDTH = 40;
    private static final int HEIGHT = 30;

    /**
     * Fills [left,right) by [top,bottom) with bytes 0 and 3 set to 255. Pixel (5,3) starts at
     * (3*40+5)*4 = 500, and equal bounds give an all-zero frame.
     */
    private static byte[] frame(int left, int right, int top, int bottom) {
        byte[] raw = new byte[WIDTH * HEIGHT * 4];
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                raw[(y * WIDTH + x) * 4] = (byte) 255;
                raw[(y * WIDTH + x) * 4 + 3] = (byte) 255;
            }
        }
        return raw;
    }

    @Test
    public void sendsTheChangedAreaThenResendsItAtFullQuality() {
        ScreenCaptureNative.setSize(WIDTH, HEIGHT);
        ScreenCaptureNative.setQuality(90, Constants.QUALITY_AUTO);
        assertNotNull(ScreenCaptureNative.getJPEG(frame(0, 0, 0, 0)));
        // The rectangle reads left, right, top, bottom.
        assertArrayEquals(new int[]{0, WIDTH, 0, HEIGHT}, ScreenCaptureNative.getChangedRect());
        assertNull(ScreenCaptureNative.getJPEG(frame(0, 0, 0, 0)));

        byte[] jpeg = ScreenCaptureNative.getJPEG(frame(5, 12, 3, 20));
        assertArrayEquals(new int[]{5, 12, 3, 20}, ScreenCaptureNative.getChangedRect());
        Bitmap part = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Cropped size is 12-5 = 7 wide and 20-3 = 17 high.
        assertEquals(7, part.getWidth());
        assertEquals(17, part.getHeight());

        assertTrue(ScreenCaptureNative.isDirtyArea());
        assertNotNull(ScreenCaptureNative.getDirtyAreaJPEG());
        // Fetching the dirty-area JPEG clears the flag.
        assertFalse(ScreenCaptureNative.isDirtyArea());

        ScreenCaptureNative.setRefreshBuffers();
        assertNotNull(ScreenCaptureNative.getJPEG(frame(5, 12, 3, 20)));
        // Although this frame matches the last one, the refresh makes it the whole screen again.
        assertArrayEquals(new int[]{0, WIDTH, 0, HEIGHT}, ScreenCaptureNative.getChangedRect());
    }
}
