/*
 * Robolectric tests of the viewing side: manual and network-service search on the main screen, the
 * password prompt and image viewer with its touch and back forwarding, the sender list activity,
 * and the touch test screen. Each test first shares the device through TestSupport.share and keeps
 * what it returns in the inherited service field. It then drives views by clicks and uses
 * TestSupport.waitFor to wait for results that arrive asynchronously.
 */
package de.im.RemoDroid.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.im.RemoDroid.MainActivity;
import de.im.RemoDroid.R;
import de.im.RemoDroid.MainScreenTestBase;
import de.im.RemoDroid.TestSupport;
import de.im.RemoDroid.client.gui.ImageActivity;
import de.im.RemoDroid.client.gui.ImageDrawer;
import de.im.RemoDroid.client.gui.ServerList;
import de.im.RemoDroid.client.gui.testing.TestActivity;
import de.im.RemoDroid.client.services.ClientNetworkService;
import de.im.RemoDroid.server.network.websocket.models.ServerInfo;
import de.im.RemoDroid.server.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


public class ClientTest extends MainScreenTestBase {

    /**
     * Scans the adapter for an item whose ServerInfo ip matches, returning false on an empty list.
     * It serves as a wait condition because entries arrive asynchronously.
     */
    private boolean listShows(ListView list, String ip) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (ip.equals(((ServerInfo) list.getAdapter().getItem(i)).ip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the given dialog, or else the current latest one, as the baseline and waits until a
     * different dialog is latest. This way the returned dialog is the one the button just opened,
     * not an earlier one.
     */
    private AlertDialog openManualSearch(AlertDialog before) {
        AlertDialog previous = before != null ? before : ShadowAlertDialog.getLatestAlertDialog();
        main.findViewById(R.id.floatingActionButtonManual).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void manualSearchAddsTheServer() throws Exception {
        service = TestSupport.share(main);

        // "127" is not a full address, so the positive button must reject it with a toast instead
        // of adding a server.
        AlertDialog dialog = openManualSearch(null);
        ((EditText) shadowOf(dialog).getView()).setText("127");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Input is not correct", ShadowToast.getTextOfLatestToast());

        AlertDialog second = openManualSearch(dialog);
        ((EditText) shadowOf(second).getView()).setText("127.0.0.2");
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = main.findViewById(R.id.connections);
        TestSupport.waitFor(() -> listShows(list, "127.0.0.2"));
        // Renders row 0 through the adapter, which assumes the added server is the first row.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("127.0.0.2", ((TextView) row.findViewById(R.id.tvIP)).getText().toString());
    }

    /**
     * Draws the view into an ARGB bitmap of its own size and reads the middle pixel; for a 200×100
     * view that is pixel (100, 50). The view must be laid out, because createBitmap rejects a zero
     * width or height.
     */
    private static int centerPixel(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void viewerAsksThePasswordShowsTheScreenAndControlsIt() throws Exception {
        // Turns protection on with password "secret" before sharing, so the viewer has to ask for
        // it.
        main.getSharedPreferences("RemoDroidSharedPrefs", 0).edit()
                .putBoolean("password", true).putString("set_password", "secret").commit();
        service = TestSupport.share(main);
        ServerInfo server = new ServerInfo();
        server.ip = "127.0.0.2";
        // The viewer gets its target as a ServerInfo JSON extra in which only ip is set.
        ActivityController<ImageActivity> viewer = Robolectric.buildActivity(ImageActivity.class,
                new Intent(main, ImageActivity.class).putExtra("serverInfo", Utils.toJson(server))).setup();
        TestSupport.waitFor(() -> "Enter password".equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(password).getView()).setText("secret");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ImageDrawer drawer = viewer.get().findViewById(R.id.imageViewer);
        // Keeps showing green on the device until the drawer's centre is mostly green, because
        // frames travel through server and viewer asynchronously. The thresholds allow small
        // colour shifts: for example, a pixel of 230, 20, 25 passes.
        TestSupport.waitFor(() -> {
            try {
                TestSupport.showOnScreen(Color.GREEN, null);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            int pixel = centerPixel(drawer);
            return Color.green(pixel) > 200 && Color.red(pixel) < 60 && Color.blue(pixel) < 60;
        });

        // A foreground activity that records the touches and key codes it receives, used to see
        // the input the viewer sends back.
        TestSupport.FrontActivity front = Robolectric.buildActivity(TestSupport.FrontActivity.class).setup().get();
        long now = SystemClock.uptimeMillis();
        // A down event at the drawer's centre must reach the device at half the display width,
        // within 2 pixels. With a display 1080 wide, the raw x must lie between 538 and 542.
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, drawer.getWidth() / 2f, drawer.getHeight() / 2f, 0));
        TestSupport.waitFor(() -> !front.touches.isEmpty());
        assertEquals(MotionEvent.ACTION_DOWN, front.touches.get(0).getActionMasked());
        assertEquals(Utils.getDisplayWidth(main) / 2f, front.touches.get(0).getRawX(), 2);
        viewer.get().findViewById(R.id.ibBack).performClick();
        TestSupport.waitFor(() -> front.keys.contains(KeyEvent.KEYCODE_BACK));

        // A configuration change on the service must replace the viewer with a new instance. The
        // old instance is kept so its handler can be checked.
        Activity before = viewer.get();
        service.get().onConfigurationChanged(new Configuration(main.getResources().getConfiguration()));
        TestSupport.waitFor(() -> viewer.get() != before);
        // The replaced screen no longer checks the network speed.
        assertFalse(((Handler) TestSupport.field(before, "handler")).hasMessages(ImageActivity.ACTION_CHECK_WIFI_SPEED));
        viewer.pause().stop().destroy();
    }

    @Test
    public void searchResolvesEveryDiscoveredSenderAndEndsWithTheMainScreen() throws Exception {
        service = TestSupport.share(main);
        NsdManager nsd = (NsdManager) main.getSystemService(Context.NSD_SERVICE);
        // The main screen registers a discovery listener for _http._tcp.; the test stands in for
        // the platform and feeds it two found services.
        NsdManager.DiscoveryListener discovery = shadowOf(nsd).getDiscoveryListeners("_http._tcp.").get(0);
        NsdServiceInfo first = new NsdServiceInfo();
        first.setServiceName("Remodroid 1");
        first.setServiceType("_http._tcp.");
        NsdServiceInfo second = new NsdServiceInfo();
        second.setServiceName("Remodroid 2");
        second.setServiceType("_http._tcp.");
        discovery.onServiceFound(first);
        discovery.onServiceFound(second);
        // The platform resolves one service at a time, and the first one is still resolving.
        shadowOf(nsd).getResolveListeners(second).get(0).onResolveFailed(second, NsdManager.FAILURE_ALREADY_ACTIVE);
        // After the failure a retry is expected, which shows up as a second resolve listener for
        // the same service.
        TestSupport.waitFor(() -> shadowOf(nsd).getResolveListeners(second).size() == 2);
        second.setHost(InetAddress.getByName("127.0.0.2"));
        shadowOf(nsd).getResolveListeners(second).get(1).onServiceResolved(second);
        ListView list = main.findViewById(R.id.connections);
        TestSupport.waitFor(() -> listShows(list, "127.0.0.2"));

        // Reads the static mService field of MainActivity and the service's search thread by
        // reflection.
        ClientNetworkService network = (ClientNetworkService) TestSupport.field(MainActivity.class, "mService");
        Thread search = (Thread) TestSupport.field(network, "nativeSearchThread");
        // After the main screen and then the service are destroyed, the search thread must end
        // within five seconds.
        controller.pause().stop().destroy();
        // The main screen was the service's only client: Android destroys it.
        network.onDestroy();
        search.join(5000);
        assertFalse(search.isAlive());
    }

    @Test
    public void senderListConnectsDuringItsScanAndListsOnlySenders() throws Exception {
        // Stores port 8081, the same port typed below for 127.0.0.1.
        main.getSharedPreferences("RemoDroidSharedPrefs", 0).edit().putString("ServerPort", "8081").commit();
        service = TestSupport.share(main);
        // A host on the subnet that takes connections on the senders' port and never answers.
        List<Socket> held = new CopyOnWriteArrayList<>();
        try (ServerSocket silent = new ServerSocket()) {
            silent.bind(new InetSocketAddress("127.0.0.2", 8080));
            // The accept loop ends only when accept throws, which happens once try-with-resources
            // closes the server socket.
            new Thread(() -> {
                try {
                    while (true) {
                        held.add(silent.accept());
                    }
                } catch (IOException e) {
                    // closed at the end of the test
                }
            }).start();
            ServerList senders = Robolectric.buildActivity(ServerList.class).setup().get();
            ((TextView) senders.findViewById(R.id.autoCompleteTextView1)).setText("127.0.0.1:8081");
            // Connecting must return within one second and start the image viewer, even though the
            // scan is stuck on the silent host.
            long start = System.currentTimeMillis();
            senders.findViewById(R.id.bConnect).performClick();
            assertTrue(System.currentTimeMillis() - start < 1000);
            assertEquals(ImageActivity.class.getName(), shadowOf(senders).getNextStartedActivity().getComponent().getClassName());

            View scanning = senders.findViewById(R.id.rlScanning);
            // Once the scan ends the list must be empty, since the silent host accepted
            // connections but never answered.
            TestSupport.waitFor(() -> scanning.getVisibility() == View.GONE);
            assertEquals(0, ((ListView) senders.findViewById(R.id.lvServerList)).getAdapter().getCount());
        }
        // Closing a ServerSocket does not close the sockets it accepted, so they are closed here.
        for (Socket socket : held) {
            socket.close();
        }
    }

    @Test
    public void senderListConnectsToATypedOrListedSender() throws Exception {
        service = TestSupport.share(main);
        ServerList senders = Robolectric.buildActivity(ServerList.class).setup().get();
        View scanning = senders.findViewById(R.id.rlScanning);
        TestSupport.waitFor(() -> scanning.getVisibility() == View.GONE);
        TextView address = senders.findViewById(R.id.autoCompleteTextView1);

        address.setText("127.0.0.3:9");
        senders.findViewById(R.id.bConnect).performClick();
        TestSupport.waitFor(() -> "Sender not reachable!!".equals(ShadowToast.getTextOfLatestToast()));

        address.setText("127.0.0.2:8080");
        senders.findViewById(R.id.bConnect).performClick();
        Intent started = shadowOf(senders).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("127.0.0.2", Utils.fromJson(started.getStringExtra("serverInfo"), ServerInfo.class).ip);

        // Clicking row 1 must start the viewer for that entry and save its ip as ServerAddress.
        // The list needs at least two rows for this.
        ListView list = senders.findViewById(R.id.lvServerList);
        String listed = ((ServerInfo) list.getAdapter().getItem(1)).ip;
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(listed, Utils.fromJson(shadowOf(senders).getNextStartedActivity().getStringExtra("serverInfo"), ServerInfo.class).ip);
        assertEquals(listed, senders.getSharedPreferences("RemoDroidSharedPrefs", 0).getString("ServerAddress", null));
    }

    @Test
    public void senderListAsksThePasswordAndTellsAWrongOne() throws Exception {
        main.getSharedPreferences("RemoDroidSharedPrefs", 0).edit()
                .putBoolean("password", true).putString("set_password", "secret").commit();
        service = TestSupport.share(main);
        ServerList senders = Robolectric.buildActivity(ServerList.class).setup().get();
        View scanning = senders.findViewById(R.id.rlScanning);
        TestSupport.waitFor(() -> scanning.getVisibility() == View.GONE);
        ((TextView) senders.findViewById(R.id.autoCompleteTextView1)).setText("127.0.0.2:8080");
        // With protection on, connecting first shows a "Set password" dialog, and a wrong entry
        // must end in an error toast.
        senders.findViewById(R.id.bConnect).performClick();
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Set password", shadowOf(password).getTitle().toString());
        ((EditText) shadowOf(password).getView()).setText("wrong");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "Password is not correct".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void streamInfoOpensTheTouchTest() throws Exception {
        service = TestSupport.share(main);
        // The stream info view becomes visible once sharing is up, and clicking it opens the touch
        // test activity.
        View info = main.findViewById(R.id.streamInfo);
        TestSupport.waitFor(() -> info.getVisibility() == View.VISIBLE);
        info.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), started.getComponent().getClassName());

        TestActivity test = Robolectric.buildActivity(TestActivity.class, started).setup().get();
        View touchView = ((ViewGroup) test.findViewById(android.R.id.content)).getChildAt(0);
        // The assertion follows the event directly, so the touch view must paint its centre blue
        // synchronously.
        touchView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, touchView.getWidth() / 2f, touchView.getHeight() / 2f, 0));
        assertEquals(Color.BLUE, centerPixel(touchView));
    }
}
