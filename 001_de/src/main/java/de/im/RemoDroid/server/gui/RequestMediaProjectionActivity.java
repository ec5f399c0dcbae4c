/*
 * Asks the system for screen-capture permission and, once it is granted, starts ServerService.
 * Each start launches the system capture dialog. A granted result is stored in a static field on
 * MainActivity for the service to use, and the service starts either at once or, on Android O and
 * later, when this activity next resumes. In that deferred case the activity registers itself as a
 * lifecycle observer and removes itself after starting the service.
 */
package de.im.RemoDroid.server.gui;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import de.im.RemoDroid.MainActivity;
import de.im.RemoDroid.server.utils.ServerService;

public class RequestMediaProjectionActivity extends AppCompatActivity implements LifecycleObserver {

    private static final String TAG = "RequestMediaProj";
    MediaProjectionManager mProjectionManager;
    Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mProjectionManager = (MediaProjectionManager) getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);
        try {
            // Every start sends a new request. Its request code is the only code onActivityResult
            // handles.
            startActivityForResult(
                    mProjectionManager.createScreenCaptureIntent(), MainActivity.MEDIA_PROJECTION_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MainActivity.MEDIA_PROJECTION_REQUEST_CODE:
                // A refusal only shows a toast; the activity stays open and the service is not
                // started.
                if (resultCode == RESULT_OK) {
                    MainActivity.mMediaProjectionPermissionResultData = data;
                    intent = new Intent(getApplicationContext(), ServerService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Android O and later throw IllegalStateException on startService while
                        // the app is not in the foreground, and this result can arrive before
                        // onResume. So the start happens now only if the activity is already
                        // resumed.
                        if (this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                            startService(intent);
                            finish();
                        } else {
                            // onEnterForeground then runs on the next ON_RESUME and uses the
                            // intent saved above.
                            this.getLifecycle().addObserver(this);
                        }
                    } else {
                        startService(intent);
                        finish();
                    }
                } else {
                    Toast.makeText(this, "User denied screen sharing permission", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                Log.e(TAG, "Unknown request code: " + requestCode);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onEnterForeground() {
        try {
            startService(intent);
            // Removing the observer keeps any later resume from starting the service a second
            // time.
            this.getLifecycle().removeObserver(this);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "RemoDroid cannot be started properly", Toast.LENGTH_LONG).show();
        }

        // Runs whether or not the start succeeded, so the activity always closes after a deferred
        // attempt.
        finish();
    }
}
