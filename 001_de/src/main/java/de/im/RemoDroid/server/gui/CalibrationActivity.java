/*
 * Measures how far an injected touch lands from where it is expected on screen, and saves that
 * offset. On start it takes the screen centre as the expected point and schedules repeated
 * injected taps through ServerService. The first touch the full-screen view receives computes the
 * offset, writes it to the shared preferences file, cancels the remaining taps and closes the
 * activity. The calibrated flag, shared by the runnable and the touch listener, turns every later
 * tap and touch into a no-op.
 */
package de.im.RemoDroid.server.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import de.im.RemoDroid.R;
import de.im.RemoDroid.server.utils.ServerService;
import de.im.RemoDroid.server.utils.Utils;

public class CalibrationActivity extends AppCompatActivity implements View.OnTouchListener {

    /**
     * Expected touch point, set to the screen centre in onStart; it stays -1 until then.
     */
    private int simulatedX = -1;
    private int simulatedY = -1;

    /**
     * Set by the first touch received; it blocks both the queued taps and any second measurement.
     */
    private boolean calibrated = false;

    Handler handler = new Handler();

    /**
     * Posted ten times from onStart; each run injects two events at the fixed point (500, 500)
     * unless a touch has already been measured.
     */
    Runnable simulateTouchCallback = new Runnable() {
        @Override
        public void run() {
            if(!calibrated){
                ServerService.injectTouchEvent(1, 500, 500);
                ServerService.injectTouchEvent(0, 500, 500);
            }
        }
    };

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the requestWindowFeature call inside it is only
        // allowed before content is added.
        this.setFullScreen();
        this.setContentView(R.layout.activity_calibration);

        View view = findViewById(R.id.llFullscreen);
        view.setFocusable(true);
        view.setClickable(true);
        view.setOnTouchListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mContext = this;
        int height = Utils.getDisplayHeight(this);
        int width = Utils.getDisplayWidth(this);

        // Example: a 1080x1920 display gives an expected point of (540, 960).
        this.simulatedY = (height/2);
        this.simulatedX = (width/2);

        //wait some time and inject a touch
        for (int i = 0; i < 10; i++){
            // Delays of 0, 250, ... 2250 ms keep retrying injection for about two seconds until a
            // touch arrives.
            handler.postDelayed(simulateTouchCallback, 250 * i);
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {

        if(this.calibrated)
            return false;

        this.calibrated = true;
        // The offset is expected minus actual: with an expected y of 960 and a reported y of 900,
        // offsetY is 60.
        int offsetY = this.simulatedY - (int)motionEvent.getY();
        int offsetX = this.simulatedX - (int)motionEvent.getX();
        String calibrationStr = String.format("Touchevents calibrated %f %f %d %d %d %d", motionEvent.getX(), motionEvent.getY(), this.simulatedX, this.simulatedY, offsetY, offsetX);
        Log.i("Touch", calibrationStr);
        Toast.makeText(this, calibrationStr, Toast.LENGTH_LONG).show();
        this.saveCalibrations(offsetY, offsetX);
        return true;
    }

    private void saveCalibrations(int offsetY, int offsetX) {
        SharedPreferences prefs = getSharedPreferences("RemoDroidSharedPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("calibrated", true);
        prefsEditor.putInt("calibrationY", offsetY);
        prefsEditor.putInt("calibrationX", offsetX);
        prefsEditor.apply();
        // Drops any taps still queued so none fire after the activity has finished.
        handler.removeCallbacks(simulateTouchCallback);
        this.finish();
    }

    /**
     * Make the activity fullscreen.
     */
    @SuppressWarnings("ConstantConditions")
    private void setFullScreen() {
        final Window window = getWindow();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.getAttributes().dimAmount = 0.0f;
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        try {
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
