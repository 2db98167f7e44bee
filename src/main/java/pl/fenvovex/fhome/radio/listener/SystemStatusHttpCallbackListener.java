/*
 * Handles the reply to a system status request made while connecting to a server. On success it
 * copies the reported UUID, project version, hg version and proxy support onto the current network
 * connection and stores it back in the shared NetworkConnectionManager. It then either asks the
 * parent PanelsActivity for a password or goes on with connectStep3 of
 * ServerConnectionInitializer. On a response or request error it hands the current connection to
 * reconnect. Instances are made through Builder, whose get() must be the last call because it
 * fills in the connection manager that the success path uses.
 */
package pl.fenvovex.fhome.radio.listener;

import android.text.TextUtils;
import android.util.Log;

import com.fenvovex.fhomeradio.common.utils.UserSettings;

import java.util.Map;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.rest.model.system.SystemStatus;
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;
import pl.com.fenvovex.fhome.rest.resource.HttpStatus;
import pl.fenvovex.fhome.radio.PanelsActivity;
import pl.fenvovex.fhome.radio.managers.ServerConnectionInitializer;

public class SystemStatusHttpCallbackListener implements HttpCallbackListener<SystemStatus> {
	
	private final String TAG = SystemStatusHttpCallbackListener.class.getSimpleName();

	private PanelsActivity parentActivity;
	/**
	 * Passed to isPasswordRequired together with the askForPassword user setting to decide whether
	 * the password dialog is shown.
	 */
	private boolean ignorePasswordRequest;
	private UserSettings userSettings;
	private NetworkConnectionManager networkConnectionManager;
	
	/**
	 * Fills one listener instance in place, so calling get() twice returns the same object.
	 */
	public static class Builder {
		
		SystemStatusHttpCallbackListener listener = new SystemStatusHttpCallbackListener();
		
		public Builder userSettings(UserSettings userSettings) {
			listener.userSettings = userSettings;
			return this;
		}
		
		public Builder ignorePasswordRequest(boolean ignorePasswordRequest) {
			listener.ignorePasswordRequest = ignorePasswordRequest;
			return this;
		}
		
		public Builder parentActivity(PanelsActivity parentActivity) {
			listener.parentActivity = parentActivity;
			return this;
		}
		
		public SystemStatusHttpCallbackListener get() {
			// Without this call networkConnectionManager stays null, and onResponseSuccess cannot
			// store the connection or ask whether a password is required.
			listener.networkConnectionManager = NetworkConnectionManager.instance();
			return listener;
		}
	}
	
	@Override
	public Class<SystemStatus> getResponseClass() {
		return SystemStatus.class;
	}

	@Override
	public void onResponseSuccess(SystemStatus response, HttpStatus status,
			Map<String, Object> headers) {
		Log.d(TAG, String.format("system status success. response: [%s], status: [%s]", response, status.getMessage()));

		// May be null when no connection is current; then only the password decision below runs.
		NetworkConnection currentConnection = NetworkConnectionManager.instance().getCurrentConnection();

		if (currentConnection != null) {
			currentConnection.setDeviceUUID(response.getUuid());
			try {
				// A null or empty version becomes null; for example "12" gives 12, while "1.2"
				// throws, is logged, and leaves the stored project version as it was.
				currentConnection.setProjectVersion(!TextUtils.isEmpty(response.getProjectVersion()) ? Integer.valueOf(response.getProjectVersion()) : null);
			} catch (NumberFormatException e) {
				Log.e(TAG, "error when parsing version", e);
			}
			Log.d(TAG, "onConnectionConfigured() setHomerVersion="+response.getHgVersion());
			currentConnection.setHomerVersion(response.getHgVersion());
			currentConnection.setProxySupport(response.getProxySupport());
			// Writes the updated object back so the manager holds the new values.
			networkConnectionManager.setCurrentConnection(currentConnection);
		} else {
			Log.w(TAG, "system status success. currentConnection is null");
		}
		
		// Runs even when currentConnection is null; userSettings and parentActivity must have been
		// set through the Builder.
		if (networkConnectionManager.isPasswordRequired(currentConnection, ignorePasswordRequest, userSettings.getBoolean("askForPassword"))) {
			parentActivity.showPasswordDialog(false);
		} else {
			ServerConnectionInitializer.Factory.get().connectStep3(parentActivity, currentConnection, false);
		}
	}

	@Override
	public void onResponseError(String url, Throwable throwable,
			HttpStatus status) {
		Log.e(TAG,
				String.format(
						"system status response error. message: [%s], error: [%s], status: [%s]",
						url, throwable != null ? throwable.getMessage() : null,
						status));

		NetworkConnection currentConnection = NetworkConnectionManager.instance().getCurrentConnection();
		// Both error paths treat a failed status check the same way and try to reconnect the
		// current connection.
		ServerConnectionInitializer.Factory.get().reconnect(parentActivity, currentConnection);
	}

	@Override
	public void onRequestError(String message, Throwable throwable) {
		Log.e(TAG,
				String.format("system status request error. message: [%s], error: [%s]",
							  message, throwable != null ? throwable.getMessage() : null));
		
		NetworkConnection currentConnection = NetworkConnectionManager.instance().getCurrentConnection();
		ServerConnectionInitializer.Factory.get().reconnect(parentActivity, currentConnection);
	}
}
