/*
 * Runtime permission helpers for storage access and for changing system settings, with their
 * progress kept in static flags shared by every caller. A storage check asks only for the missing
 * permissions and marks a request as in flight. The caller then passes the request code from the
 * permission result to isStoragePermissionGranted, which clears that mark and checks again. Below
 * API 23 every check reports access as granted, and the write-settings dialog is shown at most
 * once while the class stays loaded.
 */
package com.fenvovex.fhomeradio.common.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.fenvovex.fhomeradio.common.R;
import com.fenvovex.fhomeradio.common.dialogs.Dialogs;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

	private static final String TAG = "PermissionUtils";

	public static final int PERMISSION_REQUEST_STORAGE = 1;

	/**
	 * True from the moment a storage request is sent until isStoragePermissionGranted or
	 * setPermissionStorageProcessingFinish clears it; while true, checkAndGetStoragePermission
	 * returns false without asking again.
	 */
	private static boolean mPermissionStorageProcessing = false;
	/**
	 * Set when the write-settings dialog is first shown and not cleared in this class, so later
	 * checks return false without showing a dialog.
	 */
	private static boolean mRequestCheckWriteSettingsSent = false;
	private static boolean mPermissionAlreadyRequested = false;

	/**
	 * Returns true when every permission is already held or the device is below API 23. Otherwise
	 * it asks only for the missing ones under permissionRequestId and returns false, so false
	 * means a request is pending rather than refused. Example: READ held and WRITE not held gives
	 * a request for WRITE alone.
	 */
	private static boolean checkAndGetPermissionGranted(final Activity activity, final String[] permissions, final int permissionRequestId) {
		Log.d(TAG, "checkAndGetPermissionGranted()");
		if (Build.VERSION.SDK_INT >= 23) {
			Log.d(TAG, "checkAndGetPermissionGranted(), api value >= M");

			List<String> missingPermissions = new ArrayList<>();
			for (String permissionName : permissions) {
				boolean areNotPermissionsGranted = activity.checkSelfPermission(permissionName) != PackageManager.PERMISSION_GRANTED;
				if (areNotPermissionsGranted) {
					missingPermissions.add(permissionName);
				}
			}

			if (missingPermissions.size() > 0) {
				Log.d(TAG, "checkAndGetPermissionGranted(), show dialog for check grant permission");
				String[] missingPermissionsNames = new String[missingPermissions.size()];
				missingPermissions.toArray(missingPermissionsNames);

				showDialogToGetAccessPermission(activity, missingPermissionsNames, permissionRequestId);
				return false;
			}
		}
		return true;
	}

	private static void showDialogToGetAccessPermission(final Activity activity, final String[] missingPermissionsNames, final int permissionRequestId) {
		activity.requestPermissions(missingPermissionsNames, permissionRequestId);
	}

	public static boolean checkAndGetStoragePermission(final Activity activity) {
		Log.d(TAG, "checkAndGetStoragePermission()");
		// Recorded before the in-flight check, so it becomes true even when this call asks for
		// nothing.
		mPermissionAlreadyRequested = true;
		if(mPermissionStorageProcessing)
			return false;
		final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		final boolean granted = checkAndGetPermissionGranted(activity, permissions, PERMISSION_REQUEST_STORAGE);
		if(!granted){
			mPermissionStorageProcessing = true;
			return false;
		}

		return true;
	}

	/**
	 * The answer to a permission request: for the storage request it ends the processing that
	 * checkAndGetStoragePermission started, and is true when both permissions are now granted.
	 */
	public static boolean isStoragePermissionGranted(final Activity activity, int requestCode) {
		// Results for other request codes return false and leave the in-flight flag untouched.
		if (requestCode != PERMISSION_REQUEST_STORAGE) {
			return false;
		}
		setPermissionStorageProcessingFinish();
		return getStoragePermission(activity);
	}

	public static boolean getStoragePermission(final Activity activity) {
		if (Build.VERSION.SDK_INT >= 23) {
			return activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
					activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}
		return true;
	}

	/**
	 * Returns false while access is missing, whether the dialog is shown now or was shown earlier.
	 * The user's choice is not reported back, so callers must check again later, for example with
	 * canWriteSettings.
	 */
	public static boolean checkAndGetWriteSettingsPermissions(final Activity activity) {
		if (Build.VERSION.SDK_INT >= 23) {
			if (canWriteSettings(activity)) {
				Log.d(TAG, "System.canWrite true");
				return true;
			} else {
				Log.d(TAG, "System.canWrite false");
				if (mRequestCheckWriteSettingsSent) {
					Log.d(TAG, "requestCheckWriteSettingsSent");
					return false;
				}
				// The positive choice opens the system screen where write-settings access is
				// granted for this package.
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + activity.getPackageName()));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(intent);
					}
				};

				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG, "write settings permission not granted");
					}
				};
				mRequestCheckWriteSettingsSent = true;
				Dialogs.show(activity, activity.getString(R.string.need_write_settings_access), positiveListener, cancelListener);
				return false;
			}
		}
		return true;
	}

	public static boolean canWriteSettings(Context context) {
		if (Build.VERSION.SDK_INT >= 23) {
			if (Settings.System.canWrite(context)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

// region GETTERS / SETTERS

	public static void setPermissionStorageProcessingFinish(){
		mPermissionStorageProcessing = false;
	}

	public static boolean isPermissionStorageProcessing() {
		return mPermissionStorageProcessing;
	}

	public static boolean isPermissionAlreadyRequested() {
		return mPermissionAlreadyRequested;
	}
// endregion
}
