/*
 * Robolectric tests of the sharing side. They cover starting and stopping the server from the main
 * screen's share button, the status the screen shows, the WebSocket greeting and password check,
 * start on boot, calibration, and what happens on refused consent or no network. Tests that need a
 * running server call TestSupport.share and talk to it over loopback with WsClient. The others
 * drive dialogs and recorded intents directly.
 */
package de.im.RemoDroid.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.im.RemoDroid.MainActivity;
import de.im.RemoDroid.R;
import de.im.RemoDroid.MainScreenTestBase;
import de.im.RemoDroid.TestSupport;
import de.im.RemoDroid.WsClient;
import de.im.RemoDroid.server.gui.CalibrationActivity;
import de.im.RemoDroid.server.input.InputHandler;
import de.im.RemoDroid.server.gui.RequestMediaProjectionActivity;
import de.im.RemoDroid.server.network.websocket.models.ConnectMessage;
import de.im.RemoDroid.server.network.websocket.models.ServerInfo;
import de.im.RemoDroid.server.utils.ServerService;
import de.im.RemoDroid.server.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ServerServiceTest extends MainScreenTestBase {

    @Test
    public void shareStartsServingAndTellsClientsAboutTheDevice() throws Exception {
        service = TestSupport.share(main);
        // The shown address and server URL come from the running service, so the test waits for
        // them.
        TextView address = main.findViewById(R.id.userIPAddress);
        TestSupport.waitFor(() -> "127.0.0.1".equals(address.getText().toString()));
        assertTrue(((TextView) main.findViewById(R.id.serverURL)).getText().toString().contains("http://127.0.0.1:8000"));
        assertEquals(main.getString(R.string.button_share_stop_label), ((TextView) main.findViewById(R.id.button_share)).getText().toString());

        // Message type 1 is the ServerInfo greeting; with no password set, hasPW is false.
        WsClient ws = new WsClient("127.0.0.1");
        ServerInfo info = Utils.fromJson(ws.nextOfType(1), ServerInfo.class);
        assertEquals("127.0.0.1", info.ip);
        assertFalse(info.hasPW);
        ws.close();
    }

    @Test
    public void refusedConsentStartsNothing() {
        // Background work runs at once, so a start it made would be seen below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main.findViewById(R.id.button_share).performClick();
        // Answers the screen capture consent request with RESULT_CANCELED, as a user who declines
        // would.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("User denied screen sharing permission", ShadowToast.getTextOfLatestToast());
        // Lets two seconds of main-looper time pass so that any delayed step would have had time
        // to start the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Drains every recorded service start; none of them may be ServerService.
        for (Intent started; (started = shadowOf(TestSupport.app()).getNextStartedService()) != null; ) {
            assertFalse(started.getComponent().getClassName().equals(ServerService.class.getName()));
        }
    }

    @Test
    public void shareAgainStopsTheService() throws Exception {
        service = TestSupport.share(main);
        TextView button = main.findViewById(R.id.button_share);
        TestSupport.waitFor(() -> button.getText().toString().equals(main.getString(R.string.button_share_stop_label)));
        // A second click while sharing stops the service and shows a progress dialog until it is
        // gone.
        button.performClick();
        assertEquals("Stopping RemoDroid", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        TestSupport.waitFor(() -> shadowOf(TestSupport.app()).getNextStoppedService() != null);
        // Destroys the service controller once the stop request is seen. Only then must the button
        // return to its start label.
        service.destroy();
        TestSupport.waitFor(() -> button.getText().toString().equals(main.getString(R.string.button_share_label)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.streamInfo).getVisibility());
    }

    @Test
    public void passwordGuardsTheWebSocket() throws Exception {
        main.getSharedPreferences("RemoDroidSharedPrefs", 0).edit()
                .putBoolean("password", true).putString("set_password", "secret").commit();
        service = TestSupport.share(main);
        WsClient ws = new WsClient("127.0.0.1");
        assertTrue(Utils.fromJson(ws.nextOfType(1), ServerInfo.class).hasPW);
        // A wrong password gets type 4 and the right one type 3; the same socket may try again
        // after a wrong attempt.
        ws.send(Utils.toJson(new ConnectMessage("wrong")));
        ws.nextOfType(4);
        ws.send(Utils.toJson(new ConnectMessage("secret")));
        ws.nextOfType(3);
        ws.close();
    }

    @Test
    public void protectionWithAnEmptyPasswordStillAsksForIt() throws Exception {
        // With protection on and no stored password, hasPW is still true and an empty password is
        // accepted with type 3.
        main.getSharedPreferences("RemoDroidSharedPrefs", 0).edit().putBoolean("password", true).commit();
        service = TestSupport.share(main);
        WsClient ws = new WsClient("127.0.0.1");
        assertTrue(Utils.fromJson(ws.nextOfType(1), ServerInfo.class).hasPW);
        ws.send(Utils.toJson(new ConnectMessage("")));
        ws.nextOfType(3);
        ws.close();
    }

    @Test
    public void bootStartsSharingOnlyWhenAsked() throws Exception {
        // With the reboot preference unset, a boot broadcast starts no activity.
        TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());

        // With reboot set to true, the broadcast opens the consent activity. Granting consent with
        // projection data must start ServerService and finish the consent screen.
        main.getSharedPreferences("RemoDroidSharedPrefs", 0).edit().putBoolean("reboot", true).commit();
        TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(RequestMediaProjectionActivity.class.getName(), request.getComponent().getClassName());
        ActivityController<RequestMediaProjectionActivity> consent = Robolectric.buildActivity(RequestMediaProjectionActivity.class, request).setup();
        shadowOf(consent.get()).receiveResult(shadowOf(consent.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, TestSupport.projectionData());
        service = TestSupport.runStartedService(ServerService.class);
        assertTrue(consent.get().isFinishing());
    }

    @Test
    public void calibrationTouchReachesItsOwnListener() throws Exception {
        service = TestSupport.share(main);
        // The calibration screen finishes on its own and stores calibrated together with offsets
        // within one pixel of zero. The default of 99 fails the check if no offset was written.
        ActivityController<CalibrationActivity> calibration = Robolectric.buildActivity(CalibrationActivity.class).setup();
        TestSupport.waitFor(() -> calibration.get().isFinishing());
        SharedPreferences prefs = main.getSharedPreferences("RemoDroidSharedPrefs", 0);
        assertTrue(prefs.getBoolean("calibrated", false));
        assertTrue(Math.abs(prefs.getInt("calibrationX", 99)) <= 1);
        assertTrue(Math.abs(prefs.getInt("calibrationY", 99)) <= 1);
    }

    @Test
    public void remoteControlOffIsShownAsAProblem() throws Exception {
        // With remote_control off, the main screen must show the InputHandler error text in its
        // problem area.
        main.getSharedPreferences("RemoDroidSharedPrefs", 0).edit().putBoolean("remote_control", false).commit();
        service = TestSupport.share(main);
        View problem = main.findViewById(R.id.problemTouchContainer);
        TestSupport.waitFor(() -> problem.getVisibility() == View.VISIBLE);
        assertEquals(InputHandler.errorMsg, ((TextView) main.findViewById(R.id.tvProblemTouchMsg)).getText().toString());
        assertTrue(InputHandler.errorMsg.contains("Remote control is switched off"));
    }

    @Test
    public void withoutNetworkStartAnywayAsksForConsent() throws Exception {
        TestSupport.setDeviceAddress("0.0.0.0");
        main.findViewById(R.id.button_share).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No network connection", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.MEDIA_PROJECTION_REQUEST_CODE, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }
}
