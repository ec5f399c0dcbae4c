/*
 * Settings screen that mirrors its preference widgets into the "RemoDroidSharedPrefs" file, the
 * same file the calibration screen writes to. onCreate loads the preference XML, sets each
 * checkbox from the stored values and registers this class as the click and change listener.
 * onPreferenceChange then copies each new value into the file, sometimes under a different key
 * ("notification" becomes "getNotification", "wifi" becomes "WifiEnable", "port" becomes
 * "ServerPort"). Click handling covers the root check, the info dialog and the capture-method
 * dialog, which stores an integer under "screen_method". A toolbar is added to the view tree after
 * creation.
 */
package de.im.RemoDroid.server.gui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import de.im.RemoDroid.Constants;
import de.im.RemoDroid.R;
import de.im.RemoDroid.server.utils.Utils;

@SuppressWarnings("deprecation")
public class PreferenceAct extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener
{
    /**
     * Reads and writes go to this named private file, not to the default preferences the widgets
     * persist to on their own, so the keys here are what the rest of the app reads.
     */
    private SharedPreferences mPrefs;
    SharedPreferences.Editor editor;
    EditTextPreference setPasswordPref;

    EditText et;

    String PORT;

    static final int FRAMEBUFFER=0;
    static final int SURFACEFLINGER=1;
    static final int AUTO = 101;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before super.onCreate adds content; on API 21 and
        // later the action bar is set up instead.
        if (Constants.androidVersion < 21) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            requestWindowFeature(Window.FEATURE_PROGRESS);
        }
        super.onCreate(savedInstanceState);

        if (Constants.androidVersion >= 21) {
            final ActionBar ab = getActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setHomeButtonEnabled(true);
                ab.setTitle(R.string.settings);
            }
        }

        mPrefs = this.getSharedPreferences(
                "RemoDroidSharedPrefs", Context.MODE_PRIVATE);

        editor = mPrefs.edit();

        addPreferencesFromResource(R.xml.preferences);


        PORT=mPrefs.getString("ServerPort", "8080");

        mPrefs.getInt("quality", 3);


        CheckBoxPreference notification = (CheckBoxPreference) findPreference("notification");
        notification.setOnPreferenceChangeListener(this);
        // Stored values win over the XML defaults; a missing key falls back to the default given
        // here.
        notification.setChecked(mPrefs.getBoolean("getNotification", true));

        CheckBoxPreference releaseKeyboard = (CheckBoxPreference) findPreference("releaseKeyboard");
        releaseKeyboard.setOnPreferenceChangeListener(this);
        releaseKeyboard.setChecked(mPrefs.getBoolean("releaseKeyboard", true));

        findPreference("rootCheck").setOnPreferenceClickListener(this);
        findPreference("captureMethod").setOnPreferenceClickListener(this);
        findPreference("Info").setOnPreferenceClickListener(this);
        findPreference("port").setOnPreferenceChangeListener(this);

        CheckBoxPreference reboot = (CheckBoxPreference) findPreference("reboot");
        reboot.setOnPreferenceChangeListener(this);
        reboot.setChecked(mPrefs.getBoolean("reboot", false));

        CheckBoxPreference setPassword = (CheckBoxPreference) findPreference("password");
        setPassword.setOnPreferenceChangeListener(this);
        setPassword.setChecked(mPrefs.getBoolean("password", false));

        setPasswordPref = (EditTextPreference) findPreference("set_password");
        setPasswordPref.setOnPreferenceChangeListener(this);
        // The password text field is only editable while the password checkbox is on;
        // onPreferenceChange keeps the two in step afterwards.
        if(setPassword.isChecked()){
            setPasswordPref.setEnabled(true);
        }else{setPasswordPref.setEnabled(false);}

        CheckBoxPreference remoteControl = (CheckBoxPreference) findPreference("remote_control");
        remoteControl.setOnPreferenceChangeListener(this);
        remoteControl.setChecked(mPrefs.getBoolean("remote_control", true));


        // While the server service runs, the password, remote-control and notification switches
        // are locked, so these settings cannot change under a running server.
        if(Utils.isServerServiceRunning(this)) {
            setPassword.setEnabled(false);
            remoteControl.setEnabled(false);
            notification.setEnabled(false);
        } else {
            remoteControl.setEnabled(true);
            notification.setEnabled(true);
            setPassword.setEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Climbs three parents up from the list to reach the root LinearLayout; if the platform
        // layout nests differently, the cast throws a ClassCastException.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
        // Index 0 places the toolbar above the preference list.
        root.addView(bar, 0);
        bar.setTitleTextColor(Color.WHITE);

        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        // Both the app's own home id and the platform's up-button id close the screen.
        if (id == R.id.home || id == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    @SuppressWarnings("unused")
    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    private AppCompatDelegate mDelegate;

    /**
     * Accepts decimal ports from 80 to 65535 inclusive. "8080" passes, while "79" and "70000" show
     * a toast and fail. Empty or non-numeric text fails without a toast.
     */
    public boolean isValidPort(String port)
    {
        if(port.equals("") | port.equals(null))
        {
            return false;
        }

        try
        {
            int num=Integer.parseInt(port);
            if(num>65535)
            {
                Toast.makeText(getApplicationContext(), "Port Error: Below 65536", Toast.LENGTH_LONG).show();
                return false;
            }
            if(num<80)
            {
                Toast.makeText(getApplicationContext(), "Port Error: Bigger then 80", Toast.LENGTH_LONG).show();
                return false;
            }

            return true;
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
    }

    /**
     * Turns the stored capture method into readable summary text; a value matching no case leaves
     * the summary as it was.
     */
    void setScreenMethodSummary(Preference p) {
        int screenMethod = mPrefs.getInt("screen_method", Constants.SCREEN_CAP_AUTO);
        switch (screenMethod) {
            case Constants.SCREEN_CAP_AUTO:
                p.setSummary("Automatic");
                break;
            case Constants.SCREEN_CAP_FRAMEBUFFER:
                p.setSummary("FrameBuffer");
                break;
            case Constants.SCREEN_CAP_MEDIA_PROJECTION:
                p.setSummary("Media Projection (no root)");
                break;
            case Constants.SCREEN_CAP_SCREENCAP:
                p.setSummary("ScreenCap");
                break;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        System.out.println("touched");
        if (preference.getKey().equals("port"))
        {
            et.setText(PORT);
            return false;
        }
        else if (preference.getKey().equals("rootCheck"))
        {
            // Only shows a toast; nothing is stored.
            if (Utils.isRootedSilently(this))
            {
                Toast.makeText(getApplicationContext(), "Your Phone is ROOTED", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(getApplicationContext(), "Your Phone is NOT rooted", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        else if (preference.getKey().equals("Info"))
        {
            createInfoMessage();
            return true;
        }
        else if (preference.getKey().equals("captureMethod"))
        {
            // The preference is handed on so the dialog's OK handler can refresh its summary.
            showCaptureMethodDialog(preference);

            return true;
        }
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Every port change ends with a write to "ServerPort" and returns true, so the widget
        // always takes the typed text even when 8080 is stored in its place.
        if (preference.getKey().equals("port"))//port
        {
            String port = newValue.toString();
            // The non-short-circuit & still calls isValidPort on empty text, which returns false
            // there. Example: "70000" shows isValidPort's range toast, then the toast below, and
            // "ServerPort" becomes "8080".
            if(!port.equals("") & isValidPort(port))
            {
                editor.putString("ServerPort", port);
                editor.commit();
            }
            else
            {
                Toast.makeText(getApplicationContext(), "This is not a valid Port", Toast.LENGTH_SHORT).show();
                port = "8080";
            }
            editor.putString("ServerPort", port);
            editor.commit();
            return true;
        }
        else if(preference.getKey().equals("quality"))//quality
        {
            // The value is parsed as an integer; text that is not numeric throws
            // NumberFormatException out of this listener.
            int i = Integer.parseInt(newValue.toString());
            System.out.println("quality " +i);
            editor.putInt("quality", i);
            editor.commit();
            return true;
        }
        else if(preference.getKey().equals("notification")) //notification
        {
            // Checkbox preferences pass their new state as a Boolean, which is why the cast holds.
            editor.putBoolean("getNotification", (Boolean) newValue);
            editor.commit();
            return true;
        }
        else if(preference.getKey().equals("releaseKeyboard"))
        {
            editor.putBoolean("releaseKeyboard", (Boolean) newValue);
            editor.commit();
            return true;
        }
        else if(preference.getKey().equals("wifi"))
        {
            // No listener is registered for "wifi" in onCreate, so this branch only runs if one is
            // attached elsewhere.
            editor.putBoolean("WifiEnable", (Boolean) newValue);
            editor.commit();
            return true;
        }
        else if(preference.getKey().equals("reboot"))
        {
            editor.putBoolean("reboot", (Boolean) newValue);
            editor.commit();
            return true;
        }
        else if(preference.getKey().equals("password"))
        {
            editor.putBoolean("password", (Boolean) newValue);
            editor.commit();
            // Enables or disables the password text field together with the checkbox.
            setPasswordPref.setEnabled((Boolean) newValue);
            return true;
        }
        else if(preference.getKey().equals("set_password"))
        {
            editor.putString("set_password", String.valueOf(newValue));
            editor.commit();
            return true;
        }
        else if(preference.getKey().equals("remote_control"))
        {
            editor.putBoolean("remote_control", (Boolean) newValue);
            editor.commit();
            return true;
        }
        // Returning false for an unknown key rejects the change, so that widget keeps its old
        // value.
        return false;
    }

    private void createInfoMessage()
    {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.appinfo);
        dialog.setTitle("Application Information");


        dialog.show();
    }

    private void showCaptureMethodDialog(Preference captureMethod) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        adb.setTitle("Screen Capture Method");

        View btns = getLayoutInflater().inflate(R.layout.screen_capture, null);
        // Media projection needs API 21, so its choice is hidden on older devices.
        if (Build.VERSION.SDK_INT < 21) {
            btns.findViewById(R.id.media_projection).setVisibility(View.GONE);
        }
        final RadioGroup rg = btns.findViewById(R.id.rg);

        // Preselects the stored method, defaulting to automatic; an unknown stored value leaves no
        // button checked.
        int screenMethod = mPrefs.getInt("screen_method", Constants.SCREEN_CAP_AUTO);
        switch (screenMethod) {
            case Constants.SCREEN_CAP_AUTO:
                rg.check(R.id.auto);
                break;
            case Constants.SCREEN_CAP_FRAMEBUFFER:
                rg.check(R.id.frame_buffer);
                break;
            case Constants.SCREEN_CAP_MEDIA_PROJECTION:
                rg.check(R.id.media_projection);
                break;
            case Constants.SCREEN_CAP_SCREENCAP:
                rg.check(R.id.screenCap);
                break;
        }

        adb.setView(btns);

        adb.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        int checkedId = rg.getCheckedRadioButtonId();
                        // Defaults to automatic, so if no radio button is checked (id -1) the OK
                        // button stores automatic.
                        int screenMethod = Constants.SCREEN_CAP_AUTO;
                        switch (checkedId) {
                            case R.id.auto:
                                screenMethod = Constants.SCREEN_CAP_AUTO;
                                break;
                            case R.id.frame_buffer:
                                screenMethod = Constants.SCREEN_CAP_FRAMEBUFFER;
                                break;
                            case R.id.media_projection:
                                screenMethod = Constants.SCREEN_CAP_MEDIA_PROJECTION;
                                break;
                            case R.id.screenCap:
                                screenMethod = Constants.SCREEN_CAP_SCREENCAP;
                                break;
                        }

                        editor.putInt("screen_method", screenMethod);
                        editor.commit();
                        // Refreshes the summary from the value just committed, so the preference
                        // row matches the saved choice.
                        setScreenMethodSummary(captureMethod);
                    }
                });

        // A null listener means cancel only dismisses the dialog and nothing is saved.
        adb.setNegativeButton(android.R.string.cancel, null);


        AlertDialog ad = adb.create();
        ad.show();

    }
}
