package de.im.RemoDroid.client.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.im.RemoDroid.Constants;
import de.im.RemoDroid.R;
import de.im.RemoDroid.client.services.ClientNetworkService;
import de.im.RemoDroid.server.network.websocket.models.ImageMessage;
import de.im.RemoDroid.server.network.websocket.models.MultiTouch;
import de.im.RemoDroid.server.network.websocket.models.ServerInfo;
import de.im.RemoDroid.server.utils.Utils;

/**
 * Full-screen viewer for a remote RemoDroid screen. Frames arrive and dialogs are driven through
 * the handler, while touches and buttons are forwarded via ClientNetworkService.
 */
public class ImageActivity extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener {

    public static final int ACTION_INIT = 1;
    public static final int ACTION_HIDE_NAVIGATION = 2;
    public static final int ACTION_CLOSE_WINDOW = 3;
    public static final int ACTION_NEW_IMAGE = 4;
    public static final int ACTION_DISPLAY_CHANGE = 5;
    public static final int ACTION_APPLY_DISPLAY_CHANGE = 6;
    public static final int ACTION_NEW_IMAGE_JPEG = 7;
    public static final int ACTION_CHECK_WIFI_SPEED = 8;
    public static final int MSG_ADD_CLIENT = 101;
    public static final int MSG_SEARCH_FINISHED = 102;
    public static final int MSG_CAN_NOT_CONNECT_TO_CLIENT = 103;
    public static final int MSG_WRONG_PASSWORD = 104;
    public static final int MSG_FULLY_CONNECTED = 105;
    public static final int MSG_CLIENT_CONNECTION_CLOSED = 106;
    public static final int MSG_REFRESH_CLIENT = 107;
    private static final int MENU_BACK = Menu.FIRST;
    private static final int MENU_MENU = Menu.FIRST + 1;
    private static final int MENU_HOME = Menu.FIRST + 3;
    private static final int MENU_CLOSE = Menu.FIRST + 4;
    /**
     * Stores the ServerInfo object that contains several information on the RemoDroid server.
     */
    ServerInfo serverInfo;
    /**
     * The server side keeps track on which orientation the remodroid server is. The internalRotation is used to correctly
     * perform the user input.
     */
    static int internalRotation;
    ImageDrawer imageViewer;
    AlertDialog dialog;
    int width = 0;
    int height = 0;
    boolean pendingFullscreenImage = true;
    ClientNetworkService mService;
    private RelativeLayout iaContent;
    /**
     * True when the ClientNetworkService is bound.
     */
    private boolean mBound = false;
    //Animation in order to fade out the "mouse" cursor.
    Animation fadeOut;
    //The "Mouse" cursor -> it is actually an ImageView.
    ImageView iMousePointer;
    //The Activity itself.
    Activity mActivity;
    private Snackbar snackbar;
    /**
     * True if the user knows about the slow wifi connection (confirmed it)
     */
    private boolean acknowledgedSlowWifi = false;
    /**
     * Contains the password for the remodroid server. Filled when the user enters it for a password-protected server.
     */
    private static String password;
    /**
     * The ServiceConnection that is used to bind the ClientNetworkService (in order to communicate with the RemoDroid server).
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            ClientNetworkService.LocalBinder binder = (ClientNetworkService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            connectToRemoDroidServer(serverInfo);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            mBound = false;
        }
    };

    /**
     * This handler processes incoming messages.
     * It handles every button action, every new image sending, dialogs etc... the whole user interaction.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                // All cases run on the main thread. Any exception is printed and dropped, so one
                // malformed message does not stop later ones. Returning false also lets the
                // Handler's own handleMessage run.
                switch (msg.what) {
                    case ACTION_INIT:
                        if (imageViewer != null) {
                            imageViewer.init(imageViewer.getWidth(), imageViewer.getHeight(), width, height, Utils.isTabletDevice(getBaseContext()));

                        }
                        break;
                    case ACTION_NEW_IMAGE: {
                        ImageMessage imMessage = Utils.fromJson(msg.getData().getString("imageMessage"), ImageMessage.class);
                        Bitmap bm = (Bitmap) msg.obj;
                        if (bm != null) {
                            if ((imageViewer != null)) {
                                imageViewer.setImageBitmap(bm, imMessage);
                            }
                        }
                        // The first frame after onResume triggers one immediate full-screen
                        // request, then the flag is cleared. onResume sets it again, so each
                        // return to the foreground requests a complete image exactly once more.
                        if (pendingFullscreenImage) {
                            requestFullScreen(0);
                            pendingFullscreenImage = false;
                        }
                        break;
                    }
                    case ACTION_NEW_IMAGE_JPEG: {
                        ImageMessage imMessage = Utils.fromJson(msg.getData().getString("imageMessage"), ImageMessage.class);
                        byte[] jpegImage = (byte[]) msg.obj;
                        if (jpegImage != null) {
                            if (imageViewer != null) {
                                //it is the job of the imageViewer to decode the JPEG
                                imageViewer.setImageJpeg(jpegImage, imMessage);
                            }
                        }
                        if (pendingFullscreenImage) {
                            requestFullScreen(0);
                            pendingFullscreenImage = false;
                        }
                        break;
                    }
                    // A failure is acted on only when it concerns this activity's server IP.
                    // Reports about other servers are ignored.
                    case MSG_CAN_NOT_CONNECT_TO_CLIENT: {
                        String remoteAddress = (String) msg.obj;
                        if (serverInfo.ip.equals(remoteAddress)) {
                            stopDialog();
                            showConnectionNotAvailableDialog();
                        }
                        break;
                    }
                    case ACTION_CLOSE_WINDOW:
                        showConnectionClosedDialog();
                        break;
                    case MSG_ADD_CLIENT: {
                        ServerInfo si = (ServerInfo) msg.obj;
                        // The service has added the server. A password prompt appears only when
                        // the server has one and none is stored yet. Because password is static, a
                        // value entered once is reused for later connections and across
                        // recreate().
                        if (si.hasPW && password == null) {
                            stopDialog();
                            showEnterPasswordDialog(si, null);
                        } else {
                            mService.establishCompleteConnection(si, password);
                        }
                        break;
                    }
                    case MSG_WRONG_PASSWORD: {
                        ServerInfo si = (ServerInfo) msg.obj;
                        stopDialog();
                        showEnterPasswordDialog(si, "Wrong password try again");
                        break;
                    }
                    // The orientation and display size are updated before ACTION_INIT is posted.
                    // The init therefore runs afterwards with the new width and height and with
                    // the view's current measured size.
                    case MSG_FULLY_CONNECTED:
                        stopDialog();
                        serverInfo = (ServerInfo) msg.obj;
                        setCorrectOrientation();
                        handler.sendMessage(handler.obtainMessage(ACTION_INIT));
                        break;
                    // The activity is recreated with the new server info placed in its intent, so
                    // the next onCreate reads the changed size and rotation. setIntent must come
                    // before recreate(), otherwise the new instance would get the old JSON.
                    case ACTION_DISPLAY_CHANGE:
                        serverInfo = (ServerInfo) msg.obj;
                        setCorrectOrientation();

                        final Intent intent = new Intent(mActivity, ImageActivity.class);
                        intent.putExtra("serverInfo",Utils.toJson(serverInfo));
                        mActivity.setIntent(intent);
                        mActivity.recreate();
                        break;
                    case ACTION_CHECK_WIFI_SPEED:
                        checkWifiSpeed();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    });
    int mouseWidth = 0;
    int mouseHeight = 0;
    int counter = 10;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        final Intent intent = getIntent();
        if (intent != null) {
            String serverInfoJSON =  intent.getStringExtra("serverInfo");
            if(serverInfoJSON != null) {
                serverInfo = Utils.fromJson(serverInfoJSON, ServerInfo.class);
                // The orientation is derived only from a known server size. With 0x0, rotation 0
                // could not compare width and height meaningfully.
                if (serverInfo.width != 0 && serverInfo.height != 0) {
                    setCorrectOrientation();
                }
            }
        }
        // This must run before setContentView. Android rejects requestWindowFeature once the
        // content has been set.
        setFullScreen();
        setContentView(R.layout.imageviewer);
        initUIElements();
        checkWifiSpeed();

    }

    private void initUIElements() {
        //handles the images were sent, processes the images
        imageViewer = findViewById(R.id.imageViewer);
        iaContent = findViewById(R.id.iaContent);
        //init the image
        imageViewer.init(1, 1, width, height, Utils.isTabletDevice(this));
        //set a touch listener for the image.
        imageViewer.setOnTouchListener(this);
        // The server size is handed over only when the server reported non-zero dimensions.
        if (serverInfo.width != 0 && serverInfo.height != 0) {
            imageViewer.setServerConnectionInfo(serverInfo);
        }
        //find all buttons and assign a click handler
        final ImageButton ibBack = findViewById(R.id.ibBack);
        final ImageButton ibHome = findViewById(R.id.ibHome);
        final ImageButton ibMenu = findViewById(R.id.ibMenu);
        final ImageButton ibClose = findViewById(R.id.ibClose);
        final ImageButton ibListApps = findViewById(R.id.ibListApps);
        final ImageButton ibPower = findViewById(R.id.ibPower);
        final ImageButton ibVolumeDown = findViewById(R.id.ibVolumeDown);
        final ImageButton ibVolumeUp = findViewById(R.id.ibVolumeUp);
        final ImageButton[] buttons = {ibBack, ibHome, ibMenu, ibClose, ibListApps, ibPower, ibVolumeDown, ibVolumeUp};
        //set the click listener
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setOnClickListener(this);
        }
        iMousePointer = findViewById(R.id.iMousePointer);
        iMousePointer.setVisibility(View.GONE);

        //make the cursor fade out in order to simulate the retrieval of the control
        fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        fadeOut.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
                // The cursor becomes visible when the fade starts and is hidden when it ends, so
                // it disappears after each lift.
                if (iMousePointer.getVisibility() == View.GONE)
                    iMousePointer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation anim) {

            }

            @Override
            public void onAnimationEnd(Animation anim) {
                iMousePointer.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to the ClientNetworkService. Once bound, the ServiceConnection
        // connects to the RemoDroid server.
        Intent intent = new Intent(this, ClientNetworkService.class);
        // Binding is asynchronous. The server connection starts only in onServiceConnected.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // The first new frame will request a full image, and an explicit request also follows
            // after 500 ms. The buffer is cleared so stale content is not reused.
            pendingFullscreenImage = true;
            requestFullScreen(500);

            if (imageViewer != null) {
                imageViewer.clearBuffer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a fullscreen image as soon as possible.
     *
     * @param delayMillis
     */
    private void requestFullScreen(int delayMillis) {
        // The posted runnable starts the network request on a background thread. If the service is
        // not bound yet, mService is null and the call throws. The catch only prints the error, so
        // no frame is requested.
        handler.postDelayed(() -> {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        mService.requestFullScreenOnce(serverInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

            }.execute();
        }, delayMillis);
    }

    private void setFullScreen() {
        Window window = getWindow();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.getAttributes().dimAmount = 0;
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        try {
            final View decorView = getWindow().getDecorView();
            // Hide the status bar and the navigation bar. Some devices already hide the status bar no matter what.
            final int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
            // Whenever the status bar reappears (the FULLSCREEN bit is cleared), the bars are
            // hidden again after 3 s.
            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                // re-apply hiding the bars a while after they became visible
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    handler.postDelayed(() -> {
                        decorView.setSystemUiVisibility(uiOptions);
                    }, 3000);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkWifiSpeed() {
        final Integer s = Utils.getWifiSpeed(this);
        // Negative speeds skip the check entirely. Below 12 Mbps an indefinite snackbar is shown,
        // e.g. a speed of 8 gives "Slow network detected (8 Mbps - 12 Mbps required)". Once the
        // user taps OK, acknowledgedSlowWifi stays true and this activity never shows the warning
        // again.
        if (s > -1 && iaContent != null && !acknowledgedSlowWifi) {
            if (s < Constants.MIN_WIFI_SPEED_MBPS) {
                snackbar = Snackbar
                        .make(iaContent, String.format("Slow network detected (%d Mbps - %d Mbps required). Go near by router or use LAN.", s, Constants.MIN_WIFI_SPEED_MBPS), Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK", view -> {
                            snackbar.dismiss();
                            acknowledgedSlowWifi = true;
                        });
                snackbar.show();
            } else if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
        }
        // This reschedules itself every 10 s whatever the outcome. ACTION_CHECK_WIFI_SPEED calls
        // back into this method, so a single call in onCreate keeps the check running until
        // onDestroy removes the message.
        handler.sendEmptyMessageDelayed(ACTION_CHECK_WIFI_SPEED, 10000);
    }

    @Override
    public void onDestroy() {
        System.out.println("onDestroy");
        // mActivity is cleared first. From here on isActivityRunning() returns false, so no new
        // dialogs are shown.
        mActivity = null;
        handler.removeMessages(ACTION_CHECK_WIFI_SPEED);
        // The service is unregistered while mBound and mService are still set. Unbinding
        // afterwards would make closeConnection skip it.
        closeConnection();
        unbindService(mConnection);
        mBound = false;
        imageViewer.recalcBounds = true;
        try {
            super.onDestroy();
            imageViewer = null;
            stopDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeConnection() {
        if (mBound && (mService != null)) {
            // The connection needs to be closed properly.
            mService.unregisterForImageSending(serverInfo);
        }
    }

    private void connectToRemoDroidServer(final ServerInfo si) {
        if (mBound && (mService != null)) {
            startDialog(String.format("Connecting to %s", si.serverName != null && !si.serverName.isEmpty() ? si.serverName : si.ip));
            //start the server <-> client network communication
            mService.setActivityHandler(handler);
            // setActivityHandler is called first so that MSG_ADD_CLIENT reaches this activity. An
            // unknown IP is added first and the handler continues from there. A known IP goes
            // straight to the password check or the full connection, mirroring the MSG_ADD_CLIENT
            // branch.
            if (mService.ipIsNotInConnectionList(si.ip)) {
                //add the server first; the handler continues on MSG_ADD_CLIENT
                mService.addRemodroidServer(si.ip);
            } else {
                if (si.hasPW && password == null) {
                    stopDialog();
                    showEnterPasswordDialog(si, null);
                } else {
                    mService.establishCompleteConnection(si, password);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case MENU_BACK:
                // remote back button
                mService.sendKey(serverInfo, KeyEvent.KEYCODE_BACK);
                break;
            case MENU_MENU:
                // remote menu button
                mService.sendKey(serverInfo, KeyEvent.KEYCODE_MENU);
                break;
            case MENU_HOME:
                // remote home button
                mService.sendKey(serverInfo, KeyEvent.KEYCODE_HOME);
                break;
            case MENU_CLOSE:
                createCloseQuestion();
            default:
                break;
        }
        return false;
    }

    /**
     * Pretty obvious. It overrides the onKeyDown from Activity and looks if the back button is pressed.
     * If the back button is pressed, a close question pops up.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and asks for confirmation instead of leaving the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            createCloseQuestion();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Tells the user that the RemoDroid server is not available and finishes the ImageActivity.
     */
    private void showConnectionNotAvailableDialog() {
        if (isActivityRunning()) {
            new AlertDialog.Builder(mActivity)
                    .setTitle("Server is not available")
                    .setMessage("Connection cannot be established. Make sure that the RemoDroid server is in the same network and running. ")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (imageViewer != null) {
                                imageViewer.connectionClosed();
                            }
                            finish();
                        }

                    }).show();
        }
    }

    private void showConnectionClosedDialog() {
        if (isActivityRunning()) {
            new AlertDialog.Builder(mActivity)
                    .setTitle("Connection closed")
                    .setMessage("Connection has been closed. You will be redirected to the main screen.")
                    .setCancelable(false)
                    .setPositiveButton("OK", (dialog, which) -> {
                        if (imageViewer != null) {
                            imageViewer.connectionClosed();
                        }
                        finish();
                    }).show();
        }
    }

    /**
     * If a password-protected server is found, the user needs to enter his password. This is done in this dialog.
     *
     * @param si
     */
    private void showEnterPasswordDialog(final ServerInfo si, String dialogMessage) {
        if (isActivityRunning()) {
            final EditText input = new EditText(mActivity);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // The stored password, if any, pre-fills the field.
            if (password != null) {
                input.setText(password);
            }
            if (dialogMessage == null) {
                dialogMessage = String.format("%s is password protected. Enter the password.", si.serverName != null && !si.serverName.isEmpty() ? si.serverName : si.ip);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                    .setTitle("Enter password")
                    .setMessage(dialogMessage)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // The entered password is trimmed and kept statically. If it is wrong,
                            // MSG_WRONG_PASSWORD reopens this dialog with it pre-filled.
                            password = input.getText().toString().trim();
                            mService.establishCompleteConnection(si, password);
                            startDialog(String.format("Connecting to %s", si.serverName != null && !si.serverName.isEmpty() ? si.serverName : si.ip));
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Cancelling the prompt ends the session and closes the activity
                            // instead of retrying.
                            if (imageViewer != null) {
                                imageViewer.connectionClosed();
                            }
                            close();
                        }
                    });
            builder.setView(input);

            if (isActivityRunning()) {
                builder.show();
            }
        }
    }

    /**
     * Opens a dialog in order to confirm closing the connection.
     */
    private void createCloseQuestion() {
        if (isActivityRunning()) {
            new AlertDialog.Builder(mActivity)
                    .setTitle("Close Connection")
                    .setMessage("Do you really want to close the connection?")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (imageViewer != null) {
                                imageViewer.connectionClosed();
                            }
                            close();
                        }

                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }

                    }).show();
        }
    }

    @SuppressLint("NewApi")
    private boolean isActivityRunning() {
        // isDestroyed() exists only from API 17, so older versions check isFinishing() alone.
        if (Constants.androidVersion >= 17) {
            return !(mActivity == null || mActivity.isDestroyed() || mActivity.isFinishing());
        } else {
            return !(mActivity == null || mActivity.isFinishing());
        }
    }

    private void close() {
        // The progress dialog stays up while the service unregisters this client before the
        // activity finishes.
        startDialog("Stopping, please wait");
        if (mBound && (mService != null)) {
            mService.unregisterForImageSending(serverInfo);
        }
        finish();
    }

    void startDialog(String s) {
        if(isActivityRunning()) {
            // A new ProgressDialog replaces the field each time. stopDialog only cancels the most
            // recent one.
            dialog = new ProgressDialog(this);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(s);
            if (dialog != null && !dialog.isShowing() && isActivityRunning()) {
                dialog.show();
            }
        }
    }

    void stopDialog() {
        try {
            // Also cancelled while the activity finishes or is destroyed, so its window does not
            // stay behind.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        try {
            // The half-size of the cursor drawable is re-read for the first 10 touches and cached
            // after that. Half the size centres the cursor on the finger: a 48x48 drawable gives a
            // padding of (x-24, y-24).
            if (counter > 0) {
                Drawable d = iMousePointer.getDrawable();
                mouseWidth = d.getIntrinsicWidth() / 2;
                mouseHeight = d.getIntrinsicHeight() / 2;
                counter--;
            }
            //show the mouse pointer and position it at the event.
            if (iMousePointer.getVisibility() == View.GONE) {
                iMousePointer.setVisibility(View.VISIBLE);
            }
            // The cursor is positioned through its top and left padding, not through layout
            // parameters.
            iMousePointer.setPadding(((int) event.getX() - mouseWidth), ((int) event.getY() - mouseHeight), 0, 0);
            //make it fade out just for visual feedback.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP: {
                    iMousePointer.startAnimation(fadeOut);
                    break;
                }
            }
            //pass the event to the client network service
            if (imageViewer != null) {
                // The touch is sent together with the view size and the static internalRotation,
                // so the coordinates are relative to what the user sees on this device.
                MultiTouch touchEvent = new MultiTouch(event, imageViewer.getWidth(), imageViewer.getHeight(), internalRotation);
                mService.sendTouch(serverInfo, touchEvent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibBack:
                // The on-screen buttons send the app's KEY_ codes through sendKey, unlike the
                // options menu, which sends KeyEvent codes.
                mService.sendKey(serverInfo, Constants.KEY_BACK);
                break;
            case R.id.ibHome:
                mService.sendKey(serverInfo, Constants.KEY_HOME);
                break;
            case R.id.ibMenu:
                mService.sendKey(serverInfo, Constants.KEY_MENU);
                break;
            case R.id.ibPower:
                mService.sendKey(serverInfo, Constants.KEY_POWER);
                break;
            case R.id.ibClose:
                createCloseQuestion();
                break;
            case R.id.ibListApps:
                mService.sendKey(serverInfo, Constants.KEY_LIST_APPS);
                break;
            case R.id.ibVolumeDown:
                mService.sendKey(serverInfo, Constants.KEY_VOLUME_DOWN);
                break;
            case R.id.ibVolumeUp:
                mService.sendKey(serverInfo, Constants.KEY_VOLUME_UP);
                break;
            default:
                break;
        }
    }

    /**
     * Two full-screen requests are queued, at 100 ms and 500 ms, after the bounds are marked for
     * recalculation.
     */
    @SuppressLint("NewApi")
    void toggleUtilityControls() {
        imageViewer.refreshDrawableState();
        imageViewer.recalcBounds = true;
        requestFullScreen(100);
        requestFullScreen(500);
    }

    /**
     * Depending on the rotation the server has, the client has to set his orientation to landscape or portrait.
     * It automatically calculates the width and height depending on the orientation.
     */
    private void setCorrectOrientation() {
        setOrientationBasedOnRotation(serverInfo.rotation);

        width = Utils.getDisplayWidth(mActivity);
        height = Utils.getDisplayHeight(mActivity);

        Log.i("Size", String.format("width %d, height %d", width, height));
    }

    /**
     * Rotation 0 follows the server's aspect: 1920x1080 gives landscape and 1080x1920 gives
     * portrait. Rotations 1, 2 and 3 map to landscape, reverse portrait and reverse landscape. Any
     * other value falls back to landscape.
     */
    private void setOrientationBasedOnRotation(int rotation) {
        int orientation;
        switch (rotation) {
            case 0:
                if (serverInfo.width > serverInfo.height) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                break;
            case 1:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case 2:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case 3:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
        }

        setRequestedOrientation(orientation);
    }

    /**
     * internalRotation is static, so a value set here applies to every instance, including one
     * recreated after a display change.
     */
    public static void setRotation(int rot) {
        internalRotation = rot;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (imageViewer != null) {
            // Frames are dropped while the activity is paused. The buffer is cleared so no partial
            // image is kept.
            imageViewer.clearBuffer();
            imageViewer.ignore = true;
        }
    }
}
