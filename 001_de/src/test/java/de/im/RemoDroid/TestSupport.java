package de.im.RemoDroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import de.im.RemoDroid.server.utils.ServerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android and the device for the tests and the launch class: the device's address, the
 * capture consent, the services the app starts, the frames the screen shows.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Gives the device a Wi-Fi address (loopback only, so no scan leaves this machine).
     */
    public static void setDeviceAddress(String ip) throws Exception {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName(ip));
    }

    /**
     * The data the screen-capture consent returns with RESULT_OK: a binder of a projection that
     * allows everything.
     */
    public static Intent projectionData() throws Exception {
        Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        Binder binder = new Binder() {
            Object projection;

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                if (projection == null) {
                    projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type, IInterface.class},
                            (proxy, method, args) -> {
                                switch (method.getName()) {
                                    case "asBinder":
                                        return this;
                                    case "applyVirtualDisplayFlags":
                                        return args[0];
                                    case "hashCode":
                                        return System.identityHashCode(proxy);
                                    case "equals":
                                        return proxy == args[0];
                                }
                                Class<?> r = method.getReturnType();
                                if (r == boolean.class) {
                                    return true;
                                }
                                return r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
                            });
                }
                return (IInterface) projection;
            }
        };
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /**
     * Presses MainActivity's share button, gives the capture consent and runs ServerService.
     */
    public static ServiceController<ServerService> share(Activity main) throws Exception {
        // The app's first search of the subnet ends before its own server starts, so that the
        // search does not find that server under every loopback address.
        View searching = main.findViewById(R.id.progressBarConnections);
        waitFor(() -> searching.getVisibility() == View.VISIBLE);
        waitFor(() -> searching.getVisibility() == View.GONE);
        main.findViewById(R.id.button_share).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                projectionData());
        return runStartedService(ServerService.class);
    }

    /**
     * Runs the service the app asked Android to start, as Android would.
     */
    public static <T extends android.app.Service> ServiceController<T> runStartedService(Class<T> type) {
        Intent intent = waitForStartedService(type);
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    public static Intent waitForStartedService(Class<?> type) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(app()).getNextStartedService();
            if (next != null && type.getName().equals(next.getComponent().getClassName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Idles the main looper until the condition holds; fails after 20 seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            looper.idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /**
     * The surface the running ServerService mirrors the screen into.
     */
    public static Surface captureSurface() throws Exception {
        Object service = field(ServerService.class, "instance");
        Object capture = field(field(field(service, "screenCaptureHandler"), "sc"), "imageReader");
        return ((android.media.ImageReader) capture).getSurface();
    }

    /**
     * Shows a screen of one colour, or the given activity's window, on the shared display.
     */
    public static void showOnScreen(int color, Activity activity) throws Exception {
        Surface surface = captureSurface();
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(color);
        if (activity != null) {
            canvas.scale(canvas.getWidth() / (float) activity.getWindow().getDecorView().getWidth(),
                    canvas.getHeight() / (float) activity.getWindow().getDecorView().getHeight());
            activity.getWindow().getDecorView().draw(canvas);
        }
        surface.unlockCanvasAndPost(canvas);
    }

    /**
     * The app's window in front on the sharing device: it records what reaches it.
     */
    public static class FrontActivity extends Activity {
        public final List<MotionEvent> touches = new ArrayList<>();
        public final List<Integer> keys = new ArrayList<>();

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            touches.add(MotionEvent.obtain(event));
            return true;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            keys.add(event.getKeyCode());
            return true;
        }
    }
}
