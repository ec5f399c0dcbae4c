package de.im.RemoDroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import de.im.RemoDroid.server.gui.PreferenceAct;
import de.im.RemoDroid.server.utils.ServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Launches the app in Robolectric as Android does: the manifest's launcher activity. With
 * -Dserve=SECONDS it also shares the screen (consent given) and keeps ServerService serving on
 * loopback that long, showing the app's window on the shared screen, so that a browser and the
 * desktop client can connect. Without it, it checks that the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launcherActivityShowsTheMainScreen() throws Exception {
        TestSupport.setDeviceAddress("127.0.0.1");
        Intent launch = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity main = controller.get();

        for (int id : new int[]{R.id.button_share, R.id.audioSwitch, R.id.connections,
                R.id.floatingActionButtonConnections, R.id.floatingActionButtonManual}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        main.findViewById(R.id.settings).performClick();
        assertEquals(PreferenceAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        long serveSeconds = Long.getLong("serve", 0);
        if (serveSeconds > 0) {
            serve(controller, serveSeconds);
        }
        controller.pause().stop().destroy();
    }

    /**
     * Shares the screen, then plays the device: it opens the activities the app starts, closes
     * those that finish, shows the one in front on the shared screen, and destroys ServerService
     * when the app stops it, which ends the run.
     */
    private void serve(ActivityController<? extends Activity> main, long seconds) throws Exception {
        ServiceController<ServerService> service = TestSupport.share(main.get());
        assertNotNull(TestSupport.captureSurface());
        System.out.println("Serving: http://127.0.0.1:8000, desktop client 127.0.0.1:"
                + main.get().getSharedPreferences("RemoDroidSharedPrefs", 0).getString("ServerPort", "8080"));
        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        screens.push(main);
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end && shadowOf(TestSupport.app()).getNextStoppedService() == null) {
            Intent started = shadowOf(TestSupport.app()).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && started.getComponent().getPackageName().equals(TestSupport.app().getPackageName())) {
                screens.peek().pause();
                screens.push(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup());
            } else if (screens.size() > 1 && screens.peek().get().isFinishing()) {
                screens.pop().pause().stop().destroy();
                screens.peek().resume();
            }
            TestSupport.showOnScreen(Color.WHITE, screens.peek().get());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(500);
        }
        service.destroy();
    }
}
