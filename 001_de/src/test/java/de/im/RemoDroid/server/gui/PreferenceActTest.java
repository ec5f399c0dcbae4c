/*
 * Drives the settings screen under Robolectric the way a user would, by tapping list rows, typing
 * into the port dialog and picking a capture method, then checks what reaches the
 * "RemoDroidSharedPrefs" file and which dialogs and toasts appear. setUp builds a fresh activity
 * and opens that file before each test. tap and enterPort both drain the main looper, so click
 * handlers and dialogs have finished before any assertion runs.
 */
package de.im.RemoDroid.server.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;

import de.im.RemoDroid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActTest {
    private PreferenceAct settings;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        settings = Robolectric.buildActivity(PreferenceAct.class).setup().get();
        prefs = settings.getSharedPreferences("RemoDroidSharedPrefs", 0);
    }

    /**
     * Taps the preference's row, as the user does.
     */
    private void tap(String key) {
        ListView list = settings.getListView();
        Preference preference = settings.findPreference(key);
        // Matches the row by object identity with the preference for the key; if no row matches,
        // nothing is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Runs queued main-thread work so the click's dialog or listener has acted before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enterPort(String port) {
        tap("port");
        EditTextPreference preference = (EditTextPreference) settings.findPreference("port");
        // The text goes into the dialog's EditText before the positive button is pressed, so that
        // button sees the new value.
        preference.getEditText().setText(port);
        ((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsAreStoredUnderTheKeysTheAppReads() {
        // Climbs three parents from the list to the layout whose first child is expected to be the
        // toolbar.
        ViewGroup root = (ViewGroup) settings.findViewById(android.R.id.list).getParent().getParent().getParent();
        assertTrue(root.getChildAt(0) instanceof Toolbar);

        assertFalse(settings.findPreference("set_password").isEnabled());
        tap("password");
        assertTrue(prefs.getBoolean("password", false));
        assertTrue(settings.findPreference("set_password").isEnabled());

        enterPort("79");
        // After "79" is entered the stored port is still "8080", so that value is not kept.
        assertEquals("8080", prefs.getString("ServerPort", null));
        enterPort("9000");
        assertEquals("9000", prefs.getString("ServerPort", null));

        tap("captureMethod");
        AlertDialog capture = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) capture.findViewById(R.id.rg)).check(R.id.media_projection);
        capture.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing media_projection stores 4; the fallback 1 would only appear if nothing were
        // stored.
        assertEquals(4, prefs.getInt("screen_method", 1));

        tap("rootCheck");
        assertEquals("Your Phone is NOT rooted", ShadowToast.getTextOfLatestToast());

        tap("Info");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
