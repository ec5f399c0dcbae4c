/*
 * Finds RemoDroid servers on the local network with Android network service discovery and reports
 * their addresses to a Handler. initializeDiscoveryListener starts browsing for the service type.
 * Each found service whose name starts with the expected prefix is resolved with a new resolve
 * listener, and each resolved host address is posted to the handler as a new-client message. close
 * stops browsing unless a callback has already marked discovery as stopped, so close does nothing
 * before initializeDiscoveryListener has run.
 */
package de.im.RemoDroid.client.network;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import de.im.RemoDroid.client.services.ClientNetworkService;

import java.net.InetAddress;
import java.util.ArrayList;

public class ClientNetworkDiscovery {
    public static final String SERVICE_TYPE = "_http._tcp.";
    public static final String mServiceName = "Remodroid";

    /**
     * Holds the most recently resolved service; it is overwritten on each resolve.
     */
    private NsdServiceInfo mService;
    private NsdManager mNsdManager;
    private Context mContext;
    private Handler serviceMsgHandler;

    private NsdManager.DiscoveryListener mDiscoveryListener;
    /**
     * Every resolve listener created is appended here, including those made for retries.
     */
    private ArrayList<NsdManager.ResolveListener> mResolveListenerList = new ArrayList<>();

    private String TAG = "ClientNetworkDiscovery";
    /**
     * Set by the stop and failure callbacks, so that close does not stop discovery a second time.
     */
    private boolean networkDiscoveryStopped = false;

    public ClientNetworkDiscovery(Context context, Handler serviceMsgHandler) {
        this.mContext = context;
        this.serviceMsgHandler = serviceMsgHandler;
    }

    private NsdManager.ResolveListener getResolveListener() {
        // Creates a new listener for each resolve; the retry below also builds a fresh one through
        // this method rather than reusing this one.
        final NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "Resolve failed" + errorCode);
                // Only one resolve runs at a time: this one is tried again once the other had time
                // to finish.
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                    // The retry runs on the handler's thread after 500 ms. Any other error code is
                    // only logged, and the service is dropped.
                    serviceMsgHandler.postDelayed(() -> mNsdManager.resolveService(serviceInfo, getResolveListener()), 500);
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                try {
                    Log.i(TAG, "Resolve Succeeded. " + serviceInfo);

                    mService = serviceInfo;
                    InetAddress host = mService.getHost();

                    // Any exception while reading the host or posting it is printed, and this
                    // server is skipped.
                    addServer(host);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mResolveListenerList.add(resolveListener);
        return resolveListener;
    }

    // Reports a discovered server address to the handler
    private void addServer(InetAddress address) {
        // With no handler, the address is dropped without error.
        if (serviceMsgHandler != null) {
            // Obtaining the message from the handler sets that handler as its target, so
            // sendToTarget delivers it there; obj carries the textual IP address.
            Message msg = Message.obtain(serviceMsgHandler);
            msg.what = ClientNetworkService.MSG_NETWORK_DISCOVERY_NEW_CLIENT;
            msg.obj = address.getHostAddress();
            msg.sendToTarget();
        }
    }

    public void initializeDiscoveryListener() {
        // This is the only place that sets the manager and the discovery listener, so it must run
        // before close has any effect.
        mNsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
        mDiscoveryListener = new NsdManager.DiscoveryListener() {

            String TAG = "ServerListActivity";

            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d(TAG, "Service discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                try {
                    Log.d(TAG, "Service discovery success" + service);
                    // The type must match exactly, including the trailing dot; any other type is
                    // logged and skipped.
                    if (!service.getServiceType().equals(SERVICE_TYPE)) {
                        Log.d(TAG, "Unknown Service Type: " + service.getServiceType());
                    } else if (service.getServiceName().startsWith(mServiceName)) {
                        NsdManager.ResolveListener listener = getResolveListener();
                        mNsdManager.resolveService(service, listener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                Log.e(TAG, "service lost" + service);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(TAG, "Discovery stopped: " + serviceType);
                networkDiscoveryStopped = true;
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                try {
                    // If the stop call throws, the flag below stays false, so a later close will
                    // try to stop discovery again.
                    if (mNsdManager != null && mDiscoveryListener != null) {
                        mNsdManager.stopServiceDiscovery(mDiscoveryListener);
                    }
                    networkDiscoveryStopped = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                try {
                    if (mNsdManager != null && mDiscoveryListener != null) {
                        mNsdManager.stopServiceDiscovery(mDiscoveryListener);
                    }
                    networkDiscoveryStopped = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Browsing runs asynchronously, and results arrive in the listener callbacks above.
        mNsdManager.discoverServices(
                SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    public void close() {
        try {
            // Any exception from stopping is printed and swallowed, so calling close more than
            // once does not throw.
            if (mNsdManager != null && mDiscoveryListener != null && !networkDiscoveryStopped) {
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
