/*
 * Reports connectivity broadcasts to the single listener supplied at construction. It passes the
 * active network's type as an Integer, or null when the type cannot be determined, and leaves any
 * further handling to the listener.
 */
package pl.fenvovex.fhome.radio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectivityReceiver extends BroadcastReceiver
{
	private final String TAG = ConnectivityReceiver.class.getSimpleName();
	/**
	 * Set only through the package-private constructor, so instances come from this package, as
	 * NetworkSchedulerService does in onCreate.
	 */
	private ConnectivityReceiverListener mConnectivityReceiverListener;

	/**
	 * @param connectivityReceiverListener listener
	 */
	ConnectivityReceiver(ConnectivityReceiverListener connectivityReceiverListener)
	{
		mConnectivityReceiverListener = connectivityReceiverListener;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Without a ConnectivityManager the listener still gets a callback, with null, the same
		// value reported when no network is active.
		if (connectivityManager == null)
		{
			mConnectivityReceiverListener.onNetworkConnectionChanged(null);
			return;
		}

		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

		Log.d(TAG, String.format("sending NetworkStateChangedEvent. current interface %s", activeNetwork != null ? activeNetwork.getType() : null));
		mConnectivityReceiverListener.onNetworkConnectionChanged(activeNetwork != null ? activeNetwork.getType() : null);
	}

	public interface ConnectivityReceiverListener
	{
		/**
		 * Triggered when network state changed
		 * @param networkType
		 */
		void onNetworkConnectionChanged(Integer networkType);
	}
}
