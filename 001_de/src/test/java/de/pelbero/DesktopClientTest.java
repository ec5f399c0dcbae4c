package de.pelbero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import de.im.RemoDroid.MainActivity;
import de.im.RemoDroid.TestSupport;
import de.im.RemoDroid.server.utils.ServerService;
import de.im.RemoDroid.server.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * The desktop client against the app's TCP server, as StartDialog joins them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesktopClientTest {

    private static ConnectionHandler connect(String password) {
        ConnectionHandler ch = new ConnectionHandler("127.0.0.1", 8080, password);
        assertTrue(ch.connect());
        ch.init2Server();
        ch.wait(2000);
        return ch;
    }

    @Test
    public void desktopClientShowsAndControlsTheScreen() throws Exception {
        // Robolectric's runner declares the JVM headless; the desktop client needs the display.
        System.setProperty("java.awt.headless", "false");
        TestSupport.setDeviceAddress("127.0.0.1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().getSharedPreferences("RemoDroidSharedPrefs", 0).edit()
                .putBoolean("password", true).putString("set_password", "secret").commit();
        ServiceController<ServerService> service = TestSupport.share(controller.get());

        assertFalse(connect("wrong").isFullyConnecnted());
        ConnectionHandler ch = connect("secret");
        assertTrue(ch.isFullyConnecnted());

        List<byte[]> frames = new CopyOnWriteArrayList<>();
        new StandAloneApp(ch) {
            @Override
            public void newImage(byte[] pic) {
                frames.add(pic);
            }
        }.drawLayout();
        // Each drawing changes a small square only; the desktop client gets whole screens.
        Surface screen = TestSupport.captureSurface();
        Paint square = new Paint();
        square.setColor(Color.BLUE);
        TestSupport.waitFor(() -> {
            Canvas canvas = screen.lockHardwareCanvas();
            canvas.drawColor(Color.RED);
            canvas.drawRect(frames.size() * 10, 10, frames.size() * 10 + 8, 18, square);
            screen.unlockCanvasAndPost(canvas);
            return frames.size() >= 3;
        });
        BufferedImage last = ImageIO.read(new ByteArrayInputStream(frames.get(frames.size() - 1)));
        assertEquals(Utils.getDisplayWidth(TestSupport.app()), last.getWidth());
        assertEquals(Utils.getDisplayHeight(TestSupport.app()), last.getHeight());

        TestSupport.FrontActivity front = Robolectric.buildActivity(TestSupport.FrontActivity.class).setup().get();
        ch.sendTouchEvent(1, 500, 500);
        ch.sendTouchEvent(0, 500, 500);
        ch.sendKeyboardEvent(158);
        TestSupport.waitFor(() -> front.touches.size() == 2 && front.keys.contains(KeyEvent.KEYCODE_BACK));
        assertEquals(MotionEvent.ACTION_DOWN, front.touches.get(0).getActionMasked());
        assertEquals(MotionEvent.ACTION_UP, front.touches.get(1).getActionMasked());

        ch.closeServerConnection();
        StandAloneApp.f.dispose();
        service.destroy();
        controller.pause().stop().destroy();
    }
}
