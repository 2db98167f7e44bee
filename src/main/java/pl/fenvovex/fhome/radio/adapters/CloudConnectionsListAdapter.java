/*
 * Shows a list of cloud server resources as rows of name, unique id and a status colour. The
 * caller supplies the rows through setCurrentServers, which copies them into an array. getCount
 * and getView read only that array, not the ArrayAdapter's own item list. Each row's clickable
 * area shares one listener and carries its position as a tag.
 */
package pl.fenvovex.fhome.radio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.minebex.websocketcloudclient.data.Resource;
import pl.fenvovex.fhome.radio.R;

public class CloudConnectionsListAdapter extends ArrayAdapter<NetworkConnection> {

    private final Context context;
    private final View.OnClickListener itemClickListener;

    /**
     * Null until setCurrentServers runs, so getCount reports zero rows and getView is never asked
     * for one.
     */
    private Resource[] currentServers;

    public CloudConnectionsListAdapter(Context context, int resourceId, final View.OnClickListener itemClickListener) {
        super(context, resourceId);
        
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        if (currentServers != null) {
            return currentServers.length;
        }
        
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call, so convertView is not reused and no earlier row
        // state carries over.
        View rowView = inflater.inflate(R.layout.server_configuration_item, null);

        Resource server = null;

        View rowViewLayout = null;
        if (position >= 0) {
            server = currentServers[position];

            rowViewLayout = rowView.findViewById(R.id.configurationItemRow2);
            // All rows share the listener passed to the constructor, which can tell rows apart
            // only by the position tag set below.
            rowViewLayout.setOnClickListener(itemClickListener);

            TextView itemName = (TextView) rowView.findViewById(R.id.itemName2);
            itemName.setText(server.getFriendlyName());

            TextView itemValue = (TextView) rowView.findViewById(R.id.itemValue2);
            itemValue.setText(server.getUniqueId());

            ImageView itemIcon = (ImageView) rowView.findViewById(R.id.itemIcon2);

            // isActiveCloud has three states: null hides the icon but keeps its space, true paints
            // it green and false paints it red.
            if (server.isActiveCloud() == null) {
                itemIcon.setVisibility(View.INVISIBLE);
            } else {
                itemIcon.setVisibility(View.VISIBLE);
                if (server.isActiveCloud()) {
                    itemIcon.setBackgroundColor(ContextCompat.getColor(context, R.color.green));
                } else {
                    itemIcon.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
                }
            }
        }

        if (rowViewLayout != null) {
            rowViewLayout.setTag(position);

            rowViewLayout.setVisibility(View.VISIBLE);
        }

        return rowView;
    }

    /**
     * Copies the list element by element into a new array, so later changes to the caller's list
     * do not change the rows. The list must be non-null; for three resources getCount then returns
     * 3.
     */
    public void setCurrentServers(final List<Resource> currentServers) {
        this.currentServers = new Resource[currentServers.size()];

        for (int i = 0; i < currentServers.size(); i++) {
            this.currentServers[i] = currentServers.get(i);
        }
    }
}
