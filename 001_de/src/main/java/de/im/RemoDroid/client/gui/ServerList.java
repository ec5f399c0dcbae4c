package de.im.RemoDroid.client.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.im.RemoDroid.Constants;
import de.im.RemoDroid.R;
import de.im.RemoDroid.client.network.ConnectionHandler;
import de.im.RemoDroid.server.network.websocket.models.ServerInfo;
import de.im.RemoDroid.server.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * ServerList Activity searches the local network for senders and lets the user connect to one of them, either from the list or by entering an address
 * manually. The connected ConnectionHandler is handed to the ImageActivity through a static field.
 */
public class ServerList extends AppCompatActivity {

	private SharedPreferences mPrefs;
	SharedPreferences.Editor editor;
	AutoCompleteTextView etIPInput;

	static Context mContext;
	ListView lvServerList;
	ActionBar mActionBar;
	public static ConnectionHandler ch;

	public static String serverAddress = "";

	RelativeLayout rlScanning;

	TextView tvNoSenders;
	/**
	 * some Constants concerning Proposals list
	 */
	public String[] IPs = new String[] { "192.168.178.", "192.168.179.26", "10.0.0.1" };

	/**
	 * List of all available Servers
	 */
	ArrayList<ServerInfo> serversInfo = new ArrayList<ServerInfo>();

	/**
	 * List of all connection handlers are stored
	 */
	ArrayList<ConnectionHandler> serversConnection = new ArrayList<ConnectionHandler>();

	/**
	 * List adapter to display all available servers
	 */
	ServerListAdapter serverAdapter;

	/**
	 * Can send messages to display Toast form background
	 */
	static Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == Constants.SHOW_TOAST) {
				Bundle b = msg.getData();
				if (b != null) {
					String text = b.getString("text");
					Toast.makeText(mContext, "" + text, Toast.LENGTH_LONG).show();
				}
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.connectdialog);
		mContext = this;

		// The two mode values are distinct bit flags, so adding them combines them the same way OR
		// would.
		mPrefs = mContext.getSharedPreferences("RemoDroidSharedPrefs", Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
		editor = mPrefs.edit();
		mActionBar = getSupportActionBar();
		// The Up button is shown only for non-Gunn clients; startImageActivity finishes this
		// activity only for non-Gunn clients.
		mActionBar.setDisplayHomeAsUpEnabled(!Utils.isGunnClient(mContext));
		mActionBar.setHomeButtonEnabled(!Utils.isGunnClient(mContext));
		mActionBar.setTitle(R.string.connect_to_sender);

		rlScanning = findViewById(R.id.rlScanning);

		setupAutocompleteTexts();

		tvNoSenders = findViewById(R.id.tvNoSenders);
		/**
		 * Button: place an IP in the AIC and check if it is reachable
		 */
		Button bConnectManually = findViewById(R.id.bConnect);
		bConnectManually.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = etIPInput.getText().toString().trim();
				int port = Constants.SERVER_PORT;

				if (text.contains(":")) {
					String[] addresses = text.split(":");
					// Anything but one address and a numeric port is refused.
					if (addresses.length == 2) {
						serverAddress = addresses[0];
						try {
							port = Integer.parseInt(addresses[1]);
						} catch (Exception e) {
							e.printStackTrace();
							showToast("Input is not correct");
							return;
						}
					} else {
						showToast("Input is not correct");
						return;
					}
				} else {
					serverAddress = text;
				}

				// This blocks the UI thread for up to 2200 ms while waiting for the ping and the
				// server info.
				ConnectionHandler ch = establishConnect2Server(serverAddress, port);

				if (ch != null) {
					if (ch.getServerInfo().hasPW) {
						showPasswordDialog(ch);
					} else if (connect2ServerManually(ch)) {
						startImageActivity(ch);
					} else {
						displayErrorMsg(ch);
					}
				} else
					displayErrorMsg(ch);
			}
		});

		lvServerList = findViewById(R.id.lvServerList);
		serverAdapter = new ServerListAdapter(this, R.layout.list_row, serversInfo);
		lvServerList.setAdapter(serverAdapter);
		lvServerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The position indexes serversConnection. This works because onPostExecute fills
				// it and the adapter from the same result list, in the same order.
				ConnectionHandler ch = serversConnection.get(position);

				if (ch.getServerInfo().hasPW) {
					showPasswordDialog(ch);
				} else if (connect2ServerManually(ch)) {
					startImageActivity(ch);
				} else {
					displayErrorMsg(ch);
				}
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		// A rescan runs every time the activity becomes visible again, not only on first creation.
		findAvailableServers();
	}

	/**
	 * Moves the given address to the first place of the proposal list. The entries before its old place move back by one; if the address was not in the
	 * list, the last entry is dropped.
	 */
	void permuteProposals(String serverAddress) {
		// If no slot matches, the default of 2 means the last slot is overwritten. For
		// ["a","b","c"], "b" gives [b,a,c] and "d" gives [d,a,b]. Three slots are assumed here and
		// in loadProposals and storeProposals.
		int iReplaceToken = 2;
		for (int i = 0; i < 3; i++) {
			String sCurrent = IPs[i];
			if (sCurrent.equals(serverAddress))
				iReplaceToken = i;
		}
		for (int j = iReplaceToken - 1; j >= 0; j--)
			IPs[j + 1] = IPs[j];
		IPs[0] = serverAddress;

	}

	private void loadProposals() {
		// Missing keys give "", so on first run all three proposals are empty strings.
		for (int i = 0; i < 3; i++)
			IPs[i] = mPrefs.getString("ProposalIP" + i, "");
	}

	private void storeProposals() {
		for (int i = 0; i < 3; i++) {
			editor.putString("ProposalIP" + i, IPs[i]);
			editor.commit();
		}
	}

	/**
	 * Establishes a connection to server by sending Ping signal and then receiving the server info. Started on separate thread, waits at most 2200 ms.
	 * 
	 * @return the ConnectionHandler, or null if the ping or receiveServerInfo failed or the timeout was reached
	 */
	private ConnectionHandler establishConnect2Server(String serverAddress, int portAddress) {

		// ch_out stays null on timeout or exception, so the caller treats the sender as
		// unreachable.
		ConnectionHandler ch_out = null;
		final ConnectionHandler ch = new ConnectionHandler(serverAddress, portAddress);
		// 1.send ping
		AsyncTask<ConnectionHandler, Void, ConnectionHandler> task = new AsyncTask<ConnectionHandler, Void, ConnectionHandler>() {
			protected ConnectionHandler doInBackground(ConnectionHandler... params) {
				ConnectionHandler ch = params[0];
				if (ch.ping(2000)) {// 2. receive info
					if (!ch.receiveServerInfo())
						ch = null;
				} else
					ch = null;
				return ch;
			}
		};

		// The pool lets this task run beside a scan that is still going.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ch);
		try {
			// The 2200 ms wait leaves 200 ms beyond the 2000 ms ping for receiveServerInfo. On
			// timeout the task is not cancelled and keeps running.
			ch_out = task.get(2200, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return ch_out;
	}

	private boolean connect2ServerManually(ConnectionHandler ch) {

		boolean isConnected = false;
		AsyncTask<ConnectionHandler, Void, Boolean> task = new AsyncTask<ConnectionHandler, Void, Boolean>() {
			protected Boolean doInBackground(ConnectionHandler... params) {
				return params[0].connect();
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ch);

		try {
			// A timeout or exception leaves isConnected false. The connect call itself may still
			// be running.
			isConnected = task.get(2200, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return isConnected;
	}

	/**
	 * Creates a task that pings the given server and, if it answers, requests its server info. Used to ping many servers in parallel.
	 * 
	 * @param serverAddress
	 * @param portAddress
	 * 
	 * @return Callable giving the ConnectionHandler if the ping succeeded, otherwise null.
	 */
	private Callable<ConnectionHandler> init2Server(String serverAddress, int portAddress) {
		final ConnectionHandler ch = new ConnectionHandler(serverAddress, portAddress);

		Callable<ConnectionHandler> c = new Callable<ConnectionHandler>() {
			public ConnectionHandler call() throws Exception {
				ConnectionHandler handler;
				if (ch.ping(2000)) {
					// As in establishConnect2Server, a host that answers the ping but gives no server
					// info is not a sender.
					handler = ch.receiveServerInfo() ? ch : null;
				} else
					handler = null;

				return handler;
			}
		};
		return c;
	}

	public void findAvailableServers() {
		new AsyncTask<Void, Void, ArrayList<ConnectionHandler>>() {

			@Override
			protected ArrayList<ConnectionHandler> doInBackground(Void... params) {
				String ip_main = Utils.getIPNoLastPart(mContext);
				String myIP = Utils.getIPAddress(mContext);
				ExecutorService executor = Executors.newCachedThreadPool();
				ArrayList<Future<ConnectionHandler>> futureList = new ArrayList<Future<ConnectionHandler>>();
				for (int i = 1; i <= 255; i++) {
					// ip_main + i must form an address, e.g. "192.168.1." + 7. Up to 255 hosts are
					// probed, skipping this device's own address, each on its own cached-pool
					// thread.
					String currentIP = ip_main + i;

					if (!myIP.equals(currentIP)) {
						futureList.add(executor.submit(init2Server(currentIP, Constants.SERVER_PORT)));
					}
				}

				// shutdown accepts no new tasks but lets the submitted pings run. isTerminated
				// turns true only when all of them have finished.
				executor.shutdown();
				// Wait until all pings are done or the timeout is reached
				long startTime = System.currentTimeMillis();
				boolean timeoutReached = false;
				// The loop polls without sleeping until every ping is done or 5000 ms have passed.
				// After that, shutdownNow interrupts the pings still running.
				while (!executor.isTerminated() && !timeoutReached) {
					if ((System.currentTimeMillis() - startTime) > 5000) {
						timeoutReached = true;
						executor.shutdownNow();
					}
				}

				ArrayList<ConnectionHandler> available_connections = new ArrayList<ConnectionHandler>();
				for (Future<ConnectionHandler> f_ch : futureList) {
					try {
						// Futures not finished by the deadline are cancelled and left out, so a
						// sender slower than about 5 s is never listed.
						if (!f_ch.isDone()) {
							// Cancel phase
							f_ch.cancel(true);
						} else {
							ConnectionHandler ch = f_ch.get();
							if (ch != null && !available_connections.contains(ch))
								available_connections.add(ch);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
				}
				return available_connections;
			}

			@Override
			protected void onPreExecute() {
				// onPreExecute runs on the UI thread, so the list is hidden and cleared before the
				// background scan starts.
				rlScanning.setVisibility(View.VISIBLE);
				lvServerList.setVisibility(View.GONE);
				tvNoSenders.setVisibility(View.GONE);
				mActionBar.setTitle(R.string.searching);
				serverAdapter.clear();
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(ArrayList<ConnectionHandler> result) {
				super.onPostExecute(result);
				lvServerList.setVisibility(View.VISIBLE);
				rlScanning.setVisibility(View.GONE);

				// populate list
				serversConnection = result;
				// The adapter keeps the list it was constructed with. The clear and add calls
				// below change that list, not this new one.
				serversInfo = new ArrayList<ServerInfo>();
				serverAdapter.clear();
				for (ConnectionHandler ch : result) {
					serversInfo.add(ch.getServerInfo());
					serverAdapter.add(ch.getServerInfo());
				}
				// An empty result shows the "no senders" text instead of an empty list.
				if (result.isEmpty()) {
					tvNoSenders.setVisibility(View.VISIBLE);
				} else {
					tvNoSenders.setVisibility(View.GONE);
				}
				mActionBar.setTitle(R.string.connect_to_sender);
			}
		}.execute();
	}

	static void showToast(String text) {
		Message msg = new Message();
		// SHOW_TOAST is the only value the handler acts on. sendMessage may be called from any
		// thread.
		msg.what = Constants.SHOW_TOAST;
		Bundle b = new Bundle();
		b.putString("text", text);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.client_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.action_search:
			result = true;
			findAvailableServers();
			break;
		// These three ids all mean the Home/Up button.
		case android.R.id.home:
		case R.id.home:
		case R.id.homeAsUp:
			result = true;
			this.finish();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * 
	 * @param ch Check different possible errors appearing during communication with server, starting from Ping, finishing with publishing screen content.
	 */
	void displayErrorMsg(ConnectionHandler ch) {
		// The checks follow the connection steps: no handler, then failed ping, then missing info,
		// then the password. A sender without a password that still failed gets no message.
		if (ch == null) {
			showToast("Sender not reachable!!");
		} else if (!ch.successfulPing) {
			showToast("Serder " + ch.getServerIP() + " is not reachable");
		} else if (ch.getServerInfo() == null) {
			showToast("Not a correct sender!!!");
		} else {
			ServerInfo sci = ch.getServerInfo();

			if (sci.hasPW && (ch.password == null || ch.password.isEmpty()))
				showToast("A passord is required");
			else if (sci.hasPW && ch.password != null && !ch.password.isEmpty())
				showToast("Password is not correct");
		}

	}

	void saveIP(ConnectionHandler ch) {

		// The address of the connected server, whether it was typed or tapped in the list.
		editor.putString("ServerAddress", ch.getServerIP());
		editor.commit();

		permuteProposals(ch.getServerIP());
		storeProposals();
	}

	/**
	 * Enable auto completion in the IP input, using the stored proposals, and prefill it with the last used address
	 */
	void setupAutocompleteTexts() {
		loadProposals();
		ArrayAdapter<String> adapterIP = new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line, IPs);
		try {
			etIPInput = findViewById(R.id.autoCompleteTextView1);
			etIPInput.setAdapter(adapterIP); // setting the adapter data into the
												// AutoCompleteTextView
			etIPInput.setThreshold(1);
			// "unknown" marks that no address was ever saved. In that case the field is prefilled
			// with the local network prefix.
			serverAddress = mPrefs.getString("ServerAddress", "unknown");
			if (serverAddress.equals("unknown")) {
				etIPInput.setText("" + Utils.getIPNoLastPart(mContext));
			} else {
				etIPInput.setText(serverAddress);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	void showPasswordDialog(final ConnectionHandler ch) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Set password");

		final EditText etPassword = new EditText(this);
		etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// A password entered earlier is prefilled, so after a rejected password the user can
		// correct it instead of retyping.
		if (ch.password != null && !ch.password.isEmpty())
			etPassword.setText(ch.password);
		alert.setView(etPassword);

		alert.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ch.setPassword(etPassword.getText().toString());
				if (connect2ServerManually(ch))
					startImageActivity(ch);
				else
					displayErrorMsg(ch);
			}
		});

		alert.setNegativeButton(android.R.string.cancel, null);

		AlertDialog dialog = alert.create();
		dialog.show();
	}

	/**
	 * Hand the connection to the ImageActivity, start it and remember the server address
	 * 
	 * @param ch
	 */
	void startImageActivity(ConnectionHandler ch) {
		// The static field must be set before ImageActivity starts, because that is how the
		// connection is handed over.
		ServerList.ch = ch;
		mContext.startActivity(new Intent(mContext, ImageActivity.class).putExtra("serverInfo", Utils.toJson(ch.getServerInfo())));
		saveIP(ch);
		// Gunn clients keep this list on the back stack; all others close it.
		if (!Utils.isGunnClient(this)) {
			finish();
		}
	}

}
