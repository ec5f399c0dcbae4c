/*
 * Base for Robolectric tests: each test gets a fresh MainActivity with the device on loopback, and
 * a test that runs ServerService stores its controller in service for cleanup.
 */
package de.im.RemoDroid;

import de.im.RemoDroid.server.utils.ServerService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Tests that start from the app's main screen on a device at 127.0.0.1; the ServerService a test
 * starts is stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class MainScreenTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;
    protected ServiceController<ServerService> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.setDeviceAddress("127.0.0.1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        // The service is destroyed only if it is still running, since a test may already have
        // stopped it.
        if (service != null && ServerService.isRunning()) {
            service.destroy();
        }
        // Skipped when a test has already destroyed the activity.
        if (!main.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }
}
