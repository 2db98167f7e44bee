package pl.fenvovex.fhome.radio.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;

/**
 * List of found servers for a choice dialog: each row shows the server name and its LAN address.
 */
public class ServerListAdapter extends ArrayAdapter<NetworkConnection> {

    public ServerListAdapter(Context context, List<NetworkConnection> connections) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, connections);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = super.getView(position, convertView, parent);
        NetworkConnection connection = getItem(position);

        TextView name = rowView.findViewById(android.R.id.text1);
        name.setText(connection.getName());

        TextView address = rowView.findViewById(android.R.id.text2);
        address.setText(connection.getLanAddress());

        return rowView;
    }
}
