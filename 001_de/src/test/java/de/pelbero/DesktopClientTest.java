package de.pelbero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;

import de.im.RemoDroid.MainActivity;
import de.im.RemoDroid.TestSupport;
import de.im.RemoDroid.server.utils.ServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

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
        int[] colors = {Color.RED, Color.BLUE};
        TestSupport.waitFor(() -> {
            try {
                TestSupport.showOnScreen(colors[frames.size() % 2], null);
                colors[0] = colors[1];
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !frames.isEmpty();
        });
        assertNotNull(ImageIO.read(new ByteArrayInputStream(frames.get(0))));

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
