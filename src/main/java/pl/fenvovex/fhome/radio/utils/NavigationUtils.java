/*
 * Collects static helpers that open the app's screens and system pickers. The restart helpers
 * pause the panel manager, clear its cache and relaunch PanelsActivity as the root of a new task.
 * Each nested class builds one Intent. Those that expect a reply carry a distinct REQUEST_CODE (1,
 * 2, 3, 4 or 6), which the calling activity matches in onActivityResult.
 */
package pl.fenvovex.fhome.radio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import pl.fenvovex.fhome.radio.FHomeApplication;
import pl.fenvovex.fhome.radio.PanelsActivity;
import pl.fenvovex.fhome.radio.activities.ConnectionListActivity;
import pl.fenvovex.fhome.radio.activities.EditServerActivity;
import pl.fenvovex.fhome.radio.activities.ImageCropActivity;
import pl.fenvovex.fhome.radio.activities.UserSettingsActivity;
import pl.fenvovex.fhome.radio.service.ImageFromCameraService;

public class NavigationUtils {

	public static void restartApp(Activity activity) {
		try {
			Intent intent = prepareRestart(activity);
			// Passing 0 for both animations removes the transition, so the relaunch shows no
			// animation.
			activity.overridePendingTransition(0, 0);
			activity.startActivity(intent);
		} catch (Exception e) { }
	}

	public static void restartApplication(Context context) {
		try {
			context.startActivity(prepareRestart(context));

		} catch (Exception e) { }
	}

	/**
	 * Panel work is paused and its cache dropped before the intent is built, so the new
	 * PanelsActivity starts from fresh state. NEW_TASK with CLEAR_TASK finishes the activities of
	 * the existing task and lets a non-Activity context start the intent.
	 */
	private static Intent prepareRestart(Context context) {
		FHomeApplication.getPanelManager().pause();
		FHomeApplication.getPanelManager().clearCache();
		Intent intent = new Intent(context, PanelsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}

	public static class RequestImageCropActivity
	{
		public static final int REQUEST_CODE = 1;

		public static void startActivity(Activity activity, Uri uri)
		{
			Intent intent = new Intent(activity, ImageCropActivity.class);
			if (uri != null)
			{
				// With a null uri no extra is added, and the crop screen opens without an image.
				intent.putExtra("ImageCropActivity.image", uri);
			}
			activity.startActivityForResult(intent, REQUEST_CODE);
		}
	}

	public static class RequestEditServerActivity
	{
		public static final int REQUEST_CODE = 2;

		public static void startActivity(Activity activity)
		{
			Intent intent = new Intent(activity, EditServerActivity.class);
			activity.startActivityForResult(intent, REQUEST_CODE);
		}
	}

	public static class RequestUserSettingsActivity
	{
		public static void startActivity(Activity activity)
		{
			Intent intent = new Intent(activity, UserSettingsActivity.class);
			activity.startActivity(intent);
		}
	}

	public static class CameraRequest {

		public static final int REQUEST_CODE = 3;

		public static void request(Activity activity) {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// resolveActivity returns null when no app can take pictures; then nothing is started
			// and no result arrives.
			if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {

				File file = null;

				try {
					file = ImageFromCameraService.instance().getFile();
					// An empty file is created if absent. If creation throws IOException the error
					// is ignored and the intent still targets that file.
					if (file != null && !file.exists()) {
						file.createNewFile();
					}
				} catch (IOException ignored) {}

				if (file != null) {
					// The authority must match a FileProvider declared by the app; otherwise
					// getUriForFile throws IllegalArgumentException.
					Uri uri = FileProvider.getUriForFile(activity,
							"com.fenvovex.fhomeradio2.provider",
							file);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					// These flags let the camera app write the photo through the content Uri
					// passed as EXTRA_OUTPUT.
					takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					activity.startActivityForResult(takePictureIntent, REQUEST_CODE);
				}
			}
		}
	}

	public static class GalleryRequest {

		public static final int REQUEST_CODE = 4;

		public static void request(Activity activity) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// The chooser shows a picker each time instead of reusing a default app.
			activity.startActivityForResult(Intent.createChooser(intent, "Choose a Picture"), REQUEST_CODE);
		}
	}

	public static class BrowserRequest {

		public static void request(Activity activity, String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			activity.startActivity(intent);
		}
	}

	public static class ConnectionListActivityRequested {

		public static final int REQUEST_CODE = 6;

		public static void requestedActivity(Activity activity) {
			Intent intent = new Intent(activity, ConnectionListActivity.class);
			activity.startActivityForResult(intent, REQUEST_CODE);
		}
	}
}
