/*
 * Resolves and deletes files under a storage root. On Android Q and later the root is the app's
 * external pictures directory; before that it is the shared external storage directory. getFile
 * builds a path beneath that root and creates its folders. deleteFile uses getFile to remove a
 * single file, and deleteAllFiles removes the whole fhome folder tree.
 */
package pl.com.fenvovex.fhome.db.service;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import pl.com.fenvovex.fhome.db.DbApplication;

public class FileService {
    private final String TAG = FileService.class.getSimpleName();

    public static class FilesPaths {
        public static final String ROOT = "fhome";
        /**
         * Relative to the storage root and nested inside ROOT, so deleteAllFiles removes the
         * images too.
         */
        public static final String IMAGES_ROOT_PATH = "fhome/images";
    }

    public void deleteAllFiles() {
        File extStorageDirectory;

        // The same root choice appears in getFile, so both must change together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            extStorageDirectory = DbApplication.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            extStorageDirectory = Environment.getExternalStorageDirectory();
        }

        // getExternalFilesDir can return null when storage is unavailable, so null is checked
        // before exists.
        if (extStorageDirectory == null || !extStorageDirectory.exists()) {
            Log.e(TAG, "sdcard dir does not exists");
        } else {
            File rootFolder = new File(extStorageDirectory.getAbsoluteFile(), FilesPaths.ROOT);
            Log.d(TAG,String.format("deleting files in folder %s", rootFolder.getAbsolutePath()));

            try {
                // deleteDirectory removes the folder and everything in it, and a missing folder is
                // not treated as an error.
                FileUtils.deleteDirectory(rootFolder);
            } catch (IOException e) {
                Log.e(TAG, String.format("error deleting folder '%s' ", rootFolder.getAbsolutePath()),e);
            }
        }
    }

    protected File getFile(String path, String fileName) {
        File extStorageDirectory;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            extStorageDirectory = DbApplication.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            extStorageDirectory = Environment.getExternalStorageDirectory();
        }

        if (extStorageDirectory == null || !extStorageDirectory.exists()) {
            Log.e(TAG, "sdcard dir does not exists");
            return null;
        }

        File dir = new File(extStorageDirectory.getAbsoluteFile(), path);
        // Folders are created even when the caller only wants to delete a file.
        dir.mkdirs();

        File file = new File(dir.getAbsoluteFile(), fileName);

        // The file itself is not created, so the returned path may not exist yet.
        return file;
    }

    protected void deleteFile(String path, String file) {
        File fileToDelete = getFile(path, file);
        if (fileToDelete != null && fileToDelete.exists()) {
            fileToDelete.delete();
        }
    }

}
