/*
 * Runs as a JobScheduler job that listens for connectivity changes while the job is active.
 * onStartJob registers the ConnectivityReceiver created in onCreate, and onStopJob unregisters it.
 * Each change the receiver reports comes back through onNetworkConnectionChanged and is
 * republished as a sticky NetworkStateChangedEvent. The isRegistred flag stops onStopJob from
 * unregistering a receiver that was never registered.
 */
package pl.fenvovex.fhome.radio.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import pl.com.fenvovex.fhome.rest.event.networkstate.NetworkStateChangedEvent;

public class NetworkSchedulerService extends JobService implements ConnectivityReceiver.ConnectivityReceiverListener {

	private static final String TAG = NetworkSchedulerService.class.getSimpleName();

	private ConnectivityReceiver mConnectivityReceiver;
	private boolean isRegistred = false;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "Service created");
		mConnectivityReceiver = new ConnectivityReceiver(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		return START_NOT_STICKY;
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		Log.i(TAG, "onStartJob" + mConnectivityReceiver);
		registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		isRegistred = true;
		// Returning true tells JobScheduler the work goes on after this method returns, so the job
		// and the receiver stay alive until onStopJob.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		Log.i(TAG, "onStopJob");
		if (isRegistred){
			try {
				unregisterReceiver(mConnectivityReceiver);
			}catch (Exception e){
				Log.e(TAG, "onStopJob(), unregister receiver", e);
			}
			isRegistred = false;
		}
		// Returning true asks JobScheduler to reschedule the job after it has been stopped.
		return true;
	}


	@Override
	public void onNetworkConnectionChanged(Integer networkType) {
		Log.d(TAG, "onNetworkConnectionChanged(), " + networkType);
		EventBus.getDefault().postSticky(new NetworkStateChangedEvent(networkType));
	}
}
