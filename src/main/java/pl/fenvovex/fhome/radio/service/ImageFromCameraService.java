/*
 * A singleton that finds the fixed capture file picture.jpg in a camera directory through the
 * inherited getFile(dir, name), and exposes it as a File or a file Uri.
 */
package pl.fenvovex.fhome.radio.service;

import android.net.Uri;

import java.io.File;

import pl.com.fenvovex.fhome.db.service.image.ImageService;

public class ImageFromCameraService extends ImageService {

	private static final String FILE_NAME = "picture.jpg";
	private static final String SD_DIR_NAME = "camera";

	private ImageFromCameraService(){}

	public static ImageFromCameraService instance() {
		return INSTANCE;
	}
	private static final ImageFromCameraService INSTANCE = new ImageFromCameraService();

	public File getFile() {
		File sdDir = getFile(SD_DIR_NAME, FILE_NAME);

        return sdDir;
	}

	public Uri getUri() {
		File file = getFile();
		return Uri.fromFile(file);
	}
}
