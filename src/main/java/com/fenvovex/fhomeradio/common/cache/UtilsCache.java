package com.fenvovex.fhomeradio.common.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Storage helpers for the disk caches.
 */
public class UtilsCache {

    /**
     * True when the primary external storage can be removed (e.g. an SD card).
     */
    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    /**
     * The application's cache directory on external storage; null when that storage is not
     * available.
     */
    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }
}
