/*
 * Turns each connectivity broadcast into a sticky NetworkStateChangedEvent on the default
 * EventBus. The event carries the active network's type, or null when no network is active.
 */
package pl.fenvovex.fhome.radio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import pl.com.fenvovex.fhome.rest.event.networkstate.NetworkStateChangedEvent;

public class NetworkStateChangeReceiver extends BroadcastReceiver {

	private final String TAG = NetworkStateChangeReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();

		Log.d(TAG, String.format("sending NetworkStateChangedEvent. current interface %s",
				activeNetwork != null ? activeNetwork.getType() : null));
		// Posting sticky keeps the latest event on the bus, so subscribers that register later
		// still receive the most recent network type.
		EventBus.getDefault().postSticky(new NetworkStateChangedEvent(activeNetwork != null ? activeNetwork.getType() : null));
	}
}
