/*
 * Relaunches the server after boot only when the stored "reboot" flag is true: from API 21 it
 * opens the screen capture permission activity, below that it starts the server service directly.
 */
package de.im.RemoDroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import de.im.RemoDroid.server.gui.RequestMediaProjectionActivity;
import de.im.RemoDroid.server.utils.ServerService;

public class BootReceiver extends BroadcastReceiver {
	
	public BootReceiver() {
		
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.i("Remodroid", "Entered RemoDroid");
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            final SharedPreferences preferences=context.getSharedPreferences("RemoDroidSharedPrefs", Context.MODE_MULTI_PROCESS);
            if (preferences!=null && preferences.getBoolean("reboot", false)) {
            	// Screen capture through MediaProjection exists from API 21 and needs the user's
            	// consent, which an activity must ask for.
            	if (Build.VERSION.SDK_INT >= 21) {
            		Log.i("Remodroid", "start remodroid service");
            		final Intent startIntent=new Intent(context.getApplicationContext(), RequestMediaProjectionActivity.class);
            		// A receiver's context is not an activity, so starting an activity from it
            		// requires a new task.
            		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                	startIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                	context.startActivity(startIntent);
				} else {
					context.startService(new Intent(context, ServerService.class));
				}
            }
        }
    }
}
