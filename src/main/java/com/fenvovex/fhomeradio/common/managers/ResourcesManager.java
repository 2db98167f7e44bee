/*
 * Looks up drawables by name, decodes them into Bitmaps through Picasso and keeps those in an
 * in-memory LRU cache keyed by the name. Icon loads either block the caller or run on a worker
 * thread that hands the Drawable to a listener on the main thread. Both paths check the cache
 * first and fill it after loading. The getAllResources* methods scan R.drawable field names by
 * reflection once, filter them by name patterns and keep the result in fields, so later calls get
 * the same list objects.
 */
package com.fenvovex.fhomeradio.common.managers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;

import com.fenvovex.fhomeradio.common.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResourcesManager {

    private HashMap<ResourceColorIconEnum, List<String>> mResourcesIconByColor = new HashMap<>();
    private List<String> mAllIconResources;
    private List<String> mAllBackgroundResources;
    private List<String> mAllPanelResources;
    private LruCache<String, Bitmap> mMemoryCache;

    private static final String TAG = "ResourcesManager";

    public static final String ICON_THUMB_SUFIX = "_thumb";

    public static final String DRAWABLE_FOLDER = "drawable";

    public static final String ICON_PREFIX = "icon_";
    public static final String ICON_PANEL_PREFIX = "icon_panel_";
    public static final String ICON_CELL_PREFIX = "icon_cell_";
    public static final String ICON_BACKGROUND_PREFIX = "icon_background_";

    public ResourcesManager() {
        createLruCache();
    }

    //region get specific icon
    public void getSpecificIcon(Context activity, String iconName, IconLoadListener listener) {

        // Each call starts a new thread; the listener gets null when the name is empty, unknown or
        // fails to load.
        LoadAsyncTask mLoadAsyncTask = new LoadAsyncTask(listener, iconName, activity);
        mLoadAsyncTask.start();

    }

    public Drawable getSpecificIconSynchronously(Context activity, String iconName) {
        if (TextUtils.isEmpty(iconName)) {
            return null;
        }
        if (getBitmapFromCache(iconName) != null) {
            return new BitmapDrawable(activity.getResources(), getBitmapFromCache(iconName));
        }

        Log.d(TAG, String.format("getSpecificIcon(), icon name: %s", iconName));

        // getIdentifier returns 0 when the package has no drawable of that name.
        int resourceId = activity.getResources().getIdentifier(iconName, DRAWABLE_FOLDER, activity.getPackageName());

        if (resourceId == 0) {
            Log.w(TAG, "resourceId == 0");
            return null;
        }
        Bitmap mBitmap;
        try {

            // Picasso's get() decodes synchronously and throws if called on the main thread, so
            // this method must run off it; that exception lands in the generic catch and yields
            // null.
            mBitmap = Picasso.get().load(resourceId).get();

            if (mBitmap != null) {
                addBitmapToCache(iconName, mBitmap);
            }
        } catch (Resources.NotFoundException | OutOfMemoryError nfe) {
            Log.e(TAG, "getSpecificIcon error", nfe);
            return null;

        } catch (Exception e) {
            Log.e(TAG, "getSpecificIcon error", e);
            return null;
        }

        return new BitmapDrawable(activity.getResources(), mBitmap);
    }

    public int getSpecificIconResId(Context activity, String iconName) {

        Log.d(TAG, String.format("getSpecificIconResId(), icon name: %s", iconName));

        // Returns 0 for an unknown name; no bitmap is loaded or cached.
        return activity.getResources().getIdentifier(iconName, DRAWABLE_FOLDER, activity.getPackageName());
    }

    //endregion

    //region get all icon

    public List<String> getAllResourcesIcon() {

        // Built on the first call only; every caller shares this list, so changing it changes it
        // for all.
        if (mAllIconResources == null) {

            Field[] mFields = R.drawable.class.getFields();

            mAllIconResources = new ArrayList<>();

            for (Field mResField : mFields) {
                try {
                    String mResName = mResField.getName();

                    // Keeps names containing "icon_" and "_0" but none of "_704_", "_705_",
                    // "_706_"; e.g. "icon_a_0" is kept and "icon_a_704_0" dropped. The contains
                    // test also admits panel, cell and background names.
                    if (mResName != null && mResName.contains(ICON_PREFIX) && mResName.contains("_0")
                            && !mResName.contains("_704_") && !mResName.contains("_705_") && !mResName.contains("_706_")) {
                        mAllIconResources.add(mResName);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "getAllResourcesIcon() ", e);
                }
            }
        }

        return mAllIconResources;
    }

    public List<String> getAllResourcesCellIconByColor(ResourceColorIconEnum resourceColorIconEnum) {

        if (mResourcesIconByColor.get(resourceColorIconEnum) == null) {

            Field[] mFields = R.drawable.class.getFields();

            List<String> iconResourcesByColor = new ArrayList<>();

            String lastCheckedResName = "";

            for (Field mResField : mFields) {
                try {
                    String mResName = mResField.getName();

                    // Only white cell or panel names with a "_0" or "_1" part and without "_705_",
                    // "_706_", "_707_" pass; other colors are derived from them by renaming.
                    if (mResName == null ||
                            !(mResName.contains(ICON_CELL_PREFIX) || mResName.contains(ICON_PANEL_PREFIX)) ||
                            !mResName.contains(ResourceColorIconEnum.WHITE.toString()) ||
                            (!mResName.contains("_0") && !mResName.contains("_1")) ||
                            mResName.contains("_705_") || mResName.contains("_706_") || mResName.contains("_707_")) {
                        continue;
                    }

                    // Skips a name if the last kept name contains it minus its final two
                    // characters; e.g. after "icon_cell_white_a_0", "icon_cell_white_a_1" has stem
                    // "icon_cell_white_a" and is skipped. Only the last kept name is compared, so
                    // variants collapse only when adjacent in field order.
                    if (lastCheckedResName.contains(mResName.substring(0, mResName.length() - 2))) {
                        continue;
                    }

                    lastCheckedResName = mResName;

                    // Swaps "_white" for the requested suffix, e.g. MAGENTA turns
                    // "icon_cell_white_a_0" into "icon_cell_pink_a_0"; WHITE leaves names
                    // unchanged.
                    String name = mResName.replace(ResourceColorIconEnum.WHITE.toString().toLowerCase(),
                            resourceColorIconEnum.toString());

                    if (!iconResourcesByColor.contains(name)) {
                        // "_704_" names are inserted at index 0, so they precede all others, later
                        // ones ahead of earlier ones.
                        if (name.contains("_704_")) {
                            iconResourcesByColor.add(0, name);
                        } else {
                            iconResourcesByColor.add(name);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getAllResourcesCellIconByColor()", e);
                }
            }

            Log.d(TAG, "getAllResourcesCellIconByColor(), color: " + resourceColorIconEnum.toString() +
                    ", icons: " + iconResourcesByColor.size());

            mResourcesIconByColor.put(resourceColorIconEnum, iconResourcesByColor);

        }

        return mResourcesIconByColor.get(resourceColorIconEnum);
    }

    public List<String> getAllResourcesBackground() {

        if (mAllBackgroundResources == null) {

            Field[] mFields = R.drawable.class.getFields();

            mAllBackgroundResources = new ArrayList<>();

            for (Field mResField : mFields) {
                try {
                    String mResName = mResField.getName();

                    if (mResName != null && mResName.contains(ICON_BACKGROUND_PREFIX) && !mResName.contains(ICON_THUMB_SUFIX)) {
                        mAllBackgroundResources.add(mResName);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "getAllResourcesBackground()", e);
                }
            }
        }

        return mAllBackgroundResources;
    }

    public List<String> getAllResourcesPanel() {
        // Returns the same cached list as getAllResourcesCellIconByColor(WHITE).
        return getAllResourcesCellIconByColor(ResourceColorIconEnum.WHITE);
    }

    //endregion

    //region cache
    public void addBitmapToCache(String key, Bitmap bitmap) {
        // An existing entry is never replaced; call evictFromCache first to refresh a key.
        if (key != null && !key.isEmpty() && bitmap != null && getBitmapFromCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromCache(String key) {
        return mMemoryCache.get(key);
    }

    public void evictFromCache(String key) {
        mMemoryCache.remove(key);
    }

    /**
     * Calling this again replaces the cache and drops every entry.
     */
    public void createLruCache() {
        // Budget is in KiB to match sizeOf; e.g. a 256 MiB heap gives 262144 KiB, so the cache
        // holds up to 131072 KiB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use half of the available memory for this memory cache.
        final int cacheSize = maxMemory / 2;


        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {

                // E.g. a 100×100 ARGB_8888 bitmap is 40000 bytes, counted as 39 KiB.
                return bitmap.getByteCount() / 1024;

            }


        };
    }
    //endregion

    public interface IconLoadListener {
        /**
         * The drawable is null when loading failed; LoadAsyncTask invokes this on the main thread.
         */
        void onLoaded(Drawable uri, String name);
    }

    private class LoadAsyncTask extends Thread {
        private final IconLoadListener listener;
        private final String iconName;
        private final Context activity;

        public LoadAsyncTask(IconLoadListener listener, String iconName, Context activity) {
            this.listener = listener;
            this.iconName = iconName;
            this.activity = activity;
        }

        @Override
        public void run() {
            super.run();
            final Drawable drawable = doInBackground();
            // Posting to the main looper runs the listener callback on the UI thread after the
            // worker finishes.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(drawable);
                }
            });
        }

        private Drawable doInBackground() {
            if (TextUtils.isEmpty(iconName)) {
                return null;
            }
            if (getBitmapFromCache(iconName) != null) {
                return new BitmapDrawable(activity.getResources(), getBitmapFromCache(iconName));
            }

            Log.d(TAG, String.format("getSpecificIcon(), icon name: %s", iconName));

            int resourceId = activity.getResources().getIdentifier(iconName, DRAWABLE_FOLDER, activity.getPackageName());

            if (resourceId == 0) {
                Log.w(TAG, "resourceId == 0");
                return null;
            }
            Drawable drawableImage;
            try {
                // The returned Drawable comes from ContextCompat; the Picasso bitmap below only
                // fills the cache, so later requests for this name get a BitmapDrawable.
                drawableImage = ContextCompat.getDrawable(activity, resourceId);

                Bitmap mBitmap = Picasso.get().load(resourceId).get();

                // addBitmapToCache ignores a null bitmap.
                addBitmapToCache(iconName, mBitmap);

            } catch (Resources.NotFoundException | OutOfMemoryError nfe) {
                Log.e(TAG, "getSpecificIcon error", nfe);
                return null;

            } catch (IOException e) {
                Log.e(TAG, "getSpecificIcon error", e);
                return null;
            }

            return drawableImage;
        }


        private void onPostExecute(Drawable drawable) {
            if (listener != null) {
                listener.onLoaded(drawable, iconName);
            }
        }

    }

    public enum ResourceColorIconEnum {
        /**
         * Each string is a resource-name suffix; toString returns it, and the filtering and
         * renaming in getAllResourcesCellIconByColor depend on that.
         */
        WHITE("_white"),
        BLUE("_blue"),
        YELLOW("_yellow"),
        MAGENTA("_pink");

        private final String name;

        ResourceColorIconEnum(String s) {
            name = s;
        }

        public String getName() {
            return name;
        }

        public String toString() {
            return this.name;
        }
    }
}
