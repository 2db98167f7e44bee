/*
 * Signs in to a cloud account with the typed email and password, lists the account's radio
 * resources with an online flag, and turns a picked one into a stored cloud/proxy
 * NetworkConnection. The download button validates input, and runLoginProcess opens a
 * CloudClientSession. onLoggedIn filters the list, and checkStatus then walks the resources one
 * request at a time. A row tap prepares the connection in createConnectionFromCloudServer and asks
 * for the device password. passwordEntered fetches the system status, saves the connection with
 * its proxy settings, connects and runs loadPanels. The activity finishes with RESULT_OK on a
 * PanelLoadedEvent. The fields email, passwordCloud, connection and mCloudClientSession are
 * changed from cloud callbacks, so UI work is posted with runOnUiThread.
 */
package pl.fenvovex.fhome.radio.activities;

import android.app.AlertDialog;
import com.fenvovex.fhomeradio.common.utils.Constant;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.fenvovex.fhomeradio.common.utils.UserSettings;
import com.google.android.material.snackbar.Snackbar;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.com.fenvovex.fhome.db.customtype.AddressType;
import pl.com.fenvovex.fhome.db.customtype.ServerRemoteAccessMode;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.ProxySettings;
import pl.com.fenvovex.fhome.db.event.NetworkConnectionStatusChangeEvent;
import pl.com.fenvovex.fhome.db.manager.ConnectionStatus;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.db.service.ProxySettingsService;
import pl.com.fenvovex.fhome.db.views.SnackbarWrapper;
import pl.minebex.websocketcloudclient.CloudError;
import pl.minebex.websocketcloudclient.data.Resource;
import pl.minebex.websocketcloudclient.data.SystemStatus;
import pl.minebex.websocketcloudclient.operation.OperationResultListener;
import pl.minebex.websocketcloudclient.session.CloudClientSession;
import pl.minebex.websocketcloudclient.session.CloudClientToResourceSession;
import pl.fenvovex.fhome.radio.FHomeApplication;
import pl.fenvovex.fhome.radio.R;
import pl.fenvovex.fhome.radio.adapters.CloudConnectionsListAdapter;
import pl.fenvovex.fhome.radio.dialogs.PanelsActivityDialogs;
import pl.fenvovex.fhome.radio.grid.BaseActivity;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.dialogs.ConnectionCloudInfoDialog;
import pl.fenvovex.fhome.radio.grid.events.PanelLoadedEvent;
import pl.fenvovex.fhome.radio.grid.managers.AuthenticationManager;
import pl.fenvovex.fhome.radio.grid.managers.PanelManager;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerV3;
import pl.fenvovex.fhome.radio.listener.PasswordDialogListener;
import pl.fenvovex.fhome.radio.utils.Validator;

/**
 * Serves as the click listener for list rows, since the adapter is given this, and as the listener
 * for the password dialog's results.
 */
public class ServerCloudSocketListActivity extends BaseActivity implements View.OnClickListener,
		PasswordDialogListener {

	private final String TAG = ServerCloudSocketListActivity.class.getSimpleName();

	private EditText mEmail, mPassword;
	private LinearLayout mDownloadServerList;

	/**
	 * The cloud account credentials as typed; the watchers keep them in sync, and passwordEntered
	 * copies them into the proxy settings. After a restore from a bundle without these keys they
	 * can be null.
	 */
	private String email = "";
	private String passwordCloud = "";
	/**
	 * Account-level session used for listing and status checks; it is disconnected and nulled
	 * after the last status check, on login failure, when a row is picked and on pause.
	 */
	private CloudClientSession mCloudClientSession;
	private ProgressDialog mConfigurationProgress;
	private PanelsActivityDialogs dialogs;

	private TextWatcher emailWatcher, passwordWatcher;
	/**
	 * Filtered radio resources shown in the list; onClick indexes it by row position, so its order
	 * must match the adapter's.
	 */
	private ArrayList<Resource> currentServers = new ArrayList<>();
	private CloudConnectionsListAdapter listAdapter;
	private ListView listView;

	private AlertDialog popup;
	/**
	 * Every resource returned by login, filtered or not, walked by checkStatus.
	 */
	private List<Resource> mResources;

	private NetworkConnectionManager networkConnectionManager;
	/**
	 * The connection being set up: created or loaded on a row tap, replaced in passwordEntered,
	 * and set to null by deleteConnection.
	 */
	private NetworkConnection connection;

	/**
	 * Final step of passwordEntered, used by both its success path and its failures; both halves
	 * post to the UI thread because they are called from cloud callbacks.
	 */
	private OperationResultListener<SystemStatus> systemStatusOperationResultListener = new OperationResultListener<SystemStatus>() {

		@Override
		public void success(final SystemStatus systemStatus) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Reads the connection back from the manager instead of the field, so it acts
					// on what setCurrentConnection stored; it refreshes UUID and version from the
					// status, persists, connects, then starts loadPanels.
					connection = NetworkConnectionManager.instance().getCurrentConnection();
					connection.setDeviceUUID(systemStatus.getUuid());
					connection.setHomerVersion(systemStatus.getHgVersion());
					NetworkConnectionManager.instance().update(connection);
					NetworkConnectionManager.instance().connect(connection);
					loadPanels();
				}
			});
		}

		@Override
		public void failure(final Throwable error) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.d(TAG, "systemStatus() failure()", error);
					// Rolls back after a failure: closes dialogs, drops cached panels and the
					// current connection, and disconnects websocket panels before telling the user
					// no server was found.
					hideProgressDialog();
					dialogs.closeAll();
					FHomeApplication.getPanelManager().clearCache();
					networkConnectionManager.clearCurrentConnection();
					if (FHomeApplication.getPanelManager().isWebSocket()) {
						FHomeApplication.getPanelManager().disconnectAll();
					}
					showAlertInfoDialog(R.string.error, R.string.configurationErrorNoServerFound);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the stored "systemBar" setting is true the window goes fullscreen, set before the
		// layout is inflated.
		if (UserSettings.getInstance(this).getBoolean("systemBar")) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.server_configuration_new);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(getResources().getString(R.string.configurationRemoteCloudName));
			getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_arrow));
		}
		mEmail = (EditText) findViewById(R.id.cloudConfigurationEmail);
		mPassword = (EditText) findViewById(R.id.cloudConfigurationPass);
		mDownloadServerList = (LinearLayout) findViewById(R.id.cloudConfigurationDownloadServerList);

		dialogs = PanelsActivityDialogs.Factory.get(this);
		networkConnectionManager = NetworkConnectionManager.instance();
		listView = (ListView) findViewById(R.id.serverConfigurationItems);
		// Passing this as the click listener routes row taps to onClick, with the row position as
		// the view tag.
		listAdapter = new CloudConnectionsListAdapter(this, R.layout.server_configuration_item, this);
		listView.setAdapter(listAdapter);
		// Restoring before initView lets initView write the restored credentials into the fields;
		// the watchers are attached after those setText calls, so the calls do not pass through
		// them.
		loadInstanceState(savedInstanceState);
		initView();
	}

	/**
	 * Initialize view.
	 */
	private void initView() {
		mDownloadServerList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Email can be null after a restore; trimming here keeps surrounding spaces out of
				// validation and login, and a null still fails the isEmpty check.
				email = (email != null ? email.trim() : null);
				clearFocus();
				getCloudServerList();
			}
		});
		mEmail.setText(email);
		mPassword.setText(passwordCloud);
		// Each callback copies the whole text; afterTextChanged runs last, so the field ends up
		// holding the final text.
		emailWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				email = s.toString();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
				email = s.toString();
			}

			public void afterTextChanged(Editable s) {
				email = s.toString();
			}
		};
		passwordWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				passwordCloud = s.toString();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
				passwordCloud = s.toString();
			}

			public void afterTextChanged(Editable s) {
				passwordCloud = s.toString();
			}
		};
		mEmail.addTextChangedListener(emailWatcher);
		mPassword.addTextChangedListener(passwordWatcher);
	}

	private void clearFocus() {
		mEmail.clearFocus();
		mPassword.clearFocus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing the dialogs and popup here keeps their windows from outliving the activity.
		dialogs.closeAll();
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
			popup = null;
		}
	}

	@Override
	protected void onPause() {
		// Leaving while the password prompt is open discards the unfinished connection.
		if (dialogs.isShowDialog(PanelsActivityDialogs.DialogKey.PASSWORD_DIALOG)) {
			deleteConnection();
		}
		super.onPause();
		FHomeApplication.getPanelManager().pauseAll(false);
		// Removed here and added again in onResume, so the fields follow edits only while the
		// activity is in front.
		mEmail.removeTextChangedListener(emailWatcher);
		mPassword.removeTextChangedListener(passwordWatcher);
		// Closing the session also ends a running status walk, because the next checkStatus call
		// finds it null and returns.
		if (mCloudClientSession != null && mCloudClientSession.isSessionOpen()) {
			mCloudClientSession.disconnect();
			mCloudClientSession = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Credentials and the filtered list are saved so a recreated activity can restore them in
		// loadInstanceState.
		outState.putSerializable("servers", currentServers);
		outState.putString("email", email);
		outState.putString("password", passwordCloud);
		super.onSaveInstanceState(outState);
	}

	private void loadInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("servers")) {
				currentServers = new ArrayList<Resource>();
				currentServers = (ArrayList<Resource>) savedInstanceState.getSerializable("servers");
			}
			email = savedInstanceState.getString("email");
			passwordCloud = savedInstanceState.getString("password");
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is the row index set by the adapter; a negative index is ignored.
		int position = (int) v.getTag();
		if (position >= 0) {
			createConnectionFromCloudServer(currentServers.get(position));
		}
	}

	/**
	 * Download cloud list from server.
	 */
	private void getCloudServerList() {
		// Checks run in order and only the first failure is shown; an empty email with an empty
		// password shows only noEmailMessage.
		if (TextUtils.isEmpty(email)) {
			showAlertInfoDialog(R.string.error, R.string.noEmailMessage);
		} else if (!checkEmail(email)) {
			showAlertInfoDialog(R.string.error, R.string.emailInvalidMessage);
		} else if (TextUtils.isEmpty(passwordCloud)) {
			showAlertInfoDialog(R.string.error, R.string.noPasswordMessage);
		} else if (!isNetworkConnection()) {
			showAlertInfoDialog(R.string.error, R.string.noInternetConnection);
		} else {
			showProgress(getString(R.string.downloadingServers));
			runLoginProcess();
		}
	}

	private boolean isNetworkConnection() {
		// Tests only for a connected active network on the device, not whether the cloud can be
		// reached.
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnected();
	}


	private void runLoginProcess() {
		// Any earlier session is closed before a new one is made, so repeated taps leave one
		// session open.
		if (mCloudClientSession != null) {
			mCloudClientSession.disconnect();
			mCloudClientSession = null;
		}

		mCloudClientSession = new CloudClientSession(URI.create(Constant.CLOUD_URL), email,
				passwordCloud);
		mCloudClientSession.getResources(new OperationResultListener<List<Resource>>() {

			@Override
			public void success(final List<Resource> resources) {
				// onLoggedIn posts its own UI work, and the status walk is started from the UI
				// thread after it.
				hideProgressDialog();
				onLoggedIn(resources);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onCheckStatus(resources);
					}
				});
			}

			@Override
			public void failure(Throwable cause) {
				Log.d(TAG, "getResource() failure()", cause);
				hideProgressDialog();
				// A CloudError shows its status string as the message; other errors show
				// getMessage, which may be null.
				if (cause instanceof CloudError) {
					String code = ((CloudError) cause).getStatus();
					showAlertInfoDialog(getString(R.string.error), code);
				} else {
					showAlertInfoDialog(getString(R.string.error), cause.getMessage());
				}

				if (mCloudClientSession != null) {
					mCloudClientSession.disconnect();
					mCloudClientSession = null;
				}
			}
		});
	}

	private void onCheckStatus(List<Resource> resources) {
		// Copies all resources, not only the filtered ones; the copy is shallow, so setActiveCloud
		// on an entry also shows on the same object in currentServers. An empty result skips the
		// walk.
		mResources = new ArrayList<Resource>(resources);
		if (mResources.size() > 0) {
			checkStatus(0);
		}
	}

	private void checkStatus(final int position) {
		Log.d(TAG, "onCheckStatus() " + String.valueOf(mResources.get(position)));
		// Reads the session once; when onPause or a row pick has already nulled it, the walk stops
		// here.
		final CloudClientSession session = mCloudClientSession;
		if (session == null) {
			return;
		}
		session.checkResourceStatus(mResources.get(position).getUniqueId(),
				new OperationResultListener<Boolean>() {

					@Override
					public void success(Boolean active) {
						Log.d(TAG, "success()");
						Log.d(TAG, "success(), status: " + active);
						mResources.get(position).setActiveCloud(active);
						listAdapter.setCurrentServers(currentServers);
						// The next check starts only after this one answers, so one request is in
						// flight at a time; with three resources the calls go 0, 1, 2, and at 2
						// the test 2 < 2 fails and the walk ends.
						if (position < mResources.size() - 1) {
							int newPosition = position + 1;
							checkStatus(newPosition);
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// End of the walk: closes the progress dialog, redraws rows
									// with the new flags and closes the session.
									dialogs.closeAll();
									listAdapter.notifyDataSetChanged();
									if (mCloudClientSession != null && mCloudClientSession.isSessionOpen()) {
										mCloudClientSession.disconnect();
										mCloudClientSession = null;
									}
								}
							});

						}
					}

					@Override
					public void failure(Throwable cause) {
						Log.d(TAG, "checkStatus() failure()", cause);
						// A failed check leaves that resource's flag as it was and moves on, so
						// one unreachable resource does not stop the rest.
						if (position < mResources.size() - 1) {
							int newPosition = position + 1;
							checkStatus(newPosition);
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialogs.closeAll();
									listAdapter.notifyDataSetChanged();
									if (mCloudClientSession != null && mCloudClientSession.isSessionOpen()) {
										mCloudClientSession.disconnect();
										mCloudClientSession = null;
									}
								}
							});

						}
					}
				});
	}

	private void onLoggedIn(List<Resource> resources) {
		// The email is saved to the "proxy" preferences on any successful login, even when no
		// radio is found.
		SharedPreferences.Editor editor = getSharedPreferences("proxy", MODE_PRIVATE).edit();
		editor.putString("email", email);
		editor.commit();
		currentServers = new ArrayList<Resource>();
		for (int i = 0; i < resources.size(); i++) {
			Log.d(TAG, "onLoggedIn(), resource type: " + resources.get(i).getResourceType());
			// Keeps resources whose type equals "fhome_radio" ignoring case; "FHOME_RADIO" is kept
			// as well.
			if (resources.get(i).getResourceType().equalsIgnoreCase("fhome_radio")) {
				currentServers.add(resources.get(i));
			}
		}
		// With no match an info dialog is shown, and the adapter still gets the empty list, so old
		// rows are cleared.
		if (currentServers == null || currentServers.size() == 0) {
			showAlertInfoDialog(R.string.configurationRemoteCloudName, R.string.serverListEmpty);
		}
		listAdapter.setCurrentServers(currentServers);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				listAdapter.notifyDataSetChanged();
				hideProgressDialog();
				dialogs.closeAll();
			}
		});
	}

	private void showProgress(String message) {
		dialogs.showAppConfigDialog(this, message);
	}

	public void hideProgressDialog() {
		// Closes only the dialog stored under the APP_CONFIGURATION key, leaving any others open.
		dialogs.close(PanelsActivityDialogs.DialogKey.APP_CONFIGURATION);
	}

	private boolean checkEmail(String email) {
		return Validator.isValidEmail(email);
	}

	/**
	 * Shows an info dialog with an OK button on the UI thread.
	 */
	private void showAlertInfoDialog(final int titleId, final int messageId) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// Kept in popup so onDestroy and showPasswordDialog can dismiss it; any
					// exception while building or showing it is logged, not thrown.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ServerCloudSocketListActivity.this);
					alertDialogBuilder.setTitle(titleId).setMessage(messageId)
							.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					popup = alertDialogBuilder.show();
				} catch (Exception e) {
					Log.e(TAG, "showAlertInfoDialog()", e);
				}
			}
		});
	}

	/**
	 * Variant for text that arrives as strings, such as server errors; the OK button has no
	 * listener and just closes the dialog.
	 */
	private void showAlertInfoDialog(final String title, final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ServerCloudSocketListActivity.this);
					alertDialogBuilder.setTitle(title).setMessage(message)
							.setNegativeButton(R.string.ok, null);
					popup = alertDialogBuilder.show();
				} catch (Exception e) {
					Log.e(TAG, "showAlertInfoDialog() error", e);
				}
			}
		});
	}

	private void createConnectionFromCloudServer(Resource resource) {
		// Picking a server ends browsing, so the listing session is closed.
		if (mCloudClientSession != null && mCloudClientSession.isSessionOpen()) {
			mCloudClientSession.disconnect();
			mCloudClientSession = null;
		}
		// A stored connection with the same unique id is reused, and a notice that it will be
		// updated is shown without a cancel option; otherwise a new connection is made.
		if (networkConnectionManager.hasSimilarConnection(resource.getUniqueId())) {
			connection = networkConnectionManager.getConnection(resource.getUniqueId());
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.connectionUpdated, connection.getName()));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int which) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
						}
					});
				}
			});
			builder.setCancelable(false);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					builder.show();
				}
			});
		} else {
			connection = new NetworkConnection();
		}
		Log.d(TAG, "createConnectionFromCloudServer(), server: " + resource.toString());
		// These values are only set on the object here; the device UUID is what passwordEntered
		// uses to open the resource session.
		connection.setName(resource.getFriendlyName());
		connection.setDeviceUUID(resource.getUniqueId());
		connection.setRemoteAccessMode(ServerRemoteAccessMode.CLOUD);
		connection.setLastAddressType(AddressType.PROXY);
		connection.setProxySupport(true);

		// Panels are paused, caches dropped and the current connection cleared before the prompt,
		// so nothing keeps running against the previous connection.
		FHomeApplication.getPanelManager().pauseAll(true);
		FHomeApplication.getPanelManager().clearCache();
		networkConnectionManager.clearCurrentConnection();
		showPasswordDialog(false);
	}

	@Override
	public void dialogCanceled(int buttonState) {
		// Only a button state of 1 hides the progress dialog and discards the connection; any
		// other value only closes the dialogs.
		if (buttonState == 1) {
			hideProgressDialog();
			deleteConnection();
		}
		dialogs.closeAll();
	}

	private void deleteConnection() {
		// With no connection there is nothing to undo, so a second call does nothing.
		if (connection == null) {
			return;
		}
		FHomeApplication.getPanelManager().clearCache();
		if (FHomeApplication.getPanelManager().isWebSocket()) {
			FHomeApplication.getPanelManager().disconnectAll();
		}
		networkConnectionManager.clearCurrentConnection();
		try {
			// Failure to clear the DAO session is logged, so the connection is still set to null
			// and onBackPressed later leaves the store alone.
			EditorApplication.daoSession().clear();
		} catch (Exception e) {
			Log.e(TAG, "refresh() clear error", e);
		}
		this.connection = null;
	}

	@Override
	public void passwordEntered(final String password, final String login) {
		hideProgressDialog();
		dialogs.closeAll();
		dialogs.close(PanelsActivityDialogs.DialogKey.PASSWORD_DIALOG);
		// An empty password is always rejected, but the login is checked only in websocket mode;
		// either case asks again with the wrong-password flag.
		if (TextUtils.isEmpty(password) || (EditorApplication.getPanelManager().isWebSocket()
				&& TextUtils.isEmpty(login.trim()))) {
			SnackbarWrapper.make(this, R.string.badPasswordOrLogin, Snackbar.LENGTH_SHORT).show();
			showPasswordDialog(true);
		} else {

			// Guarded because EventBus throws when an object registers twice; the registration
			// feeds onStatusChanged and onPanelsLoaded until onStop.
			if (!EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().register(this);
			}
			dialogs.closeAll();

			// Falls back to the manager's current connection, and stops quietly when there is
			// none.
			if (connection == null) {
				connection = NetworkConnectionManager.instance().getCurrentConnection();
			}
			if (connection == null) {
				hideProgressDialog();
				dialogs.closeAll();
				return;
			}

			connection.setPassword(password);
			connection.setLogin(login);

			FHomeApplication.getPanelManager().disconnectAll();
			showProgress(getString(R.string.checkingServerConfig));
			// Per-device session opened with the account email and the picked resource's UUID.
			final CloudClientToResourceSession mResourceClientSession = new CloudClientToResourceSession(URI
					.create(Constant.CLOUD_URL), email, connection.getDeviceUUID());
			mResourceClientSession.systemStatus(new OperationResultListener<SystemStatus>() {

				@Override
				public void success(final SystemStatus systemStatus) {
					try {
						mResourceClientSession.disconnect();
						// Captured before the connection is replaced, so the proxy settings keep
						// the picked resource's UUID while the connection takes the UUID from the
						// status.
						String deviceUUID = connection.getDeviceUUID();
						if (networkConnectionManager.hasSimilarConnection(systemStatus.getUuid())) {
							connection = networkConnectionManager.getConnection(systemStatus.getUuid());
						} else {
							connection = new NetworkConnection();
							connection.setName(systemStatus.getServerName());
							connection.setDeviceUUID(systemStatus.getUuid());
						}
						connection.setRemoteAccessMode(ServerRemoteAccessMode.CLOUD);
						connection.setLastAddressType(AddressType.PROXY);
						connection.setProxySupport(true);
						// Without a proxy settings id, new settings are saved first and then
						// attached; otherwise the attached settings are updated in place.
						if (connection.getProxySettingId() == null) {
							ProxySettings settings = new ProxySettings();
							settings.setProxyLogin(email);
							settings.setProxyPassword(passwordCloud);
							settings.setDeviceUUID(deviceUUID);
							settings.setProxyAlias(systemStatus.getServerName());
							ProxySettingsService.instance().save(settings);
							connection.setProxySettings(settings);
						} else {
							connection.getProxySettings().setProxyLogin(email);
							connection.getProxySettings().setProxyPassword(passwordCloud);
							connection.getProxySettings().setDeviceUUID(deviceUUID);
							connection.getProxySettings().setProxyAlias(systemStatus.getServerName());

						}
						connection.setHomerVersion(systemStatus.getHgVersion());
						connection.setPassword(password);
						connection.setLogin(login);
						FHomeApplication.getPanelManager().pauseAll(true);
						FHomeApplication.getPanelManager().clearCache();
						networkConnectionManager.clearCurrentConnection();

						// Order used: store, make current, create proxy setting, connect, then
						// switch the panel manager to cloud.
						networkConnectionManager.addConnection(connection);
						networkConnectionManager.setCurrentConnection(connection);
						networkConnectionManager.createProxySetting(connection);
						networkConnectionManager.connect(connection);
						((PanelManagerV3) FHomeApplication.getPanelManager()).switchToCloud();
						systemStatusOperationResultListener.success(systemStatus);
					} catch (Exception e) {
						Log.e(TAG, "", e);
						systemStatusOperationResultListener.failure(e);
					}
				}

				@Override
				public void failure(Throwable e) {
					// A failed status request rolls back the same way before the per-device
					// session is closed.
					systemStatusOperationResultListener.failure(e);
					mResourceClientSession.disconnect();
				}
			});
		}
	}

	private void loadPanels() {
		showProgress(getString(R.string.please_wait));
		// On success the password is marked valid and panels start loading, and the activity
		// finishes in onPanelsLoaded; a rejection or an error marks it invalid and asks again.
		AuthenticationManager authenticationManager = new AuthenticationManager();
		authenticationManager.checkAuthentication(connection, new AuthenticationManager.ResultListener() {
			@Override
			public void onSuccess() {
				Log.d(TAG, "authentication check success");
				connection.setValidPassword(true);
				networkConnectionManager.update(connection);
				FHomeApplication.getPanelManager().loadPanels();
			}

			@Override
			public void onFailed() {
				Log.w(TAG, "authentication check fail");
				connection.setValidPassword(false);
				networkConnectionManager.update(connection);
				onAuthorizationFailed();

			}

			@Override
			public void onError(Throwable e) {
				onFailed();
			}
		});
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onStatusChanged(NetworkConnectionStatusChangeEvent event) {
		// Rejected credentials reopen the password prompt; CONNECTION_ERROR shows the cloud error
		// dialog; other statuses are ignored.
		switch (event.getStatus()) {
			case ConnectionStatus.AUTHORIZATION_FAILED:
			case ConnectionStatus.LOGIN_NOT_RECOGNIZED:
				onAuthorizationFailed();
				break;
			case ConnectionStatus.CONNECTION_ERROR:
				// cloud error: show its details once
				if (getSupportFragmentManager().findFragmentByTag(ConnectionCloudInfoDialog.class.getSimpleName())
						== null) {
					ConnectionCloudInfoDialog.getInstance(event.getCloudError()).show(
							getSupportFragmentManager(), ConnectionCloudInfoDialog.class.getSimpleName());
				}
				break;
			default:
				break;
		}
	}

	private void onAuthorizationFailed() {
		PanelManager panelManager = FHomeApplication.getPanelManager();
		// Only a PanelManagerV3 is disconnected before asking again.
		if (panelManager instanceof PanelManagerV3) {
			panelManager.disconnectAll();
		}

		hideProgressDialog();
		dialogs.closeAll();
		// The message matches the check in passwordEntered, where a login is required only in
		// websocket mode.
		SnackbarWrapper.make(this, FHomeApplication.getPanelManager().isWebSocket()
				? R.string.badPasswordOrLogin
				: R.string.badPassword, Snackbar.LENGTH_SHORT).show();
		showPasswordDialog(true);
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onPanelsLoaded(PanelLoadedEvent event) {
		Log.d(TAG, "onPanelsLoaded()");

		Intent intent = new Intent();
		// The result tells the caller that a connection was added.
		intent.putExtra("connectionAdded", true);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mEmail.addTextChangedListener(emailWatcher);
		mPassword.addTextChangedListener(passwordWatcher);
	}

	@Override
	protected void onStop() {
		// Ends the registration made in passwordEntered, so events after the activity stops are
		// not delivered here.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onStop();
	}

	private void showPasswordDialog(final boolean wrongPassword) {
		hideProgressDialog();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The last alert is closed so it does not stay above the password dialog; a failed
				// dismiss is logged.
				if (popup != null) {
					try {
						popup.dismiss();
						popup = null;
					} catch (Exception e) {
						Log.e(TAG, "showPasswordDialog(), hide popup", e);
					}
				}
				// This activity is passed as the listener, so the dialog's result comes back to
				// passwordEntered or dialogCanceled.
				dialogs.showPasswordDialog(ServerCloudSocketListActivity.this,
						wrongPassword, ServerCloudSocketListActivity.this, true);
			}
		});
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow goes through onBackPressed, so it runs the same cleanup as the back
			// key.
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Only a connection added here is removed from the store: it has a database id but no
		// downloaded configuration yet. A picked server that was already stored has one, as
		// hasSimilarConnection requires, and stays.
		if (connection != null) {
			if (connection.getId() != null && !connection.isConfigDownloaded()) {
				NetworkConnectionManager.instance().clearCurrentConnection();
				NetworkConnectionManager.instance().remove(connection.getId());
			}
		}
		super.onBackPressed();
	}
}
