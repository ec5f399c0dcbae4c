/*
 * Builds one list row for each discovered server. Each call inflates the row layout and fills it
 * from the ServerInfo at that position in the list passed to the constructor. It also sets a
 * minimum height of 75 dp converted to pixels. The lock icon is shown only for servers with a
 * password, and the device icon switches between tablet and phone.
 */
package de.im.RemoDroid.client.gui.helping;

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
    List<ServerInfo> serversList;
    Context mContext;

    public ServerListAdapter(Context context, int resource, List<ServerInfo> objects) {
        super(context, resource, objects);
        mContext = context;
        // Same list object that was given to the base adapter; getView reads rows from it by
        // position.
        serversList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call, and convertView is not reused.
        View rowView = inflater.inflate(R.layout.list_row, null);
        ServerInfo server = serversList.get(position);
        if (server != null) {
            ImageView ivType = rowView.findViewById(R.id.ivType);
            ImageView ivSecured = rowView.findViewById(R.id.ivSecured);
            TextView tvName = rowView.findViewById(R.id.tvName);
            TextView tvIP = rowView.findViewById(R.id.tvIP);
            rowView.setMinimumHeight(convertDpToPx(mContext, 75));

            if (server.hasPW) {
                ivSecured.setVisibility(View.VISIBLE);
            } else {
                ivSecured.setVisibility(View.GONE);
            }
            if (server.isTablet) {
                ivType.setImageResource(R.drawable.ic_tablet_android_black_24dp);
            } else {
                ivType.setImageResource(R.drawable.ic_phone_android_black_24dp);
            }
            tvName.setText(server.serverName);
            tvIP.setText(server.ip);
        } else {
            rowView = null;
        }
        return rowView;
    }

    public int convertDpToPx(Context context, int dp) {
        // Scales by the screen density and truncates toward zero: at density 1.5, 75 dp gives
        // 112.5, which is returned as 112 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
}
