/*
 * Renders each ServerInfo in the server list as a row showing its name, address, a lock icon when
 * a password is required, and a tablet or phone icon. The adapter keeps the list it was built with
 * and reads rows from it by position.
 */
package de.im.RemoDroid.client.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.im.RemoDroid.R;
import de.im.RemoDroid.server.network.websocket.models.ServerInfo;

import java.util.List;

public class ServerListAdapter extends ArrayAdapter<ServerInfo> {

	Context mContext;
	/**
	 * The same list object goes to the superclass, so rows added or cleared through the adapter
	 * are read back here by position.
	 */
	List<ServerInfo> serversList;
	
	public ServerListAdapter(Context context, int resource, List<ServerInfo> objects) {
		super(context, resource, objects);
		this.mContext = context;
		this.serversList = objects;
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, so the recycled view passed in is never reused.
		convertView = ((LayoutInflater)mContext
			      .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				  .inflate(R.layout.list_row, null);
		
		ServerInfo serverInfo = serversList.get(position);

		if(serverInfo==null){
			convertView = null;
		}else{
			ImageView ivType = convertView.findViewById(R.id.ivType);
			ImageView ivSecured = convertView.findViewById(R.id.ivSecured);
			TextView tvName = convertView.findViewById(R.id.tvName);
			TextView tvIP = convertView.findViewById(R.id.tvIP);
			
			// GONE also frees the icon's space, so names of open servers shift left.
			if(serverInfo.hasPW){
				ivSecured.setVisibility(View.VISIBLE);
			}else{
				ivSecured.setVisibility(View.GONE);
			}
			if(serverInfo.isTablet){
				ivType.setImageResource(R.drawable.hardware_dock);
			}else{
				ivType.setImageResource(R.drawable.hardware_phone);
			}
			
			tvName.setText(serverInfo.serverName);
			tvIP.setText(serverInfo.ip);
		}
		return convertView;
	}
	
	

}
