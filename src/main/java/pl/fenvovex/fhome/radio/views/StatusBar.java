/*
 * Colors an activity's connection-status strip to show the connection state. Failures, disconnects
 * and rejected logins give red, connecting gives orange, and a connected state gives blue for a
 * proxy address and green otherwise. The latest status is kept in a field and repainting is posted
 * to the UI thread, so setConnectionStatus can be called from a background thread.
 */
package pl.fenvovex.fhome.radio.views;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import pl.com.fenvovex.fhome.db.customtype.AddressType;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.manager.ConnectionStatus;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.fenvovex.fhome.radio.FHomeApplication;
import pl.fenvovex.fhome.radio.R;

public class StatusBar {

	private final String TAG = getClass().getSimpleName();

	private static final String CONNECTED_DEFAULT_HEX = "#60ff00";
	private static final String CONNECTED_CLOUD_HEX = "#4286f4";

	private View mContainer;

	/**
	 * Starts at 0; a value that matches no case in the switch leaves the color unchanged.
	 */
	private int mLastConnectionStatus = 0;

	public StatusBar(Activity activity) {
		mContainer = activity.findViewById(R.id.connectionStatus);
	}

	public void setConnectionStatus(Activity activity, int connectionStatus) {
		// The status is stored before the repaint is posted, so the runnable reads the newest
		// value even if several calls arrive before it runs.
		mLastConnectionStatus = connectionStatus;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setDisplayedStatus();
			}
		});
	}

	public void setDisplayedStatus(Activity activity, AddressType addressType) {

		String color = AddressType.PROXY.equals(addressType) ? CONNECTED_CLOUD_HEX : CONNECTED_DEFAULT_HEX;
		// Only a CONNECTED status is recolored: blue for PROXY, green for any other or null
		// address type.
		if (mLastConnectionStatus == ConnectionStatus.CONNECTED && mContainer != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mContainer.setBackgroundColor(Color.parseColor(color));
				}
			});
		}

	}

	private void setDisplayedStatus() {
		Log.d(TAG, "setDisplayedStatus(), container is null: " + (mContainer == null));
		if (mContainer == null)
			return;

		switch (mLastConnectionStatus) {
			case ConnectionStatus.FAILED:
			case ConnectionStatus.DISCONNECTED:
				mContainer.setBackgroundColor(ContextCompat.getColor(FHomeApplication.context(), R.color.red));
				break;
			case ConnectionStatus.AUTHORIZATION_FAILED:
			case ConnectionStatus.LOGIN_NOT_RECOGNIZED:
				mContainer.setBackgroundColor(ContextCompat.getColor(FHomeApplication.context(), R.color.red));
				break;
			case ConnectionStatus.CONNECTING:
				mContainer.setBackgroundColor(ContextCompat.getColor(FHomeApplication.context(), R.color.orange));
				break;
			case ConnectionStatus.CONNECTED:
				// The color follows the current connection's last address type; with no current
				// connection it falls back to the default green.
				NetworkConnection networkConnection = NetworkConnectionManager.instance().getCurrentConnection();
				String color = networkConnection != null && AddressType.PROXY.equals(networkConnection.getLastAddressType()) ?
						CONNECTED_CLOUD_HEX : CONNECTED_DEFAULT_HEX;
				mContainer.setBackgroundColor(Color.parseColor(color));
				break;
		}

	}

}
