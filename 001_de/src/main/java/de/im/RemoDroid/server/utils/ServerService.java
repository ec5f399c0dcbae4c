/*
 * Runs the sharing session as an Android service whose single live instance is kept in a static
 * field, so other code reaches it through static methods without binding. onStartCommand builds
 * the parts in a fixed order: screen capture, then input injection, then the network servers. It
 * reports each outcome; the network result arrives later through callbacks. Each static entry
 * point reads the instance once and does nothing when the service, or the part it needs, is
 * absent. onDestroy tears the parts down and clears the shared MainActivity projection.
 */
package de.im.RemoDroid.server.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import de.im.RemoDroid.Constants;
import de.im.RemoDroid.MainActivity;
import de.im.RemoDroid.R;
import de.im.RemoDroid.server.input.InputHandler;
import de.im.RemoDroid.server.natives.ScreenCaptureNative;
import de.im.RemoDroid.server.network.NetworkCtrl;
import de.im.RemoDroid.server.network.websocket.models.MultiTouch;

/**
 * Shares the screen: starts the screen capture, the input injection and the network servers,
 * and reports each (340, 341, 342; arg1 1 ok, 0 failed) to MainActivity.serverServiceHandler.
 * Stopping it stops all and reports 343.
 */
public class ServerService extends Service {
    /**
     * Id of the notification channel, which is created only on Android O and newer.
     */
    private static final String CHANNEL_ID = "remodroid";
    /**
     * Set in onCreate and cleared first in onDestroy; the static methods copy it into a local
     * before checking, so a concurrent clear cannot turn it null between the check and the call.
     */
    private static ServerService instance;
    private ScreenCaptureHandler screenCaptureHandler;
    private InputHandler inputHandler;
    private NetworkCtrl networkCtrl;

    /**
     * True from onCreate until onDestroy begins, whether or not any part started successfully.
     */
    public static boolean isRunning() {
        return instance != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; callers use the static methods instead.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A non-null networkCtrl means an earlier start already built everything, so a repeated
        // start intent does not create a second set of servers.
        if (networkCtrl != null) {
            return START_NOT_STICKY;
        }
        SharedPreferences prefs = getSharedPreferences("RemoDroidSharedPrefs", MODE_PRIVATE);
        // The notification is on by default; when turned off, the service is never promoted to the
        // foreground.
        if (prefs.getBoolean("getNotification", true)) {
            showNotification();
        }
        // Builds the projection from the consent data MainActivity stored; without that data,
        // MainActivity.mediaProjection is left as it was.
        if (MainActivity.mMediaProjectionPermissionResultData != null) {
            MainActivity.mediaProjection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE))
                    .getMediaProjection(Activity.RESULT_OK, MainActivity.mMediaProjectionPermissionResultData);
        }

        // Maps the preference to a capture mode: SCREEN_CAP_SCREENCAP gives SCREEN_CAP,
        // SCREEN_CAP_FRAMEBUFFER gives FRAMEBUFFER, and any other value, including the default
        // SCREEN_CAP_AUTO, gives MEDIA_PROJECTION.
        int method = prefs.getInt("screen_method", Constants.SCREEN_CAP_AUTO);
        screenCaptureHandler = new ScreenCaptureHandler();
        boolean screenStarted = screenCaptureHandler.init(this,
                method == Constants.SCREEN_CAP_SCREENCAP ? ScreenCaptureHandler.SCREEN_CAP
                        : method == Constants.SCREEN_CAP_FRAMEBUFFER ? ScreenCaptureHandler.FRAMEBUFFER
                        : ScreenCaptureHandler.MEDIA_PROJECTION,
                prefs.getInt("quality", Constants.QUALITY_AUTO));
        // The capture loop starts only after a successful init, but the result is reported either
        // way.
        if (screenStarted) {
            screenCaptureHandler.start();
        }
        report(Constants.SERVICE_STATE_SCREEN, screenStarted);

        InputHandler input = new InputHandler(this);
        boolean inputStarted = input.init();
        // Left null on failure, so injectTouchEvent, injectMultiTouch and injectKeyEvent become
        // no-ops.
        inputHandler = inputStarted ? input : null;
        report(Constants.SERVICE_STATE_TOUCH, inputStarted);

        networkCtrl = new NetworkCtrl(this);
        // The outcome is reported from the callbacks when the servers are up or have failed; each
        // lambda returns null because the callback type expects a value.
        networkCtrl.start(() -> {
            report(Constants.SERVICE_STATE_NETWORK, true);
            return null;
        }, () -> {
            report(Constants.SERVICE_STATE_NETWORK, false);
            return null;
        });
        // START_NOT_STICKY: Android does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void showNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(Constants.NOTIFICATION_CONNECTED_ID, builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.button_share_stop_label))
                .build());
    }

    /**
     * Nothing is sent while MainActivity has no handler; arg1 carries 1 for success and 0 for
     * failure, and arg2 is always 0.
     */
    private static void report(int state, boolean success) {
        Handler handler = MainActivity.serverServiceHandler;
        if (handler != null) {
            handler.obtainMessage(state, success ? 1 : 0, 0).sendToTarget();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Acts only once capture and network exist. The capture adapts to the rotation first, then
        // the server info is resent so clients get the new size and rotation.
        if (screenCaptureHandler != null && networkCtrl != null) {
            screenCaptureHandler.rotationChanged();
            networkCtrl.sendServerInfo();
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before teardown, so static calls arriving meanwhile stop reaching this instance.
        instance = null;
        if (screenCaptureHandler != null) {
            screenCaptureHandler.stopThread();
            screenCaptureHandler.startPicLoop();
        }
        if (inputHandler != null) {
            inputHandler.close();
        }
        if (networkCtrl != null) {
            networkCtrl.stop();
        }
        MainActivity.mediaProjection = null;
        stopForeground(true);
        report(Constants.SERVICE_STATE_STOPPED, true);
        super.onDestroy();
    }

    /**
     * Sends the JPEG of the changed rect to every fully connected client.
     */
    public static void sendImg(byte[] pic, int[] rect) {
        ServerService service = instance;
        if (service != null && service.networkCtrl != null) {
            service.networkCtrl.sendImg(pic, rect);
        }
    }

    public static boolean areClientsPresent() {
        ServerService service = instance;
        // False when there is no service or no network yet, otherwise what NetworkCtrl reports.
        return service != null && service.networkCtrl != null && service.networkCtrl.areClientsPresent();
    }

    /**
     * type 1 down or move, 0 up; x and y on a 0..1000 scale of the screen.
     */
    public static void injectTouchEvent(int type, int x, int y) {
        ServerService service = instance;
        if (service != null && service.inputHandler != null) {
            service.inputHandler.injectTouch(type, x, y);
        }
    }

    public static void injectMultiTouch(MultiTouch touch) {
        ServerService service = instance;
        if (service != null && service.inputHandler != null) {
            service.inputHandler.injectMultiTouch(touch);
        }
    }

    public static void injectKeyEvent(int keyCode) {
        ServerService service = instance;
        if (service != null && service.inputHandler != null) {
            service.inputHandler.injectKey(keyCode);
        }
    }

    /**
     * A client needs a whole image: the next frame is sent whole and the capture loop wakes up.
     */
    public static void startPicLoop() {
        ServerService service = instance;
        if (service != null && service.screenCaptureHandler != null) {
            // Marks the buffers for refresh first, then repeats the current frame if the capture
            // has one, and only then wakes the loop.
            ScreenCaptureNative.setRefreshBuffers();
            if (service.screenCaptureHandler.sc != null) {
                service.screenCaptureHandler.sc.repeatFrame();
            }
            service.screenCaptureHandler.startPicLoop();
        }
    }
}
