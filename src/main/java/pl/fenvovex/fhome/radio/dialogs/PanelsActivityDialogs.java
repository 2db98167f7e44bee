/*
 * Builds, shows and tracks the dialogs a panels screen needs while it searches for a server, asks
 * for credentials, configures itself and reports failures. Dialogs that may need closing later are
 * stored in an EnumMap keyed by DialogKey, and close, closeAll, isShowDialog and
 * getSearchingHomerProgressDialog all work from that map; other dialogs are kept in fields or
 * shown once and forgotten. Most dialogs reach the screen through showDialog, which checks that
 * the activity can show a dialog and then posts show() to the UI thread. Instances come from
 * Factory.get, and the constructor prepares the app-configuration progress dialog before any call.
 */
package pl.fenvovex.fhome.radio.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.fenvovex.fhomeradio.common.dialogs.Dialogs;
import com.fenvovex.fhomeradio.common.utils.UserSettings;
import com.google.android.material.textfield.TextInputLayout;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.manager.ConnectionStatus;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.fenvovex.fhome.radio.FHomeApplication;
import pl.fenvovex.fhome.radio.PanelsActivity;
import pl.fenvovex.fhome.radio.R;
import pl.fenvovex.fhome.radio.activities.ConnectionListActivity;
import pl.fenvovex.fhome.radio.adapters.ServerListAdapter;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.managers.PanelManager;
import pl.fenvovex.fhome.radio.grid.utils.ConnectionUtils;
import pl.fenvovex.fhome.radio.listener.PasswordDialogListener;
import pl.fenvovex.fhome.radio.utils.CommonUtils;
import pl.fenvovex.fhome.radio.utils.NavigationUtils;

public class PanelsActivityDialogs {

	private final String TAG = PanelsActivityDialogs.class.getSimpleName();

	/**
	 * Identifier passed to PasswordDialogListener.dialogCanceled when the password dialog's cancel
	 * button is pressed.
	 */
	public static final int DIALOG_PASSWORD = 1;
	/**
	 * Closed before each replacement in showFoundConnectionsList; holds null when showDialog
	 * refused to show the last one.
	 */
	private Dialog connectionListDialog;
	private ProgressDialog appConfiguringProgress;
	private ProgressDialog mSearchingHomerProgressDialog;
	private ProgressDialog mConfigurationProgress;
	/**
	 * Built once per screen (an instance field: a static one would keep the first, since
	 * destroyed, screen in its button handlers); its handlers keep the parent and wifiServiceKey
	 * from the call that built it.
	 */
	private AlertDialog reconnectingFailedDialog;
	private AlertDialog panelColumnsCountAlert;
	private AlertDialog importServerPanelsDialog;
	private AlertDialog serverVersionChangedDialog;

	/**
	 * Entries leave the map only through close(key); closeAll closes dialogs but keeps their
	 * entries.
	 */
	private EnumMap<DialogKey, Dialog> dialogsMap;

	public enum DialogKey {
		SEARCHING_HOMER, CONFIGURATION, APP_CONFIGURATION, IMPORT_SERVER_PANELS, SERVER_VERSION_CHANGED, PASSWORD_DIALOG
	}

	public static class Factory {

		/**
		 * Creates a fresh instance on every call, so each caller holds its own map and dialogs.
		 */
		public static PanelsActivityDialogs get(Context context) {
			return new PanelsActivityDialogs(context);
		}

	}

	/**
	 * The app-configuration dialog is registered under APP_CONFIGURATION straight away, so
	 * closeAll reaches it even if it was never shown.
	 */
	private PanelsActivityDialogs(Context context) {
		appConfiguringProgress = new ProgressDialog(context);
		appConfiguringProgress.setMessage(context.getString(R.string.please_wait));
		appConfiguringProgress.setCancelable(false);
		dialogsMap = new EnumMap<DialogKey, Dialog>(DialogKey.class);
		dialogsMap.put(DialogKey.APP_CONFIGURATION, appConfiguringProgress);
	}

	/**
	 * Sets the connection status to FAILED before the dialog appears, whichever button the user
	 * later picks.
	 */
	public void showReconnectingFailedDialog(final PanelsActivity parent, final String wifiServiceKey) {
		NetworkConnectionManager.instance().setConnectionStatus(ConnectionStatus.FAILED);
		if (reconnectingFailedDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(parent);
			builder.setMessage(R.string.reconnectingFailed);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog stays on this screen only if an SSID is found and the parent
					// switches to that connection; otherwise the connection list opens and this
					// activity finishes.
					String ssid = ConnectionUtils.getNetworkSSID(parent, 100, 100L, wifiServiceKey);
					if ((ssid != null) && (parent.changeConnectionBySSID(ssid))) {
						return;
					}
					Intent intent = new Intent(parent, ConnectionListActivity.class);
					parent.startActivity(intent);
					parent.finish();
				}
			});
			// The retry flag is always set, but a new search starts only when Wi-Fi is connected;
			// without Wi-Fi the button just closes the dialog.
			builder.setNegativeButton(R.string.tryAgain, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					parent.setLANReconnecting(true);
					if (NetworkConnectionManager.instance().isWifiConnected(parent)) {
						parent.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								parent.startSearchingHomer(parent.getString(R.string.reconnectingHomer));
							}
						});
					}
				}
			});
			reconnectingFailedDialog = builder.create();
		}
		showDialog(parent, reconnectingFailedDialog, "reconnectingFailed");
	}

	/**
	 * Builds a new dialog on every call. With showLogin false the login field is hidden; with it
	 * true the password field gets the server hint instead. A wrong-password error goes on the
	 * login field when it is visible, otherwise on the password field, and its wording depends on
	 * whether the panel manager uses a WebSocket.
	 */
	public void showPasswordDialog(final Context context, boolean wrongPass, final PasswordDialogListener dialogListener, boolean showLogin) {
		final View dialogView = LayoutInflater.from(context).inflate(R.layout.passworddialog, null);
		PanelManager panelManager = FHomeApplication.getPanelManager();
		if (!showLogin) {
			dialogView.findViewById(R.id.loginLayout).setVisibility(View.GONE);
		} else {
			((TextInputLayout) dialogView.findViewById(R.id.passwordLayout)).setHint(context.getString(R.string.enterPassToServer));
		}
		if (wrongPass) {
			((TextInputLayout) dialogView.findViewById(showLogin ? R.id.loginLayout : R.id.passwordLayout))
					.setError(context.getString(panelManager.isWebSocket() ? R.string.badPasswordOrLogin : R.string.badPassword));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(dialogView);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogListener.dialogCanceled(DIALOG_PASSWORD);
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				NetworkConnection currentConnection = NetworkConnectionManager.instance().getCurrentConnection();
				// The login is read even when its field is hidden, and is stored only if a current
				// connection exists.
				String login = ((EditText) dialogView.findViewById(R.id.loginText)).getText().toString();
				if (currentConnection != null) {
					currentConnection.setLogin(login);
				}
				String password = ((EditText) dialogView.findViewById(R.id.passwordText)).getText().toString();
				// The configuration progress appears before the listener runs, so the wait is
				// visible while the password is processed.
				showAppConfigDialog(context);
				dialogListener.passwordEntered(password, login);
			}
		});
		// Back and outside taps cannot dismiss it, so it closes only through one of the two
		// buttons, each of which calls the listener.
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		// Any earlier password dialog is closed and removed first, so at most one is tracked under
		// this key.
		if (dialogsMap.containsKey(DialogKey.PASSWORD_DIALOG)) {
			close(DialogKey.PASSWORD_DIALOG);
		}
		dialogsMap.put(DialogKey.PASSWORD_DIALOG, dialog);
		// The cast requires context to be an Activity; any other Context throws ClassCastException
		// here.
		showDialog((Activity) context, dialog, DialogKey.PASSWORD_DIALOG.name());
	}

	/**
	 * Same as the other overload with the last two parameters in swapped order.
	 */
	public void showPasswordDialog(Context context, boolean wrongPass, final boolean showLogin, PasswordDialogListener dialogListener) {
		showPasswordDialog(context, wrongPass, dialogListener, showLogin);
	}

	/**
	 * Builds and registers a new horizontal progress dialog (0 to 100) but does not show it; the
	 * caller does. Cancelling stops the search, and if no connections are saved it finishes the
	 * activity when settings were already entered, or opens settings otherwise.
	 */
	public ProgressDialog getSearchingHomerDialog(final PanelsActivity panelsActivity, CharSequence message) {
		mSearchingHomerProgressDialog = new HomerProgressDialog(panelsActivity, 0, 8);
		mSearchingHomerProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mSearchingHomerProgressDialog.setMax(100);
		mSearchingHomerProgressDialog.setProgress(0);
		mSearchingHomerProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				panelsActivity.cancelSearchServer();
				if (NetworkConnectionManager.instance().getConnections().size() == 0) {
					if (panelsActivity.isSettingEntered()) {
						panelsActivity.finish();
					} else {
						panelsActivity.gotoSettings();
					}
				}
			}
		});
		mSearchingHomerProgressDialog.setCanceledOnTouchOutside(false);
		// Closes and drops the previous searching dialog so the map points only at the new one.
		if (dialogsMap.containsKey(DialogKey.SEARCHING_HOMER)) {
			close(DialogKey.SEARCHING_HOMER);
		}
		dialogsMap.put(DialogKey.SEARCHING_HOMER, mSearchingHomerProgressDialog);
		mSearchingHomerProgressDialog.setMessage(message);
		return mSearchingHomerProgressDialog;
	}

	/**
	 * Reuses the existing dialog and shows it only if it is not already visible, so repeated calls
	 * do not stack copies.
	 */
	public void showAppConfigDialog(Context context) {
		if (appConfiguringProgress == null) {
			appConfiguringProgress = new ProgressDialog(context);
		}
		// close() drops the entry, so it is put back for the next close to reach this dialog.
		dialogsMap.put(DialogKey.APP_CONFIGURATION, appConfiguringProgress);
		if (!appConfiguringProgress.isShowing()) {
			showProgressDialog(context, appConfiguringProgress, "appConfiguringProgress");
		}
	}

	/**
	 * Always dismisses the current configuration dialog and builds a new one titled with msg, so
	 * the last message wins.
	 */
	public void showAppConfigDialog(Context context, String msg) {
		if (appConfiguringProgress != null) {
			appConfiguringProgress.dismiss();
			appConfiguringProgress = null;
		}
		appConfiguringProgress = new ProgressDialog(context);
		appConfiguringProgress.setTitle(msg);
		dialogsMap.put(DialogKey.APP_CONFIGURATION, appConfiguringProgress);
		if (!appConfiguringProgress.isShowing()) {
			showProgressDialog(context, appConfiguringProgress, "appConfiguringProgress");
		}
	}

	/**
	 * Runs on the UI thread. Either branch ends with a fresh non-cancelable dialog registered
	 * under CONFIGURATION; an existing one is dismissed first, so repeated calls replace rather
	 * than stack it.
	 */
	public void showConfigurationProgress(final Activity activity) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mConfigurationProgress == null) {
					mConfigurationProgress = new ProgressDialog(activity);
					mConfigurationProgress.setMessage(activity.getString(R.string.please_wait));
					mConfigurationProgress.setCancelable(false);
					dialogsMap.put(DialogKey.CONFIGURATION, mConfigurationProgress);
				} else {
					mConfigurationProgress.dismiss();
					mConfigurationProgress = null;
					mConfigurationProgress = new ProgressDialog(activity);
					mConfigurationProgress.setMessage(activity.getString(R.string.please_wait));
					mConfigurationProgress.setCancelable(false);
					dialogsMap.put(DialogKey.CONFIGURATION, mConfigurationProgress);
				}
				if (!mConfigurationProgress.isShowing()) {
					showProgressDialog(activity, mConfigurationProgress, "mConfigurationProgress");
				}
			}
		});
	}

	/**
	 * Marks the connection FAILED and builds a new, untracked dialog each time, so closeAll and
	 * close cannot reach it. OK opens the connection list; retry restarts the search with the
	 * searching message.
	 */
	public void showNoHomerFoundDialog(final PanelsActivity parentActivity) {
		NetworkConnectionManager.instance().setConnectionStatus(ConnectionStatus.FAILED);
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setMessage(R.string.homerSearchTimeout);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				NavigationUtils.ConnectionListActivityRequested.requestedActivity(parentActivity);
			}
		});
		builder.setNegativeButton(R.string.tryAgain, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				parentActivity.startSearchingHomer(parentActivity.getString(R.string.searchingHomer));
			}
		});
		builder.setCancelable(false);
		showDialog(parentActivity, builder, "homerNotFound");
	}

	/**
	 * Entries remain after this, so isShowDialog still returns true for them until close(key)
	 * removes them.
	 */
	public void closeAll() {
		Log.d(TAG, "closeAll()");
		for (Map.Entry<DialogKey, Dialog> e : dialogsMap.entrySet()) {
			Dialog dialog = e.getValue();
			if (dialog != null) {
				Log.d(TAG, String.format("closing %s", e.getKey().name()));
				DialogUtils.close(dialog);
			}
		}
	}

	/**
	 * Tapping row which picks connections.get(which). A device that is already saved is handled by
	 * checkIfConnectionExists; otherwise the password is normalised, resources are refreshed with
	 * the stored user id, and the connection becomes current before the password check. Cancelling
	 * opens settings.
	 */
	public void showFoundConnectionsList(final PanelsActivity parentActivity, final List<NetworkConnection> connections) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setTitle(parentActivity.getString(R.string.selectWiHome));
		builder.setAdapter(new ServerListAdapter(parentActivity, connections), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				NetworkConnection connection = connections.get(which);
				if (!checkIfConnectionExists(parentActivity, connection)) {
					// TextUtils.isEmpty is true for both null and "", so a null password becomes
					// "" and an empty one stays "".
					if (TextUtils.isEmpty(connection.getPassword())) {
						connection.setPassword("");
					}
					String userId = UserSettings.getInstance(parentActivity).getString("userId");
					FHomeApplication.getRestResourceManager().updateResources(connection, userId);
					NetworkConnectionManager.instance().setCurrentConnection(connection);
					parentActivity.checkPasswordAndConnect(false, connection);
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				parentActivity.gotoSettings();
			}
		});
		// The old list is closed first; the field becomes null if showDialog refuses, because it
		// then returns null.
		DialogUtils.close(connectionListDialog);
		connectionListDialog = builder.create();
		connectionListDialog = showDialog(parentActivity, connectionListDialog, "connectionListDialog");
	}

	/**
	 * Matches by device UUID. On a match the stored connection is updated from the found one,
	 * reloaded from the manager, connected, and an info dialog is shown whose OK restarts
	 * PanelsActivity in a new cleared task. Returns true so the caller skips first-time setup.
	 */
	private boolean checkIfConnectionExists(final PanelsActivity parentActivity, NetworkConnection firstConnection) {
		final NetworkConnectionManager manager = NetworkConnectionManager.instance();
		if (manager.hasSimilarConnection(firstConnection.getDeviceUUID())) {
			manager.update(firstConnection);
			firstConnection = manager.getConnection(firstConnection.getDeviceUUID());
			manager.connect(firstConnection);
			AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
			builder.setMessage(parentActivity.getString(R.string.connectionUpdated, firstConnection.getName()));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(parentActivity, PanelsActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					parentActivity.startActivity(intent);
				}
			});
			builder.setCancelable(false);
			// Shown directly by the builder, without the canShowDialog check or UI-thread posting
			// that showDialog does.
			builder.show();
			return true;
		}
		return false;
	}

	/**
	 * Returns early while an earlier copy is still visible. The message depends on whether the
	 * editor's panel manager uses a WebSocket; OK opens the editor grid with true, and cancel sets
	 * the back-from-editor flag and opens it without that argument.
	 */
	public void showImportServerPanelsDialog(final PanelsActivity parentActivity) {
		if (importServerPanelsDialog != null && importServerPanelsDialog.isShowing()) {
			Log.w(TAG, "importServerPanelsDialog already visible");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		if (EditorApplication.getPanelManager().isWebSocket()) {
			builder.setMessage(parentActivity.getString(R.string.import_server_configuration_dialog_title));
		} else {
			builder.setMessage(parentActivity.getString(R.string.import_server_panels_dialog_title));
		}
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				pl.fenvovex.fhome.radio.grid.utils.NavigationUtils.EditorPanelGridRequested.requestedActivity(parentActivity, true);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				parentActivity.setIsBackFromEditor(true);
				pl.fenvovex.fhome.radio.grid.utils.NavigationUtils.EditorPanelGridRequested.requestedActivity(parentActivity);
			}
		});
		builder.setCancelable(false);
		importServerPanelsDialog = builder.create();
		dialogsMap.put(DialogKey.IMPORT_SERVER_PANELS, importServerPanelsDialog);
		showDialog(parentActivity, importServerPanelsDialog, "importServerPanelsDialog");
	}

	/**
	 * Returns early while a copy is still visible. OK sets the flag that allows the editor to
	 * open, then dismisses and removes the map entry; because the dialog is cancelable, Back
	 * closes it without setting the flag and leaves the entry in place.
	 */
	public void showServerVersionChangedDialog(final PanelsActivity parentActivity) {
		if (serverVersionChangedDialog != null && serverVersionChangedDialog.isShowing()) {
			Log.w(TAG, "serverVersionChangedDialog already visible");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setMessage(parentActivity.getString(R.string.server_version_changed_dialog_title));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, int which) {
				parentActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						parentActivity.setmCanOpenEditor(true);
						dialog.dismiss();
						close(DialogKey.SERVER_VERSION_CHANGED);
					}
				});
			}
		});
		builder.setCancelable(true);
		serverVersionChangedDialog = builder.create();
		dialogsMap.put(DialogKey.SERVER_VERSION_CHANGED, serverVersionChangedDialog);
		showDialog(parentActivity, serverVersionChangedDialog, "serverVersionChangedDialog");
	}

	/**
	 * Built once, with the activity of the first call, and then reused; a call while it is visible
	 * only logs a warning.
	 */
	public void showEmptyPanelColumnsInfo(final PanelsActivity activity) {
		if (panelColumnsCountAlert == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.empty_panel_columns_info));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			panelColumnsCountAlert = builder.create();
		}
		if (!panelColumnsCountAlert.isShowing()) {
			showDialog(activity, panelColumnsCountAlert, "emptyPanelColumns");
		} else {
			Log.w(TAG, "panelColumnsCountAlert is showing now");
		}
	}

	/**
	 * Returns null when no searching dialog was built or after close(SEARCHING_HOMER) removed it.
	 */
	public ProgressDialog getSearchingHomerProgressDialog() {
		Dialog dialog = dialogsMap.get(DialogKey.SEARCHING_HOMER);
		if (dialog != null && dialog instanceof ProgressDialog) {
			return (ProgressDialog) dialog;
		}
		return null;
	}

	/**
	 * Closes the mapped dialog if present and removes the key either way, so a key with no entry
	 * leaves the map unchanged.
	 */
	public void close(DialogKey key) {
		Dialog dialog = dialogsMap.get(key);
		if (dialog != null) {
			DialogUtils.close(dialog);
		}
		dialogsMap.remove(key);
	}

	/**
	 * Closes the keys in the order they are given.
	 */
	public void close(DialogKey... keys) {
		for (DialogKey key : keys) {
			close(key);
		}
	}

	/**
	 * Returns the dialog once show() has been posted, or null when Dialogs.canShowDialog refuses.
	 * Because show() runs later and its exceptions are swallowed, a non-null result does not prove
	 * the dialog appeared.
	 */
	private Dialog showDialog(final Activity activity, final Dialog dialog, String name) {
		if (Dialogs.canShowDialog(activity)) {
			Log.d(TAG, "show dialog, " + name);
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						dialog.show();
					} catch (Exception e) { // ignored
					}
				}
			});
			return dialog;
		} else {
			Log.w(TAG, String.format("Activity %s is in background or closed. Showing dialog %s aborted", CommonUtils.getActivityName(activity), name));
		}
		return null;
	}

	/**
	 * Creates a new dialog from the builder on each call; context must be an Activity for the
	 * cast.
	 */
	private Dialog showDialog(Context context, AlertDialog.Builder builder, String name) {
		return showDialog((Activity) context, builder.create(), name);
	}

	private Dialog showProgressDialog(Context context, ProgressDialog dialog, String name) {
		return showDialog((Activity) context, dialog, name);
	}

	/**
	 * True means an entry exists, not that the dialog is visible; for example it stays true after
	 * closeAll or after a dialog is dismissed by its own button.
	 */
	public boolean isShowDialog(DialogKey key) {
		return dialogsMap.get(key) != null;
	}

}
