/*
 * Saves a bitmap as a PNG file after scaling it so that its longer side is 1080 pixels, for
 * subclasses that choose the path and file name. saveToSdCard resolves the target through the
 * inherited getFile, deals with an existing file according to the overwrite flag, then calls
 * scaleDown and writes the result. Errors are logged, and a scaling failure also shows a short
 * toast.
 */
package pl.com.fenvovex.fhome.db.service.image;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.com.fenvovex.fhome.db.DbApplication;
import pl.com.fenvovex.fhome.db.R;
import pl.com.fenvovex.fhome.db.service.FileService;

public abstract class ImageService extends FileService {

	private static final String TAG = ImageService.class.getSimpleName();
	private static final int HALF_QUALITY = 50;
	private static final int FULL_QUALITY = 100;

	private static final int MAX_SIZE = 1080;

	/**
	 * Returns false when the file exists and overwriting is off, when scaling yields null, or when
	 * writing throws; otherwise it returns whether compress reported success.
	 */
	protected boolean saveToSdCard(String path, String fileName, Bitmap bitmap, boolean doOverwrite) {
		File file = getFile(path, fileName);
		if (file.exists() && !doOverwrite) {
			return false;
		} else if (file.exists()) {
			file.delete();
		}

		Bitmap scaledBitmap = scaleDown(bitmap, true);
		if (scaledBitmap == null) {
			Log.e(TAG, "scaled bitmap is null");
			Toast.makeText(DbApplication.context(), DbApplication.context().getString(R.string.image_crop_unknown_error),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality argument has no effect on the output.
			boolean written = scaledBitmap.compress(Bitmap.CompressFormat.PNG, FULL_QUALITY, out);
			out.flush();
			out.close();
			return written;
		} catch (Exception e) {
			Log.e(TAG, "error while saving image", e);
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
		return false;
	}

	private Bitmap scaleDown(Bitmap realImage, boolean filter) {
		if (realImage == null) {
			return null;
		}
		// Fits the image inside a 1080 square and keeps the aspect ratio: 4000x3000 gives ratio
		// 0.27 and 1080x810, while 540x540 gives ratio 2, so small images are enlarged.
		float ratio = Math.min((float) MAX_SIZE / realImage.getWidth(), (float) MAX_SIZE / realImage.getHeight());
		int width = Math.round(ratio * realImage.getWidth());
		int height = Math.round(ratio * realImage.getHeight());
		try {
			return Bitmap.createScaledBitmap(realImage, width, height,
					filter);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "can not scaleDown image. error", e);
			Toast.makeText(DbApplication.context(), DbApplication.context().getString(R.string.image_crop_unknown_error),
					Toast.LENGTH_SHORT).show();
		}
		return null;
	}
}
