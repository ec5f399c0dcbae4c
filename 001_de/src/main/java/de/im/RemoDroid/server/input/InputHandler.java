/*
 * Turns remote touch and key commands into input on this device. Single touches go through
 * injectTouch and multi-touch through injectMultiTouch, and both build one MotionEvent in inject,
 * which keeps the gesture's downTime across calls. With root the event becomes an "input" shell
 * command; without it the event is dispatched to the activity tracked in front. That field is kept
 * current by the lifecycle callbacks that init registers and close removes. Keys are mapped by
 * toAndroidKey and then take the same two paths.
 */
package de.im.RemoDroid.server.input;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.stericson.RootShell.RootShell;

import de.im.RemoDroid.Constants;
import de.im.RemoDroid.MainActivity;
import de.im.RemoDroid.server.network.websocket.models.MultiTouch;
import de.im.RemoDroid.server.utils.Utils;

/**
 * Injects the remote touches and keys into this device: through root's input command where root
 * is given, else into the app's own activity in front, which is what Android lets an app reach.
 * Touch coordinates come on a 0..1000 scale of the screen and get the saved calibration offsets.
 */
public class InputHandler implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "InputHandler";
    public static String errorMsg = "";
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Root access is checked once, when the handler is built, and decides the injection path for
     * its whole life.
     */
    private final boolean root = RootShell.isAccessGiven();
    /**
     * Holds the activity last resumed and not yet paused, or null while none of this app's
     * activities is in front.
     */
    private Activity front;
    /**
     * Holds -1 while no gesture is in progress; otherwise it holds the uptime of the current
     * gesture's DOWN, which every later event of that gesture must carry.
     */
    private long downTime = -1;

    public InputHandler(Context context) {
        // The application context is kept because init casts it to Application to register the
        // lifecycle callbacks.
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("RemoDroidSharedPrefs", Context.MODE_PRIVATE);
    }

    /**
     * False, with errorMsg telling why, when remote control is switched off in the settings.
     */
    public boolean init() {
        // The setting defaults to true, so control stays on until the user turns it off.
        if (!prefs.getBoolean("remote_control", true)) {
            errorMsg = "Remote control is switched off in the settings. The screen is shared for viewing only.";
            return false;
        }
        ((Application) context).registerActivityLifecycleCallbacks(this);
        // The callbacks only fire on the next resume, so the activity already showing is taken
        // from MainActivity to start with.
        front = MainActivity.mActivity;
        return true;
    }

    public void close() {
        ((Application) context).unregisterActivityLifecycleCallbacks(this);
    }

    /**
     * type 1 puts the finger down or moves it, 0 lifts it.
     */
    public synchronized void injectTouch(int type, int x, int y) {
        // A lift with no finger down is dropped, so no UP event is sent without a DOWN before it.
        if (type == 0 && downTime < 0) {
            return;
        }
        // A first type 1 gives DOWN, further type 1 calls give MOVE, and type 0 gives UP, which
        // ends the gesture in inject.
        int action = type == 0 ? MotionEvent.ACTION_UP : downTime < 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
        inject(action, new int[]{0}, new int[]{x}, new int[]{y});
    }

    public synchronized void injectMultiTouch(MultiTouch touch) {
        // The pointer index goes into the action's upper bits. For example, ACTION_POINTER_DOWN
        // (5) for index 1 gives 5 | 1 << 8 = 261.
        inject(touch.action | touch.actionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT, touch.ids, touch.xs, touch.ys);
    }

    private void inject(int action, int[] ids, int[] xs, int[] ys) {
        long now = SystemClock.uptimeMillis();
        // A new downTime is taken on each DOWN and whenever no gesture is open, so all events of
        // one gesture share the same down time.
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN || downTime < 0) {
            downTime = now;
        }
        int width = Utils.getDisplayWidth(context);
        int height = Utils.getDisplayHeight(context);
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Positions come on a 0..1000 scale. On a display 1080 wide, x 500 gives 500 * 1080 /
            // 1000 = 540, plus the saved calibrationX offset.
            coords[i].x = xs[i] * width / 1000f + prefs.getInt("calibrationX", 0);
            coords[i].y = ys[i] * height / 1000f + prefs.getInt("calibrationY", 0);
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The arguments after coords are metaState 0, buttonState 0, x and y precision 1, deviceId
        // 0, edgeFlags 0, the touchscreen source and flags 0.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, ids.length, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        int masked = event.getActionMasked();
        // The event already holds downTime, so clearing it here on UP or CANCEL only makes the
        // next touch start a new gesture.
        if (masked == MotionEvent.ACTION_UP || masked == MotionEvent.ACTION_CANCEL) {
            downTime = -1;
        }
        if (root) {
            // Only the first pointer's position goes into the shell command. Any masked action
            // other than DOWN or UP, such as a pointer down, is sent as MOVE.
            String name = masked == MotionEvent.ACTION_DOWN ? "DOWN" : masked == MotionEvent.ACTION_UP ? "UP" : "MOVE";
            runAsRoot("input motionevent " + name + " " + (int) event.getX() + " " + (int) event.getY());
            event.recycle();
            return;
        }
        // front is copied into a local because a lifecycle callback may clear the field before the
        // posted task runs.
        Activity activity = front;
        if (activity == null) {
            event.recycle();
            return;
        }
        // Dispatch runs on the UI thread, and the event is recycled there after use, so the
        // calling thread must not touch it after posting.
        activity.runOnUiThread(() -> {
            int[] location = new int[2];
            activity.getWindow().getDecorView().getLocationOnScreen(location);
            // The coordinates are screen positions; subtracting the decor view's place on screen
            // makes them relative to the window.
            event.offsetLocation(-location[0], -location[1]);
            activity.dispatchTouchEvent(event);
            event.recycle();
        });
    }

    /**
     * Takes the app's key codes (7710..7716), the desktop client's Linux codes (158, 102, 139)
     * and Android key codes.
     */
    public void injectKey(int code) {
        int key = toAndroidKey(code);
        if (root) {
            runAsRoot("input keyevent " + key);
            return;
        }
        Activity activity = front;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Sending DOWN and then UP makes the key count as one press.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            });
        }
    }

    /**
     * For example, the desktop client's 158 and the app's KEY_BACK both become KEYCODE_BACK. Any
     * other code is passed through unchanged as an Android key code.
     */
    static int toAndroidKey(int code) {
        switch (code) {
            case Constants.KEY_BACK:
            case 158:
                return KeyEvent.KEYCODE_BACK;
            case Constants.KEY_HOME:
            case 102:
                return KeyEvent.KEYCODE_HOME;
            case Constants.KEY_MENU:
            case 139:
                return KeyEvent.KEYCODE_MENU;
            case Constants.KEY_LIST_APPS:
                return KeyEvent.KEYCODE_APP_SWITCH;
            case Constants.KEY_POWER:
                return KeyEvent.KEYCODE_POWER;
            case Constants.KEY_VOLUME_DOWN:
                return KeyEvent.KEYCODE_VOLUME_DOWN;
            case Constants.KEY_VOLUME_UP:
                return KeyEvent.KEYCODE_VOLUME_UP;
            default:
                return code;
        }
    }

    private void runAsRoot(String command) {
        try {
            // The command runs through "su -c" and the caller waits for it to finish. Since the
            // touch path calls this inside a synchronized method, the next touch waits as well.
            Runtime.getRuntime().exec(new String[]{"su", "-c", command}).waitFor();
        } catch (Exception e) {
            Log.e(TAG, "input command failed: " + command, e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        front = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // front is cleared only when the activity that paused is the one recorded, so an activity
        // resumed in the meantime is not lost.
        if (front == activity) {
            front = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
