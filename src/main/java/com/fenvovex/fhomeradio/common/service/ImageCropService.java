/*
 * Saves, loads and deletes a cropped background image and a cropped menu image for each network
 * connection. Saving and background or menu loading run on their own threads, and their listeners
 * are posted to the main looper through a shared handler. Files sit in a per-connection directory
 * under "fhome/images/cropped", and decoded bitmaps are kept in the application's bitmap cache
 * under the file name plus the connection id. init must run before instance(), and
 * registerEventBus must be called for deletion events to reach this object. Each background load
 * stores the file path it read in shared preferences, so loadCroppedBackground(View, ...) can show
 * that image at once while the fresh load runs.
 */
package com.fenvovex.fhomeradio.common.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.fenvovex.fhomeradio.common.CommonApplication;
import com.fenvovex.fhomeradio.common.managers.ResourcesManager;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.event.DeleteNetworkConnectionImageEvent;
import pl.com.fenvovex.fhome.db.service.image.ImageService;
import pl.com.fenvovex.fhome.db.service.image.SaveFileListener;
import pl.com.fenvovex.fhome.db.util.SharedPreferencesUtils;

public class ImageCropService extends ImageService {

    /**
     * Set only by init; instance() throws until then.
     */
    private static ImageCropService INSTANCE;

    private static final String SD_DIR_NAME = "cropped";
    public static final String BACKGROUND_FILE_NAME = "main_background.jpg";
    private static final String MENU_FILE_NAME = "main_menu.jpg";
    private static final String BACKGROUND_CACHE_PREFIX = "background_";
    public static final String LAST_BACKGROUND_FILE_PATH_SHARED_PREFERENCES_KEY = "ImageCropService.BackgroundFileKey";

    private final String TAG = ImageCropService.class.getSimpleName();

    private final Drawable defaultBackgroundImage;
    private final Drawable defaultMenuImage;

    /**
     * Bound to the main looper, so both worker classes run their listeners on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * View id looked up in both loadCroppedBackground overloads to find the view that gets the
     * background.
     */
    private final int mainContainerId;

    private ImageCropService(Drawable defaultBackgroundImage, Drawable defaultMenuImage, int mainContainerId) {
        this.defaultBackgroundImage = defaultBackgroundImage;
        this.defaultMenuImage = defaultMenuImage;
        this.mainContainerId = mainContainerId;
    }

    public static ImageCropService instance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("instance is null. service must be initialized first");
        }
        return INSTANCE;
    }

    /**
     * initialized() also needs both default drawables to be non-null, so after an init with a null
     * drawable a second init is allowed and replaces the instance.
     */
    public static void init(Drawable defaultBackgroundImage, Drawable defaultMenuImage, int mainContainerId) {
        if (initialized()) {
            throw new IllegalStateException("already initialized");
        } else {
            INSTANCE = new ImageCropService(defaultBackgroundImage, defaultMenuImage, mainContainerId);
        }
    }

    public static boolean initialized() {
        return INSTANCE != null
                && INSTANCE.defaultBackgroundImage != null
                && INSTANCE.defaultMenuImage != null;
    }

    /**
     * The cache entry is evicted before the write starts, so a load after the save decodes the new
     * file instead of returning the old cached bitmap. The listener's onSaved runs on the main
     * thread after the file is written.
     */
    public void saveCroppedBackground(
            NetworkConnection connection,
            Bitmap data,
            SaveFileListener listener) {
        CommonApplication.getResourcesManager().evictFromCache(getCacheKey(BACKGROUND_FILE_NAME, connection));
        new SaveAsyncTask(connection, BACKGROUND_FILE_NAME, data, listener).start();
    }

    public void saveCroppedMenu(
            NetworkConnection connection,
            Bitmap data,
            SaveFileListener listener) {
        CommonApplication.getResourcesManager().evictFromCache(getCacheKey(MENU_FILE_NAME, connection));
        new SaveAsyncTask(connection, MENU_FILE_NAME, data, listener).start();
    }

    /**
     * The view's width and height are read here and passed to the loader, which delivers the
     * default image when either is zero. That is why an unmeasured view is skipped. Passing true
     * makes the loader store the path of the file it read in shared preferences.
     */
    public void loadCroppedBackgroundDirectly(
            NetworkConnection connection,
            View targetView) {
        if (targetView == null || targetView.getWidth() == 0 || targetView.getHeight() == 0) {
            Log.w(TAG, "background not loaded. target view is null or not initialized");
            return;
        } else {
            ImageLoadListener listener = new ImageLoadListener() {
                @Override
                public void onLoaded(Drawable drawable) {
                    // An ImageView gets the drawable as its content, and any other view gets it as
                    // its background.
                    if (targetView instanceof ImageView) {
                        ((ImageView) targetView).setImageDrawable(drawable);
                    } else {
                        targetView.setBackground(drawable);
                    }
                }
            };

            new LoadAsyncTask(
                    connection,
                    BACKGROUND_FILE_NAME,
                    targetView.getWidth(),
                    targetView.getHeight(),
                    defaultBackgroundImage,
                    listener,
                    true).start();
        }
    }

    public void loadCroppedBackground(
            Activity activity,
            NetworkConnection connection) {
        View targetView = activity.findViewById(mainContainerId);
        loadCroppedBackgroundDirectly(connection, targetView);
    }

    /**
     * The last stored background path is decoded on the calling thread and shown straight away, so
     * the view is not blank while the asynchronous load below runs and then replaces it. If
     * nothing is stored yet, only the asynchronous load happens.
     */
    public void loadCroppedBackground(
            View rootView,
            NetworkConnection connection) {

        View targetView = rootView.findViewById(mainContainerId);

        String lastBackgroundPath = SharedPreferencesUtils.readString(
                CommonApplication.context(),
                LAST_BACKGROUND_FILE_PATH_SHARED_PREFERENCES_KEY);

        if (!TextUtils.isEmpty(lastBackgroundPath)) {
            Bitmap bitmap = BitmapFactory.decodeFile(lastBackgroundPath);

            Drawable cachedDrawable = new BitmapDrawable(
                    rootView.getResources(),
                    bitmap);

            if (targetView instanceof ImageView) {
                ((ImageView) targetView).setImageDrawable(cachedDrawable);
            } else {
                targetView.setBackground(cachedDrawable);
            }
        }

        loadCroppedBackgroundDirectly(connection, targetView);
    }

    /**
     * The size is not checked here. If the ImageView has not been measured, a zero width or height
     * makes the loader deliver the default menu drawable. The path is not stored in preferences.
     */
    public void loadCroppedMenu(
            final NetworkConnection connection,
            final ImageView imageView) {
        ImageLoadListener listener = new ImageLoadListener() {
            @Override
            public void onLoaded(Drawable drawable) {
                Log.d(TAG, "setting menu background");
                imageView.setImageDrawable(drawable);
            }
        };
        new LoadAsyncTask(
                connection,
                MENU_FILE_NAME,
                imageView.getWidth(),
                imageView.getHeight(),
                defaultMenuImage,
                listener,
                false).start();
    }


    /**
     * Runs on the calling thread, including the file decode and the scaling.
     */
    public Drawable getMenuDrawable(final NetworkConnection connection, final int menuWidth, final int menuHeight) {
        return getScaled(connection, MENU_FILE_NAME, menuWidth, menuHeight, defaultMenuImage);
    }

    /**
     * A found file is decoded and stretched to exactly width by height, without keeping its aspect
     * ratio. For example, a 300 by 600 request gives a 300 by 600 bitmap. When the connection, the
     * size or a permission rules out reading, the unscaled default is returned.
     */
    private Drawable getScaled(NetworkConnection connection, String imageName, Integer width, Integer height, Drawable defaultImage) {
        if (canNotReadImage(connection, width, height)) {
            return defaultImage;
        }

        String imagePath = getImagePath(connection);
        File updatedMenu = getFile(getImagePath(connection), imageName);
        if (imageExists(updatedMenu)) {


            Bitmap bitmap = ((BitmapDrawable) Drawable.createFromPath(updatedMenu.getAbsolutePath()))
                    .getBitmap();

            return new BitmapDrawable(CommonApplication.context().getResources(),
                    Bitmap.createScaledBitmap(
                            bitmap,
                            width,
                            height,
                            false));
        } else {
            return getDefaultBitmapDrawable(width, height, imageName, defaultImage);
        }
    }

    /**
     * Width and height are only checked for null or zero here. The returned file image comes from
     * the cache at its stored size, and the default drawable is returned unchanged.
     */
    private Drawable getScaledDefaultImage(NetworkConnection connection, String imageName, Integer width, Integer height, Drawable defaultImage, boolean saveResultInPreferences) {
        if (canNotReadImage(connection, width, height)) {
            return defaultImage;
        }

        File updatedMenu = getFile(getImagePath(connection), imageName);
        if (imageExists(updatedMenu)) {
            return getFromFile(updatedMenu,imageName, connection, saveResultInPreferences);
        } else {
            return defaultImage;
        }
    }

    /**
     * The bitmap is looked up by file name plus connection id and decoded from disk only on a
     * cache miss, so repeated loads reuse one bitmap. With saveResultInPreferences, the absolute
     * path is stored for the quick first draw in loadCroppedBackground(View, ...).
     */
    private Drawable getFromFile(final File imageFile,
                                 String originalImageName,
                                 final NetworkConnection connection,
                                 boolean saveResultInPreferences) {
        Context context = CommonApplication.context();
        String imageFileAbsolutePath = imageFile.getAbsolutePath();
        ResourcesManager resourcesManager = CommonApplication.getResourcesManager();
        String imageCacheKey = getCacheKey(originalImageName, connection);
        Bitmap bitmap = resourcesManager.getBitmapFromCache(imageCacheKey);

        if (bitmap == null) {
            Log.d(TAG, String.format("cached file '%s' not found", imageCacheKey));
            bitmap = BitmapFactory.decodeFile(imageFileAbsolutePath);
            resourcesManager.addBitmapToCache(imageCacheKey, bitmap);
        } else {
            Log.d(TAG, String.format("cached file '%s' loaded", imageCacheKey));
        }

        if (saveResultInPreferences) {
            SharedPreferencesUtils.saveString(CommonApplication.context(), LAST_BACKGROUND_FILE_PATH_SHARED_PREFERENCES_KEY, imageFileAbsolutePath);
        }

        return new BitmapDrawable(
                context.getResources(),
                bitmap);
    }

    /**
     * Joins the two with no separator. For example, "main_background.jpg" and id 7 give
     * "main_background.jpg7".
     */
    private String getCacheKey(String backgroundFileName,
                               final NetworkConnection connection) {
        return backgroundFileName + connection.getId();
    }

    /**
     * The scaled default is cached under the image name alone, not by size or connection. A later
     * call with another width and height therefore gets the bitmap made at the first size.
     */
    private BitmapDrawable getDefaultBitmapDrawable(Integer width, Integer height, String imageName, Drawable defaultImage) {
        Context context = CommonApplication.context();
        ResourcesManager resourcesManager = CommonApplication.getResourcesManager();
        Bitmap bitmap = resourcesManager.getBitmapFromCache(imageName);
        if (bitmap == null) {
            bitmap = Bitmap.createScaledBitmap(
                    ((BitmapDrawable) defaultImage).getBitmap(),
                    width,
                    height,
                    false);
            resourcesManager.addBitmapToCache(imageName, bitmap);
        }
        return new BitmapDrawable(
                context.getResources(),
                bitmap);
    }

    /**
     * -1 is PackageManager.PERMISSION_DENIED, so lacking either storage permission counts as
     * unreadable. The null connection check comes first, so the later getId calls never run on
     * null.
     */
    private boolean canNotReadImage(NetworkConnection connection, Integer width, Integer height) {
        return connection == null ||
                width == null || width == 0 ||
                height == null || height == 0 ||
                ContextCompat.checkSelfPermission(CommonApplication.context(), Manifest.permission.READ_EXTERNAL_STORAGE) == -1 ||
                ContextCompat.checkSelfPermission(CommonApplication.context(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == -1;
    }

    /**
     * Relative directory for one connection. For example, id 7 gives "cropped/7".
     */
    private String getImagePath(NetworkConnection connection) {
        return SD_DIR_NAME + File.separator + connection.getId();
    }

    private boolean imageExists(File imageFile) {
        return imageFile != null && imageFile.exists();
    }

    private String getCacheFileName(NetworkConnection connection, String imageName) {
        return imageName + "_" + connection.getId();
    }

    /**
     * Prefixes every directory with "fhome/images", so connection 7 resolves to
     * "fhome/images/cropped/7" before the base class handles it.
     */
    @Override
    protected File getFile(String directoryPath, String imageName) {
        return super.getFile("fhome/images" + File.separator + directoryPath, imageName);
    }

    /**
     * Both images share one per-connection directory, so the same path is used for each delete.
     */
    public void deleteImages(NetworkConnection connection) {
        String backgroundFilePath = getImagePath(connection);
        String menuFilePath = getImagePath(connection);
        deleteFile(menuFilePath, MENU_FILE_NAME);
        deleteFile(backgroundFilePath, BACKGROUND_FILE_NAME);
    }

    /**
     * The isRegistered check lets this be called more than once without EventBus rejecting a
     * second registration.
     */
    public void registerEventBus() {
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void unregisterEventBus() {
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
    /**
     * With the default EventBus thread mode, the deletion runs on the thread that posted the
     * event.
     */
    @Subscribe
    public void onDeleteNetworkConnectionImageEvent(DeleteNetworkConnectionImageEvent event) {
        deleteImages(event.getConnection());
    }

    /**
     * Each save starts a new thread. Two saves started close together are not ordered against each
     * other.
     */
    private class SaveAsyncTask extends Thread {

        private NetworkConnection connection;
        private String fileName;
        private Bitmap data;
        private SaveFileListener listener;

        public SaveAsyncTask(NetworkConnection connection,
                             String fileName,
                             Bitmap data,
                             SaveFileListener listener) {
            this.connection = connection;
            this.fileName = fileName;
            this.data = data;
            this.listener = listener;
        }

        @Override
        public void run() {
            super.run();
            // The save runs on this thread; the listener is posted to the main looper after
            // saveToSdCard has returned.
            doInBackground();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute();
                }
            });
        }

        private void doInBackground() {
            saveToSdCard(getImagePath(connection),
                    this.fileName,
                    data,
                    true);
        }

        /**
         * Called on the main thread through the handler.
         */
        protected void onPostExecute() {
            if (listener != null) {
                listener.onSaved();
            }
        }
    }

    /**
     * Reads, decodes and caches on a worker thread, then hands the drawable to the listener on the
     * main thread. The width and height are fixed when the task is built.
     */
    private class LoadAsyncTask extends Thread {

        private final NetworkConnection connection;
        private final String fileName;
        private final int width, height;
        private final Drawable defaultImage;
        private final ImageLoadListener listener;
        private final boolean saveResultInPreferences;

        public LoadAsyncTask(NetworkConnection connection,
                             String fileName,
                             int width,
                             int height,
                             Drawable defaultImage,
                             ImageLoadListener listener,
                             boolean saveResultInPreferences) {
            this.connection = connection;
            this.fileName = fileName;
            this.width = width;
            this.height = height;
            this.defaultImage = defaultImage;
            this.listener = listener;
            this.saveResultInPreferences = saveResultInPreferences;
        }


        @Override
        public void run() {
            super.run();

            // The drawable is computed on this worker thread, and only the listener call is posted
            // to the main looper.
            onPostExecute(doInBackground());
        }

        private Drawable doInBackground() {
            return getScaledDefaultImage(
                    this.connection,
                    this.fileName,
                    this.width,
                    this.height,
                    defaultImage,
                    this.saveResultInPreferences);
        }

        private void onPostExecute(final Drawable result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLoaded(result);
                    }
                }
            });
        }
    }

    /**
     * Receives the loaded drawable, or the default one, on the main thread.
     */
    private interface ImageLoadListener {
        void onLoaded(Drawable drawable);
    }
}
