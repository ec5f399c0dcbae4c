package de.im.RemoDroid.server.network.websocket.models;

import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

import de.im.RemoDroid.Constants;
import de.im.RemoDroid.server.utils.Utils;

/**
 * What a server tells about itself. It says whether a password is needed, never the password.
 * Two infos of the same server (same ip) are equal.
 */
public class ServerInfo extends DefaultMessage {
    public String ip;
    public String serverName;
    public boolean hasPW;
    public boolean isTablet;
    public int width;
    public int height;
    public int rotation;

    public ServerInfo() {
        super(Constants.WS_MSG_SERVER_INFO);
    }

    public ServerInfo(Context context, String password) {
        this();
        ip = Utils.getIPAddress(context);
        serverName = Build.MODEL;
        hasPW = password != null;
        isTablet = Utils.isTabletDevice(context);
        width = Utils.getDisplayWidth(context);
        height = Utils.getDisplayHeight(context);
        rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerInfo && ip != null && ip.equals(((ServerInfo) o).ip);
    }

    @Override
    public int hashCode() {
        return ip == null ? 0 : ip.hashCode();
    }
}
