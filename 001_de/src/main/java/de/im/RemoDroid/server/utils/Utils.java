/*
 * Static helpers shared by the server: JSON through one Gson instance, the Wi-Fi address and link
 * speed, display size and density conversion, and root checks. No state is kept apart from the
 * Gson instance.
 */
package de.im.RemoDroid.server.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.stericson.RootShell.RootShell;

import de.im.RemoDroid.Constants;
import de.im.RemoDroid.server.network.LocalClient;

import java.io.File;

public class Utils {
    /**
     * One Gson for all calls; Gson instances are thread-safe, so concurrent senders can share it.
     */
    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        // Returns null for null or empty input and throws JsonSyntaxException on malformed JSON.
        return gson.fromJson(json, type);
    }

    public static boolean isServerServiceRunning(Context context) {
        return ServerService.isRunning();
    }

    /**
     * The Wi-Fi address of this device, "0.0.0.0" when there is none.
     */
    public static String getIPAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        // The int holds the first octet in its lowest byte, so each byte is shifted down and
        // masked: 0x0701A8C0 gives 192.168.1.7. The mask also drops the sign bits that >> carries
        // in.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    /**
     * The address without its last number, "192.168.1." for "192.168.1.7".
     */
    public static String getIPNoLastPart(Context context) {
        String ip = getIPAddress(context);
        // Every result of getIPAddress contains three dots, so lastIndexOf never returns -1 here.
        return ip.substring(0, ip.lastIndexOf('.') + 1);
    }

    public static boolean isTabletDevice(Context context) {
        // Both the large and the xlarge size classes count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static int getDisplayWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    /**
     * The Wi-Fi link speed in Mbps, negative when unknown.
     */
    public static Integer getWifiSpeed(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        return info == null ? -1 : info.getLinkSpeed();
    }

    public static int convertDpToPx(Context context, int dp) {
        // Truncates toward zero: 10 dp at density 2.625 is 26.25, returned as 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isRootedSilently(Context context) {
        // Only checks whether an su file exists in these directories; nothing is executed.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/data/local/xbin/", "/data/local/bin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGunnClient(Context context) {
        return Constants.REMODROID_VERSION != Constants.VERSION_DEFAULT;
    }

    /**
     * The root-only screencap connection, or null without root access.
     */
    public static LocalClient startNativeAppIfNeeded(Context context) {
        // Returns a new LocalClient on each call when root access is given.
        return RootShell.isAccessGiven() ? new LocalClient() : null;
    }
}
