/*
 * Runs one root chmod on demand and keeps its process so that close can destroy it.
 */
package de.im.RemoDroid.server.utils;

import android.content.Context;
import android.util.Log;

import com.stericson.RootShell.RootShell;

/**
 * Opens the framebuffer device for reading through root; without root it does nothing.
 */
public class PermissionChanger {
    private Process process;

    public PermissionChanger(Context context) {
    }

    public void initFBPermissions() {
        if (!RootShell.isAccessGiven()) {
            return;
        }
        try {
            // su -c runs chmod as root and waitFor blocks until it ends; any exception is logged
            // and swallowed, so the caller never sees a failure.
            process = Runtime.getRuntime().exec(new String[]{"su", "-c", "chmod 666 /dev/graphics/fb0"});
            process.waitFor();
        } catch (Exception e) {
            Log.e("PermissionChanger", "framebuffer permissions not changed", e);
        }
    }

    public void close() {
        if (process != null) {
            process.destroy();
        }
    }
}
