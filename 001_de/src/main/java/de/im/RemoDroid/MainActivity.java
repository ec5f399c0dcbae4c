/*
 * Runs the app's start screen, which has two jobs: turning this device's screen-sharing server
 * service on or off, and listing remote servers found by the bound ClientNetworkService. onStart
 * binds the client service, onServiceConnected stores it and schedules a search through `handler`,
 * and the service reports found, updated and lost servers back to `handler`, which edits
 * `serverAdapter`. The share button goes through switchServiceState and the screen-capture prompt
 * to onActivityResult and startRemoDroidService; start progress then arrives as SERVICE_STATE_*
 * messages on `serverServiceHandler`, which fills a progress dialog and records failures in
 * `serviceStartErrors`. Many fields are static and are set in init and onCreate, and the static
 * showServiceIsRunning reads them, so those two methods must have run before it is called.
 */
package de.im.RemoDroid;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.im.RemoDroid.client.gui.ImageActivity;
import de.im.RemoDroid.client.gui.WebRTCScreen;
import de.im.RemoDroid.client.gui.helping.ServerListAdapter;
import de.im.RemoDroid.client.gui.testing.TestActivity;
import de.im.RemoDroid.client.services.ClientNetworkService;
import de.im.RemoDroid.server.gui.CalibrationActivity;
import de.im.RemoDroid.server.gui.PreferenceAct;
import de.im.RemoDroid.server.gui.ProgressBarAnimation;
import de.im.RemoDroid.server.input.InputHandler;
import de.im.RemoDroid.server.network.NetworkCtrl;
import de.im.RemoDroid.server.network.websocket.models.ServerInfo;
import de.im.RemoDroid.server.utils.ServerService;
import de.im.RemoDroid.server.utils.Utils;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    /**
     * onActivityResult checks for this request code, and only this code can lead to
     * startRemoDroidService.
     */
    public static final int MEDIA_PROJECTION_REQUEST_CODE = 1;
    /**
     * Replaced by showServiceIsRunning with the "ServerPort" preference, which falls back to
     * "8080" when the key is absent.
     */
    public static String PORT = "8080";
    private static final String TAG = "MainActivity";
    /**
     * Static so that the static showServiceIsRunning can change its label, icon and colour; it is
     * assigned in onCreate.
     */
    static Button btShare;
    /**
     * Set to this activity in init. The handler, showToast and the static helpers use it as their
     * Context.
     */
    static Context mContext;
    /**
     * Holds the result Intent from the screen-capture consent. It is written only in
     * onActivityResult, and only when the user grants, just before the server service is started.
     */
    public static Intent mMediaProjectionPermissionResultData;
    public static MediaProjection mediaProjection;
    /**
     * The "Stopping" progress dialog opened by startDialog and closed by stopDialog; each call to
     * startDialog replaces the reference.
     */
    static AlertDialog dialog;
    public static Activity mActivity;
    /**
     * True from onServiceConnected until onServiceDisconnected or onDestroy; findAvailableServers
     * checks it before it uses mService.
     */
    static boolean mBound;
    /**
     * Stored under "ServerAddress" by init only when that preference is still missing.
     */
    public static String serverAddress = "";
    /**
     * The private "RemoDroidSharedPrefs" file, opened in init; it holds audio_enabled, ServerPort,
     * ServerAddress and OwnAddress.
     */
    private static SharedPreferences mPrefs;
    /**
     * Shown while the server service runs and hidden when it is stopped; see showServiceState.
     */
    static View streamInfoLayout;
    NotificationManager mNotificationManager;
    SharedPreferences.Editor editor;
    /**
     * Created in init on the main looper. Messages carry a SERVICE_STATE_* value in what, and arg1
     * == 0 marks a failure.
     */
    public static Handler serverServiceHandler;
    MediaProjectionManager mProjectionManager;
    /**
     * This device's IP as returned by Utils.getIPAddress at init; it is saved under "OwnAddress".
     */
    public String ownAddress;
    private FloatingActionButton floatingActionButtonConnections;
    private FloatingActionButton floatingActionButtonManual;
    private ProgressBar progressBarConnections;
    private Switch audioSwitch;
    private ListView connectionList;
    // ArrayList to collect errors while starting the service
    private static ArrayList<Message> serviceStartErrors = new ArrayList<>();
    // mandatory permissions to request if the audio switch is set to 'ON'
    private static final String[] MANDATORY_PERMISSIONS = {
            "android.permission.MODIFY_AUDIO_SETTINGS",
            "android.permission.RECORD_AUDIO",
            "android.permission.INTERNET"};
    /**
     * Adapter over serversInfo. The handler adds and removes ServerInfo entries through it and
     * then invalidates the list view.
     */
    private ServerListAdapter serverAdapter;
    private View serviceProgressView;
    /**
     * Dialog built by startServiceLoadingDialog. serverServiceHandler updates its rows only while
     * it is showing.
     */
    private AlertDialog serviceProgressDialog;
    /**
     * Static reference to the bound client service. onServiceDisconnected does not clear it, which
     * is why callers also check mBound.
     */
    private static ClientNetworkService mService;
    /**
     * Set by onActivityResult so that the onResume after the capture prompt keeps the list and
     * starts no search; every onResume resets it.
     */
    private boolean comingFromActivityResult = false;
    /**
     * Backing list for serverAdapter, filled only through the adapter.
     */
    private ArrayList<ServerInfo> serversInfo = new ArrayList<>();
    private FirebaseAnalytics mFirebaseAnalytics;


    //Creates Handlers from Services and enables communication with/from MainActivity
    public Handler handler =  new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Runs on the looper of the thread that created this activity. Returning false lets
            // the Handler's own handleMessage run as well.
            switch (msg.what){
                // Show a toast with the given text
                case Constants.SHOW_TOAST: {
                    Bundle data = msg.getData();
                    if (data != null) {
                        String toastText = data.getString("text");
                        showToast(toastText);
                    }
                    break;
                }
                // Open the remote control view
                case 1:{
                    // Logs an analytics view_item event and then opens ImageActivity with
                    // FLAG_ACTIVITY_NEW_TASK. Unlike startImageActivity, it attaches no serverInfo
                    // extra.
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "remote_control");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Remote control a device");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                    Intent intent = new Intent(MainActivity.mContext, ImageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainActivity.mContext.startActivity(intent);
                    break;
                }

                // New server found
                case ImageActivity.MSG_ADD_CLIENT:{
                    // msg.obj must be a ServerInfo or null. A null value is only logged.
                    ServerInfo si = (ServerInfo) msg.obj;
                    if(si != null) {
                        Log.i("Remodroid", "Add to list " + si.ip);
                        // No duplicate check by ip happens here. MSG_REFRESH_CLIENT is the path that
                        // replaces an existing entry.
                        serverAdapter.add(si);
                        // Invalidating makes the ListView rebuild its rows from the adapter's
                        // current items.
                        serverAdapter.notifyDataSetInvalidated();
                    }else{
                        Log.i("Remodroid", "Do not add to list");
                    }


                    break;
                }
                // Updated server info
                case ImageActivity.MSG_REFRESH_CLIENT: {
                    ServerInfo newServerInfo = (ServerInfo) msg.obj;
                    if (newServerInfo != null) {
                        // Get old index and remove it
                        for (int i = 0; i < serverAdapter.getCount(); i++) {
                            ServerInfo si = serverAdapter.getItem(i);
                            if (si != null && si.ip.equals(newServerInfo.ip)) {
                                serverAdapter.remove(si);
                                break;
                            }
                        }

                        //Update
                        serverAdapter.add(newServerInfo);
                        serverAdapter.notifyDataSetInvalidated();
                    }
                    break;
                }
                // Server lost
                case ImageActivity.ACTION_CLOSE_WINDOW: {
                    // Same ip lookup as the refresh case, but nothing is added back, so the list
                    // shrinks by at most one entry.
                    ServerInfo newServerInfo = (ServerInfo) msg.obj;
                    if (newServerInfo != null) {
                        // Get old index and remove it
                        for (int i = 0; i < serverAdapter.getCount(); i++) {
                            ServerInfo si = serverAdapter.getItem(i);
                            if (si != null && si.ip.equals(newServerInfo.ip)) {
                                serverAdapter.remove(si);

                                break;
                            }
                        }

                        //Update
                        serverAdapter.notifyDataSetInvalidated();
                    }
                    break;
                }
                // Search finished
                case ImageActivity.MSG_SEARCH_FINISHED:{
                    // Reverses what findAvailableServers did: both buttons come back and the
                    // spinner is hidden.
                    floatingActionButtonConnections.setVisibility(View.VISIBLE);
                    floatingActionButtonManual.setVisibility(View.VISIBLE);
                    progressBarConnections.setVisibility(View.GONE);
                    break;
                }


                // Search servers
                case Constants.MSG_SEARCH_CONNECTIONS_ASYNC:{
                    // Searches are always started through this message, whether it comes from the
                    // button, onResume or service binding.
                    findAvailableServers();
                    break;
                }
                // Search a server manually
                case Constants.MSG_MANUAL_CONNECTION:{
                    // Reached from the manual floating button. The dialog itself checks that the
                    // activity is still alive.
                    showManualConnectionDialog();
                }
            }
            return false;
        }

    });



    /**
     * Does nothing until the service is bound. A search message sent from onResume before binding is dropped;
     * onServiceConnected schedules its own search.
     */
    public void findAvailableServers(){
        if(mBound && mService != null) {
            // Hides both buttons during the search; they return when MSG_SEARCH_FINISHED arrives.
            floatingActionButtonConnections.setVisibility(View.GONE);
            floatingActionButtonManual.setVisibility(View.GONE);
            progressBarConnections.setVisibility(View.VISIBLE);
            // The handler is registered again before each search so that results and the finish
            // message come back to this activity.
            mService.setActivityHandler(handler);
            mService.startSearch();
        }
    }

    /**
     * Define callback for service binding, passed to bindService()
     * Find Available Servers
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance

            ClientNetworkService.LocalBinder binder = (ClientNetworkService.LocalBinder) service;
            // The binder is expected to be ClientNetworkService's LocalBinder; any other binder
            // type would make the cast throw.
            mService = binder.getService();
            mBound = true;
            // Searching starts 1250 ms after binding, through MSG_SEARCH_CONNECTIONS_ASYNC, rather than right away.
            mService.setActivityHandler(handler);
            handler.sendMessageDelayed(handler.obtainMessage(Constants.MSG_SEARCH_CONNECTIONS_ASYNC),1250);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here. mService keeps its old reference.
            mBound = false;
        }
    };

    /**
     * Starts the ImageActivity for the given server
     */
    private void startImageActivity(ServerInfo serverInfo){
            // Serialises the ServerInfo to JSON under the "serverInfo" extra, the same key that
            // startWebImageActivity uses.
            Intent intent = new Intent(this, ImageActivity.class);
            intent.putExtra("serverInfo", Utils.toJson(serverInfo));
            startActivity(intent);
    }
    private void startWebImageActivity(ServerInfo serverInfo){
        // Used by the connection list's item click; it passes the tapped server as JSON in
        // "serverInfo".
        Intent intent = new Intent(this, WebRTCScreen.class);
        intent.putExtra("serverInfo", Utils.toJson(serverInfo));
        startActivity(intent);
    }



    private void switchServiceState() {
        // Button entry point: the network check stays active.
        switchServiceState(false);
    }
    private void switchServiceState(boolean forceStart){
        if(Utils.isServerServiceRunning(mContext)){
            stopRemoDroidService();
        }else{
            if(!forceStart && Utils.getIPAddress(mContext).startsWith("0.0.0.0")) {
                Log.i("RemoDroid", "No Connection");
                showNoNetworkDialog();
            }else {
                // From Lollipop on, starting requires the MediaProjection consent; the service
                // only starts from onActivityResult, or from the catch block if launching the
                // prompt throws.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        //Check for permissions to use audio if audio is enabled
                        if (mPrefs.getBoolean("audio_enabled", false)) {
                            // Missing permissions are requested one at a time under code 101. The
                            // capture prompt is launched right after this loop without waiting for
                            // the answers.
                            for (String permission : MANDATORY_PERMISSIONS) {
                                if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{permission}, 101);
                                }
                            }
                        }

                        //On L and above request screen capturing permissions
                        startActivityForResult(mProjectionManager.createScreenCaptureIntent(),
                                MEDIA_PROJECTION_REQUEST_CODE);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Could not get media projection interface. Try to start service anyway.
                        startRemoDroidService();
                    }
                } else {
                    //Below Lollipop just start the service
                    startRemoDroidService();
                }
            }
        }
    }

    private void showNoNetworkDialog(){
        // Nothing is shown if the activity is destroyed or finishing, because a dialog cannot
        // attach to the window of a finished activity.
        if (!isActivityRunning() || isFinishing()) {
            return;
        }

        // Not cancelable, so the user must pick one of the two buttons.
        new AlertDialog.Builder(mActivity)
                .setTitle("No network connection")
                .setMessage("RemoDroid requires a network connection (Wifi, Ethernet/LAN or Hotspot) in order to be accessible. Please establish a network connection and try again!")
                .setCancelable(false)
                .setPositiveButton("OK, I will", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton("Start anyway", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Calls the method again with the network check turned off.
                        switchServiceState(true);
                    }
                })
                .show();
    }

    private void showManualConnectionDialog(){
        // Builds the dialog only while mActivity is alive, and logs an analytics event when it is
        // shown.
        if(isActivityRunning()){
            Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "showManualConnectionDialog");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Manual Connection");
                bundle.putString(FirebaseAnalytics.Param.VALUE, "showing");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

            final EditText editText = new EditText(mActivity);
            AlertDialog dialog = new AlertDialog.Builder(mActivity)
                    .setTitle("Search manually")
                    .setMessage("Search for a specific IP in the network. If available the result will be displayed in 'Available connections'")
                    .setView(editText)
                    .setPositiveButton("Connect", (dialog1, which) -> {
                        // Only trimmed length is checked. Example: "10.1" (4 chars) is passed on,
                        // while "1.2" or an empty entry shows a toast; no address format is
                        // checked.
                        final String input = editText.getText().toString().trim();
                        if (!input.isEmpty() && input.length() > 3) {
                            // The service probes the address, and a hit comes back as
                            // MSG_ADD_CLIENT to the handler.
                            mService.addRemodroidServer(input);
                        } else {
                            Toast.makeText(mActivity, "Input is not correct", Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }




    private void performBackgroundTasks(){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
    }

    /**Function do init all important functions
     *
     */
    private void init(){
        // These two statics go first because everything below and the later static helpers use
        // them.
        mContext = this;
        mActivity = this;
        // Mode 0 is Context.MODE_PRIVATE.
        mPrefs = getSharedPreferences("RemoDroidSharedPrefs",0);
        editor = mPrefs.edit();

        // Initialize view references
        streamInfoLayout = findViewById(R.id.streamInfo);


        //Initialize important functions
        ownAddress = Utils.getIPAddress(mContext);

        //Save server address and local ip address in preferences
        if(mPrefs.getString("ServerAddress", "unknown").equals("unknown")){
            editor.putString("ServerAddress", serverAddress);
        }
        editor.putString("OwnAddress", ownAddress);
        editor.commit();

        // Firebase Analytics is set up here and used for the view_item events in the handler, the
        // manual dialog and startRemoDroidService.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //Creates Handlers from Services
        serverServiceHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Zero ids mean there is no progress row to update. Only the three component
                // states below set them.
                int imageIconId = 0;
                int progressBarId = 0;

                switch (msg.what) {
                    // Screen capture state
                    case Constants.SERVICE_STATE_SCREEN:
                        imageIconId = R.id.ivScreen;
                        progressBarId = R.id.pbScreen;
                        break;
                    // Touch input state
                    case Constants.SERVICE_STATE_TOUCH:
                        imageIconId = R.id.ivTouch;
                        progressBarId = R.id.pbTouch;
                        break;
                    // Network state
                    case Constants.SERVICE_STATE_NETWORK:
                        imageIconId = R.id.ivNetwork;
                        progressBarId = R.id.pbNetwork;
                        break;
                    // Service start finished
                    case Constants.SERVICE_STATE_STOPPED:
                        // Used as the "service stopped" signal: it refreshes the main view, which
                        // also closes the stopping dialog through stopDialog.
                        showServiceState();
                        // SERVICE_STATE_STOPPED skips all the progress dialog updates below.
                        return;
                }

                // Failures are recorded even when the dialog is not showing. copyFrom is needed
                // because the looper recycles msg after dispatch, which would clear its fields in
                // the stored list.
                if (msg.arg1 == 0) {
                    // Start service failed. Store message for use when recreating view
                    Message msgCopy = new Message();
                    msgCopy.copyFrom(msg);
                    serviceStartErrors.add(msgCopy);
                }

                // Row updates need both ids and a visible dialog. Messages that arrive after the
                // dialog is closed only count through serviceStartErrors.
                if (imageIconId > 0 && progressBarId > 0 && serviceProgressDialog != null &&
                        serviceProgressDialog.isShowing()) {
                    ImageView imageView = serviceProgressView.findViewById(imageIconId);
                    ProgressBar progressBar = serviceProgressView.findViewById(progressBarId);
                    progressBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);

                    ImageView iv;
                    ProgressBar pb;
                    // Overall status icon and spinner at the top of the dialog, separate from the
                    // per-component rows.
                    iv = serviceProgressDialog.findViewById(R.id.overallStatus);
                    pb = serviceProgressDialog.findViewById(R.id.spin_kit);

                    // A failed component gets a close icon. A screen or network failure also marks
                    // the overall status as failed and shows the close button, while a touch
                    // failure only marks its own row.
                    if (msg.arg1 == 0) {
                        imageView.setImageResource(R.drawable.ic_close_black_24dp);

                        if (msg.what == Constants.SERVICE_STATE_SCREEN ||
                                msg.what == Constants.SERVICE_STATE_NETWORK) {
                            iv.setImageResource(R.drawable.ic_close_black_24dp);
                            iv.setVisibility(View.VISIBLE);
                            pb.setVisibility(View.INVISIBLE);

                            Button btn = serviceProgressView.findViewById(R.id.btClose);
                            btn.setVisibility(View.VISIBLE);
                        }
                    } else if (msg.what == Constants.SERVICE_STATE_NETWORK) {
                        // Successfully started service. Close dialog after short delay
                        Handler closeDialogHandler = new Handler();
                        // Closes the dialog 4500 ms later and refreshes the main view.
                        closeDialogHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Checked again when the timer fires, because the user may
                                    // already have closed the dialog or left the activity.
                                    if (serviceProgressDialog != null && serviceProgressDialog.isShowing() &&
                                            !((Activity) mContext).isFinishing()) {
                                        serviceProgressDialog.cancel();
                                    }
                                } catch (Exception e) {
                                    Log.e("Dialog close", Log.getStackTraceString(e));
                                }

                                // Runs whether or not the cancel succeeded. A successful cancel
                                // also triggers the dismiss listener, which calls showServiceState
                                // too.
                                showServiceState();
                                scrollToBottom();
                            }
                        }, 4500);
                        iv.setVisibility(View.VISIBLE);
                        pb.setVisibility(View.INVISIBLE);

                        Button btn = serviceProgressView.findViewById(R.id.btClose);
                        btn.setVisibility(View.VISIBLE);

                        ProgressBar innerPB = serviceProgressView.findViewById(R.id.pbClosing);
                        innerPB.setVisibility(View.VISIBLE);
                        // Fills the closing bar from 0 to 100 over the same 4500 ms as the delayed
                        // close, so it runs out as the dialog closes.
                        ProgressBarAnimation anim = new ProgressBarAnimation(innerPB, 0, 100);
                        anim.setDuration(4500);
                        innerPB.startAnimation(anim);
                    }
                }
            }
        };

        // Below Lollipop mProjectionManager stays null, and switchServiceState never reaches its
        // use on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mProjectionManager = (MediaProjectionManager)mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }



    }

  private void scrollToBottom(){
      // The target scrollY is the ScrollView's own height, so this scrolls down about one screen.
      // ScrollView clamps scrollTo to its content, so a short page stops at the bottom.
      final ScrollView scrollView = findViewById(R.id.mMainScrollView);
      int scrollY = scrollView.getHeight();

      // Horizontal scroll is pinned to 0 while the vertical animation runs.
      ObjectAnimator mScrollXAnimator = ObjectAnimator.ofInt(scrollView, "scrollX", 0);
      ObjectAnimator mScrollYAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", scrollY);
      AnimatorSet scrollDown = new AnimatorSet();
      scrollDown.setDuration(1000);
      scrollDown.playTogether(mScrollXAnimator,mScrollYAnimator);
      scrollDown.addListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation) {

          }

          @Override
          public void onAnimationEnd(Animator animation) {

          }

          @Override
          public void onAnimationCancel(Animator animation) {

          }

          @Override
          public void onAnimationRepeat(Animator animation) {

          }
      });
      // Both animators run together for 1000 ms.
      scrollDown.start();


  }

    private void startCalibration(){
        final Intent calibration = new Intent(this,CalibrationActivity.class);
        startActivity(calibration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        if (Constants.androidVersion <= 10){
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        }

        //Setting the design theme
        setTheme(R.style.AppTheme);
        // The theme is set before super.onCreate so the views created from R.layout.main inherit
        // it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // init must come before the listeners below, because they use mPrefs, editor and mContext.
        init();

        //---------------------------------------------------
        //Settings Button
        //---------------------------------------------------
        final ImageButton ibSettings = findViewById(R.id.settings);
        ibSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Start activity to do configure settings

                    final Intent settings = new Intent(mContext,PreferenceAct.class);
                    startActivity(settings);

            }
        });

        //---------------------------------------------------
        //Floating Action Button
        //---------------------------------------------------
        floatingActionButtonConnections = findViewById(R.id.floatingActionButtonConnections);
        // Both buttons go through the handler instead of calling the methods directly.
        floatingActionButtonConnections.setOnClickListener((View view) -> handler.sendMessage(handler.obtainMessage(Constants.MSG_SEARCH_CONNECTIONS_ASYNC)));

        // Like the connections button, it goes through the handler; see MSG_MANUAL_CONNECTION.
        floatingActionButtonManual = findViewById(R.id.floatingActionButtonManual);
        floatingActionButtonManual.setOnClickListener((View view) -> handler.sendMessage(handler.obtainMessage(Constants.MSG_MANUAL_CONNECTION)));

        progressBarConnections = findViewById(R.id.progressBarConnections);






        //---------------------------------------------------
        // The share button which starts or stops the RemoDroid server service
        //---------------------------------------------------
        btShare = findViewById(R.id.button_share);
        // Every tap toggles the server service; see switchServiceState.
        btShare.setOnClickListener(v -> switchServiceState());

        // The switch to enable/disable audio
        audioSwitch = findViewById(R.id.audioSwitch);
        // Starts from the stored value. switchServiceState reads the same "audio_enabled" key to
        // decide whether to request audio permissions.
        audioSwitch.setChecked(mPrefs.getBoolean("audio_enabled", false));
        audioSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            //Store the audio setting (on / off) in the preferences
            editor.putBoolean("audio_enabled", isChecked);
            editor.commit();
        });





        connectionList = findViewById(R.id.connections);
        // The adapter is built on serversInfo with R.layout.list_row as the row layout.
        serverAdapter = new ServerListAdapter(this, R.layout.list_row, serversInfo);
        connectionList.setAdapter(serverAdapter);
        // A tap opens WebRTCScreen for the ServerInfo at that position.
        connectionList.setOnItemClickListener((parent, view, position, id) -> {
            startWebImageActivity((ServerInfo) parent.getItemAtPosition(position));
        });

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The flag is set for any request code, so the next onResume skips its list reset and
        // search.
        comingFromActivityResult = true;
        if (requestCode == MEDIA_PROJECTION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The result data is stored before the service starts.
                mMediaProjectionPermissionResultData = data;
                startRemoDroidService();
            } else {
                // On denial the service is not started, and the main view keeps its stopped state.
                Toast.makeText(mContext, "User denied screen sharing permission", Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.e(TAG, "Unknown request code: " + requestCode);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to ClientNetworkService
        Intent intent = new Intent(this, ClientNetworkService.class);
        // BIND_AUTO_CREATE creates ClientNetworkService if needed; the binding is released in
        // onDestroy.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a normal return the server status is redrawn, the list is emptied and a search is
        // scheduled 150 ms later. The search only runs if the service is already bound.
        if (!comingFromActivityResult) {
            showServiceState();
            if(serverAdapter != null){
                serverAdapter.clear();
                serverAdapter.notifyDataSetChanged();
            }

            handler.sendMessageDelayed(handler.obtainMessage(Constants.MSG_SEARCH_CONNECTIONS_ASYNC), 150);
        }

        // Resets after every resume, so only the resume that directly follows onActivityResult is
        // skipped.
        comingFromActivityResult = false;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Message is Parcelable, so the recorded start failures survive activity recreation.
        outState.putParcelableArrayList("serviceStartErrors", serviceStartErrors);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Replaces the static list with the saved copy, which showServiceIsRunning reads when it
        // redraws the problems area.
        serviceStartErrors = savedInstanceState.getParcelableArrayList("serviceStartErrors");
    }

    private void showServiceState(){
        // Does nothing before init has set mContext.
        if(mContext != null) {
            // The running state is taken from Utils.isServerServiceRunning, not from any local
            // flag.
            if (Utils.isServerServiceRunning(mContext)) {
                //Service is running
                streamInfoLayout.setVisibility(View.VISIBLE);
                audioSwitch.setVisibility(View.GONE);

                showServiceIsRunning();

            } else {
                //Service is stopped
                audioSwitch.setVisibility(View.VISIBLE);
                streamInfoLayout.setVisibility(View.INVISIBLE);
                // Restores the "share" label, icon and primary colour that showServiceIsRunning
                // had switched to "stop".
                btShare.setText(mContext.getString(R.string.button_share_label));

                Drawable img = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    img = mContext.getResources().getDrawable(R.drawable.ic_screen_share_black_36dp, mActivity.getTheme());
                }else{
                    img = mContext.getResources().getDrawable(R.drawable.ic_screen_share_black_36dp);
                }
                btShare.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                btShare.setTextColor(ContextCompat.getColor(mActivity,R.color.color_primary));
                streamInfoLayout.setVisibility(View.INVISIBLE);

                // Hides the start-problems area while stopped.
                LinearLayout llContainer = mActivity.findViewById(R.id.problemsContainer);
                llContainer.setVisibility(View.GONE);
            }
            // Runs in both branches and closes any "Stopping" dialog once the state has been
            // redrawn.
            stopDialog();
        }
    }










    void startRemoDroidService(){
        // startService is issued from a pool thread.
        AsyncTask<Void, Void, Void> startTask = new AsyncTask<Void, Void, Void>(){
            long time;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                time = System.currentTimeMillis();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The intent uses the application context to start ServerService.
                Intent svc = new Intent(getApplicationContext(), ServerService.class);
                startService(svc);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }

        };
        // Start the service after a short delay
        new Handler().postDelayed(() -> {
            // The service start waits 750 ms on the creating thread's looper, and the loading
            // dialog below opens right away.
            startTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }, 750);


        // Show a loading dialog for starting the service
        startServiceLoadingDialog();
        
        // Analytics event for enabling remote control, logged right after the dialog is shown.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "start_streaming_Service");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Allow remote control");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);


    }

    private void startServiceLoadingDialog() {
        // Clearing here happens before the delayed service start, so only failures from this
        // attempt are shown.
        serviceStartErrors.clear(); // Remove old errors
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();

        builder.setTitle("Streaming and Remote Control");
        // Inflated with a null root; the handlers look up the rows in this view by id.
        serviceProgressView = inflater.inflate(R.layout.start_service_loadingbar, null);
        builder.setView(serviceProgressView);

        Button btn = serviceProgressView.findViewById(R.id.btClose);
        // Cancels only while the dialog is showing and the activity is not finishing.
        btn.setOnClickListener(v -> {
            if (serviceProgressDialog != null && serviceProgressDialog.isShowing() &&
                    !((Activity) mContext).isFinishing()) {
                serviceProgressDialog.cancel();
            }
        });
        // Stays hidden until a screen or network failure, or a network success, reveals it.
        btn.setVisibility(View.GONE);
        serviceProgressDialog = builder.create();
        if (!isFinishing() && serviceProgressDialog != null) {
            serviceProgressDialog.show();
        }

        // Set after show. Every dismissal, by the button, the timer or the user, redraws the main
        // view.
        serviceProgressDialog.setOnDismissListener(dialog -> showServiceState());
    }

    void stopRemoDroidService(){
        // onPreExecute runs on the UI thread and shows the "Stopping" dialog. That dialog is
        // closed later, when SERVICE_STATE_STOPPED reaches serverServiceHandler and its
        // showServiceState call reaches stopDialog.
        final AsyncTask<Void, Void, Void> stopTask = new AsyncTask<Void, Void, Void>(){
            long time;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                time = System.currentTimeMillis();
                Log.i("MainActivity", "Stopping stopRemoDroidService");
                startDialog("Stopping RemoDroid");
            }

            @Override
            protected Void doInBackground(Void... params) {
                Intent svc = new Intent(getApplicationContext(), ServerService.class);
                stopService(svc);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        };

        stopTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void startDialog(String message){
        try{
           // Skipped when the activity is gone, so dialog stays at its previous value.
           if (isFinishing() || !isActivityRunning()) {
               return;
            }
            // ProgressDialog is a subclass of AlertDialog, so it fits the static field.
            dialog = new ProgressDialog(this);
            dialog.setCancelable(false);
            dialog.setMessage(message);
            dialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    void stopDialog(){
        try{
            // Cancels only a visible dialog while the activity is alive; exceptions are caught and
            // printed.
            if(dialog != null && dialog.isShowing() && isActivityRunning()) {
                dialog.cancel();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Static, and it reads mPrefs, mContext, mActivity, btShare and streamInfoLayout, so init and
     * onCreate must have run first.
     */
    public static void showServiceIsRunning(){

        PORT = mPrefs.getString("ServerPort", "8080"); //Default port

        String serverAddressName = Utils.getIPAddress(mContext);
        TextView textView = mActivity.findViewById(R.id.userIPAddress);
        textView.setText(serverAddressName);

        String clickableText = mContext.getString(R.string.infoTextURL);
        String url = "http://" + serverAddressName + ":8000";
        clickableText = String.format(clickableText, url);
        TextView urlLink = mActivity.findViewById(R.id.serverURL);
        urlLink.setText(clickableText);

        //Update share button text
        btShare.setText(mActivity.getString(R.string.button_share_stop_label));
        //Update share button image
        Drawable img = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            img = mActivity.getResources().getDrawable(R.drawable.ic_stop_screen_share_red_36dp, mActivity.getTheme());
        }else{
            img = mActivity.getResources().getDrawable(R.drawable.ic_stop_screen_share_red_36dp);
        }
        btShare.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        btShare.setTextColor(ContextCompat.getColor(mActivity,R.color.color_red));
        streamInfoLayout.setVisibility(View.VISIBLE);

        // The listener is set again on every call; a tap opens TestActivity.
        streamInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTestActivity(mActivity);
            }
        });

        //Show error messages
        LinearLayout llContainer = mActivity.findViewById(R.id.problemsContainer);
        // Shows the problems area only when the current or restored start attempt recorded
        // failures.
        if (!serviceStartErrors.isEmpty()) {
            llContainer.setVisibility(View.VISIBLE);
            // Each stored failure reveals its component's row. Touch and network texts are read
            // from the static errorMsg fields of InputHandler and NetworkCtrl at display time,
            // while screen failures use fixed text; repeats of the same component overwrite the
            // same row.
            for (Message msg : serviceStartErrors) {
                int containerId = 0;
                int tvId = 0;
                String errorMsg = "";
                switch (msg.what) {
                    case Constants.SERVICE_STATE_SCREEN:
                        containerId = R.id.problemScreenContainer;
                        tvId = R.id.tvProblemScreenMsg;
                        errorMsg = "Could not start screen sharing";
                        break;

                    case Constants.SERVICE_STATE_TOUCH:
                        containerId = R.id.problemTouchContainer;
                        tvId = R.id.tvProblemTouchMsg;
                        errorMsg = InputHandler.errorMsg;
                        break;

                    case Constants.SERVICE_STATE_NETWORK:
                        containerId = R.id.problemNetworkContainer;
                        tvId = R.id.tvProblemNetworkMsg;
                        errorMsg = NetworkCtrl.errorMsg;
                        break;
                }
                // A what value outside the three component states leaves both ids at 0 and is
                // skipped.
                if (containerId != 0 && tvId != 0) {
                    RelativeLayout container = mActivity.findViewById(containerId);
                    container.setVisibility(View.VISIBLE);
                    TextView textViewProblem = mActivity.findViewById(tvId);
                    textViewProblem.setText(errorMsg);
                }
            }
        } else {
            // Without recorded failures the whole problems area stays hidden.
            llContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Super is called, but its result is not used; only the settings item is handled here.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent settings = new Intent(this, PreferenceAct.class);
                startActivity(settings);
                return true;
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onStart and clears the flag for any late
        // findAvailableServers call.
        unbindService(mConnection);
        mBound = false;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back still goes through the default handling in super, but the event is always reported
        // as consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            super.onKeyDown(keyCode, event);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    static void showToast(String text){
        // Concatenating with "" makes a null text show as "null" instead of failing.
        Toast.makeText(mContext, ""+text,Toast.LENGTH_LONG).show();
    }



    private static void startTestActivity(Activity activity){
        activity.startActivity(new Intent(activity, TestActivity.class));
    }

    /**
     * mActivity is the static instance set in init, which may not be this object if the activity
     * was recreated.
     */
    private boolean isActivityRunning() {
        // isDestroyed() requires API 17
        if (Constants.androidVersion >= 17) {
            // isDestroyed needs API 17, so older versions only check isFinishing.
            if (mActivity == null || mActivity.isDestroyed() ||
                    mActivity.isFinishing()) {
                return false;
            }
        } else {
            if (mActivity == null || mActivity.isFinishing()) {
                return false;
            }
        }
        return true;
    }
}
