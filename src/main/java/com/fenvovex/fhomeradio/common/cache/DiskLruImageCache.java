/*
 * Stores Bitmaps on disk under string keys in a DiskLruCache capped at 20 MiB, with one value per
 * entry. The constructor picks a cache directory and opens the cache. put compresses a bitmap as
 * PNG into the entry's single stream and commits it. getBitmap and containsKey read through
 * snapshots, which are closed in finally. Every method uses mDiskCache, so each relies on the open
 * in the constructor having succeeded.
 */
package com.fenvovex.fhomeradio.common.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskLruImageCache {
    private static final String TAG = "DiskLruImageCache";
    private DiskLruCache mDiskCache;
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.PNG;
    /**
     * Quality hint passed to Bitmap.compress; PNG is lossless, so this value has no effect while
     * the format stays PNG.
     */
    private int mCompressQuality = 70;
    /**
     * Version and value count are recorded by DiskLruCache; VALUE_COUNT 1 is why every read and
     * write uses stream index 0.
     */
    private static final int APP_VERSION = 1;
    private static final int VALUE_COUNT = 1;
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 20; // 20 MiB

    public DiskLruImageCache(Context context, String uniqueName) {
        try {
            final File diskCacheDir = getDiskCacheDir(context, uniqueName );
            mDiskCache = DiskLruCache.open(diskCacheDir, APP_VERSION, VALUE_COUNT, DISK_CACHE_SIZE);
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns Bitmap.compress's result; the stream is closed in finally even if compress throws,
     * so the entry file is closed before the caller commits or aborts.
     */
    private boolean writeBitmapToFile( Bitmap bitmap, DiskLruCache.Editor editor )
            throws IOException, FileNotFoundException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(editor.newOutputStream( 0 ), 8192);
            return bitmap.compress(mCompressFormat, mCompressQuality, out);
        } finally {
            if ( out != null ) {
                out.close();
            }
        }
    }

    private File getDiskCacheDir(Context context, String uniqueName) {
        final String cachePath;
        // Uses the external cache location when storage is mounted or not removable, otherwise the
        // app's internal cache dir; uniqueName becomes a subfolder of whichever is chosen.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !UtilsCache.isExternalStorageRemovable()) {
            cachePath = UtilsCache.getExternalCacheDir(context).getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }

        return new File(cachePath + File.separator + uniqueName);
    }

    public void put( String key, Bitmap data ) {
        DiskLruCache.Editor editor = null;
        try {
            // edit returns null while another edit of the same key is open; the write is then
            // skipped without notice.
            editor = mDiskCache.edit( key );
            if ( editor == null ) {
                return;
            }

            // Only a successful compress is committed; a false result or an IOException aborts the
            // edit, so no partial entry stays readable.
            if( writeBitmapToFile( data, editor ) ) {
                mDiskCache.flush();
                editor.commit();
            } else {
                editor.abort();
            }
        } catch (IOException e) {
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public Bitmap getBitmap( String key ) {
        Bitmap bitmap = null;
        DiskLruCache.Snapshot snapshot = null;
        try {
            // The method returns null in three cases: a cache miss, an IOException, or a stream
            // BitmapFactory cannot decode.
            snapshot = mDiskCache.get( key );
            if ( snapshot == null ) {
                return null;
            }
            final InputStream in = snapshot.getInputStream( 0 );
            if ( in != null ) {
                final BufferedInputStream buffIn =
                        new BufferedInputStream(in, 8192);
                bitmap = BitmapFactory.decodeStream( buffIn );

            }
        } catch ( IOException e ) {
            e.printStackTrace();
        } finally {
            if ( snapshot != null ) {
                snapshot.close();
            }
        }

        return bitmap;

    }

    public boolean containsKey( String key ) {
        boolean contained = false;
        DiskLruCache.Snapshot snapshot = null;
        try {
            // A snapshot is opened only to test whether the key is present, and the finally block
            // closes it at once.
            snapshot = mDiskCache.get( key );
            contained = snapshot != null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if ( snapshot != null ) {
                snapshot.close();
            }
        }

        return contained;

    }

    public void clearCache() {
        try {
            // DiskLruCache.delete closes the cache and removes its files, so this instance must
            // not be used for put or get afterwards.
            mDiskCache.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public File getCacheFolder() {
            return mDiskCache.getDirectory();
    }
}
