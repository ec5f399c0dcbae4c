package de.pelbero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;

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
import java.nio.file.Files;

/**
 * The desktop client against the app's TCP server, joined through StartDialog as a user connects.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesktopClientTest {

    @Test
    public void desktopClientShowsAndControlsTheScreen() throws Exception {
        // Robolectric's runner declares the JVM headless; the desktop client needs the display.
        System.setProperty("java.awt.headless", "false");
        // The desktop client saves addresses and window places in a temporary folder.
        System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
        TestSupport.setDeviceAddress("127.0.0.1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().getSharedPreferences("RemoDroidSharedPrefs", 0).edit()
                .putBoolean("password", true).putString("set_password", "secret").commit();
        ServiceController<ServerService> service = TestSupport.share(controller.get());
        // The shared screen shows the same red picture before and after the connect, redrawn as
        // the launch run redraws it.
        TestSupport.showOnScreen(Color.RED, null);

        StartDialog.main(new String[0]);
        StartDialog.addressBox.setSelectedItem("127.0.0.1:8080");
        StartDialog.pw_text.setText("wrong");
        StartDialog.initiateConnection();
        assertEquals(java.awt.Color.RED, StartDialog.pw_text.getBackground());
        assertNull(StandAloneApp.f);
        StartDialog.pw_text.setText("secret");
        // The window comes up slowly, as in a desktop client that has just started: the first
        // picture arrives while this thread holds the AWT tree lock.
        Thread connect = new Thread(StartDialog::initiateConnection);
        synchronized (StartDialog.frame.getTreeLock()) {
            connect.start();
            Thread.sleep(1000);
        }
        connect.join();
        StandAloneApp app = (StandAloneApp) StandAloneApp.f.getComponent(0);

        TestSupport.waitFor(() -> {
            try {
                TestSupport.showOnScreen(Color.RED, null);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return StandAloneApp.img != null;
        });
        int width = Utils.getDisplayWidth(TestSupport.app());
        int height = Utils.getDisplayHeight(TestSupport.app());
        assertEquals(width, StandAloneApp.img.getWidth(null));
        assertEquals(height, StandAloneApp.img.getHeight(null));
        BufferedImage shown = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        shown.getGraphics().drawImage(StandAloneApp.img, 0, 0, null);
        java.awt.Color pixel = new java.awt.Color(shown.getRGB(width / 2, height / 2));
        assertTrue(pixel.getRed() > 200 && pixel.getGreen() < 60 && pixel.getBlue() < 60);

        TestSupport.FrontActivity front = Robolectric.buildActivity(TestSupport.FrontActivity.class).setup().get();
        app.ch.sendTouchEvent(1, 500, 500);
        app.ch.sendTouchEvent(0, 500, 500);
        app.ch.sendKeyboardEvent(158);
        TestSupport.waitFor(() -> front.touches.size() == 2 && front.keys.contains(KeyEvent.KEYCODE_BACK));
        assertEquals(MotionEvent.ACTION_DOWN, front.touches.get(0).getActionMasked());
        assertEquals(MotionEvent.ACTION_UP, front.touches.get(1).getActionMasked());

        app.ch.closeServerConnection();
        app.ch.receiver.join(5000);
        // A turned view is drawn from the picture as it came, however often it is repainted.
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        StandAloneApp.img = picture;
        app.bRotate.doClick();
        app.paint(shown.getGraphics());
        app.paint(shown.getGraphics());
        assertSame(picture, StandAloneApp.img);
        StandAloneApp.f.dispose();
        service.destroy();
        controller.pause().stop().destroy();
    }
}
