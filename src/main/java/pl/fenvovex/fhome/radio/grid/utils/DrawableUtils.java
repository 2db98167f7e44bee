/*
 * Resolves icon names to drawables through the application's resources manager, trying a chain of
 * name variants and tinting the result with a colour picked from a colour token in the name.
 * getIconSynchronously does the lookup on the calling thread, and LoadAsyncTask wraps it and posts
 * the result to the main looper. LoadByIndexAsyncTask runs on its own thread with an index-aware
 * version of the chain. Both deliver listener.onLoaded on the main thread with the name as the
 * caller passed it, so the listener can match results to requests even though the name is
 * rewritten during lookup. clearState resets a drawable's state set.
 */
package pl.fenvovex.fhome.radio.grid.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.fenvovex.fhomeradio.common.CommonApplication;
import com.fenvovex.fhomeradio.common.managers.ResourcesManager;

import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.R;

public class DrawableUtils {


    /**
     * Shared zero-length state array; passing it to setState drops every state such as pressed or
     * selected, so state-list drawables show their default item.
     */
    private static final int[] EMPTY_STATE = new int[]{};
    private static final String TAG = "DrawableUtils";

    /**
     * Null is ignored so callers can pass an optional drawable directly.
     */
    public static void clearState(Drawable drawable) {
        if (drawable != null) {
            drawable.setState(EMPTY_STATE);
        }
    }


    /**
     * Starts the index-aware lookup on a new thread and returns it at once; the listener is called
     * later on the main thread, possibly with null when no variant resolves.
     */
    public static LoadByIndexAsyncTask getIconDrawable(final Context context, final String icon, final String iconIndex, ResourcesManager.IconLoadListener listener) {
        LoadByIndexAsyncTask asyncTask = new LoadByIndexAsyncTask(listener, context, icon, iconIndex);
        asyncTask.start();
        return asyncTask;
    }

    /**
     * The lookup runs on the calling thread before this method returns; only the listener callback
     * is deferred, posted to the main looper, so it never runs inside this call even when called
     * from the main thread.
     */
    public static void getIconDrawable(final Context context, final String icon, ResourcesManager.IconLoadListener listener) {
        LoadAsyncTask asyncTask = new LoadAsyncTask(listener, context, icon);
        asyncTask.start();
    }

    /**
     * Returns null for a null or empty name, and null when no candidate resolves. For a name N
     * after the colour swap, the order is N itself (tinted with the colour chosen below), then N_2
     * (used untinted), then N_1 (tinted). A colour of 0 means no tint, so a resolved colour whose
     * int value is 0 would also leave the drawable untinted.
     */
    public static Drawable getIconSynchronously(final Context context, final String icon) {
        String iconNameCopy = icon;
        Log.d(TAG, "getIconDrawable()" + "icon: " + iconNameCopy);
        Drawable drawableIcon = null;
        if (!TextUtils.isEmpty(iconNameCopy)) {
            // White is the tint when the name carries no colour token.
            int color = ContextCompat.getColor(CommonApplication.context(), R.color.white);

            // Colored icons are looked up as their white variant and tinted with the original color
            String iconName = iconNameCopy;
            // Only the first matching token counts, checked as magenta, then blue, then yellow;
            // magenta maps to the green gradient colour.
            if (iconNameCopy.contains(ResourcesManager.ResourceColorIconEnum.MAGENTA.toString())) {
                color = ContextCompat.getColor(CommonApplication.context(), R.color.cell_gradient_green_end);


                iconNameCopy = iconNameCopy.replace(ResourcesManager.ResourceColorIconEnum.MAGENTA.toString().toLowerCase(), ResourcesManager.ResourceColorIconEnum.WHITE.toString().toLowerCase());
                // iconName gets the same replacement, so the _2 and _1 fallbacks below also use
                // the white-variant name.
                iconName = iconName.replace(ResourcesManager.ResourceColorIconEnum.MAGENTA.toString().toLowerCase(), ResourcesManager.ResourceColorIconEnum.WHITE.toString().toLowerCase());
            } else if (iconNameCopy.contains(ResourcesManager.ResourceColorIconEnum.BLUE.toString())) {
                color = ContextCompat.getColor(CommonApplication.context(), R.color.cell_gradient_blue_end);


                iconNameCopy = iconNameCopy.replace(ResourcesManager.ResourceColorIconEnum.BLUE.toString().toLowerCase(), ResourcesManager.ResourceColorIconEnum.WHITE.toString().toLowerCase());
                iconName = iconName.replace(ResourcesManager.ResourceColorIconEnum.BLUE.toString().toLowerCase(), ResourcesManager.ResourceColorIconEnum.WHITE.toString().toLowerCase());
            } else if (iconNameCopy.contains(ResourcesManager.ResourceColorIconEnum.YELLOW.toString())) {
                color = ContextCompat.getColor(CommonApplication.context(), R.color.cell_gradient_yellow_end);


                iconNameCopy = iconNameCopy.replace(ResourcesManager.ResourceColorIconEnum.YELLOW.toString().toLowerCase(), ResourcesManager.ResourceColorIconEnum.WHITE.toString().toLowerCase());
                iconName = iconName.replace(ResourcesManager.ResourceColorIconEnum.YELLOW.toString().toLowerCase(), ResourcesManager.ResourceColorIconEnum.WHITE.toString().toLowerCase());
            }

            drawableIcon = EditorApplication.getResourcesManager().getSpecificIconSynchronously(context, iconNameCopy);
            if (drawableIcon == null) {

                // When the exact name is missing and it names a white variant, the tint for the
                // numbered fallbacks switches from the token's gradient colour to
                // cell_value_color.
                if (iconNameCopy.contains(ResourcesManager.ResourceColorIconEnum.WHITE.getName().toLowerCase())) {
                    color = ContextCompat.getColor(CommonApplication.context(), R.color.cell_value_color);
                }

                // A "_2" variant is used untinted; otherwise fall back to the "_1" variant
                drawableIcon = EditorApplication.getResourcesManager().getSpecificIconSynchronously(context, iconName + "_" + "2");
                if (drawableIcon == null) {
                    drawableIcon = EditorApplication.getResourcesManager().getSpecificIconSynchronously(context, iconName + "_" + "1");
                } else {
                    // A found _2 variant is treated as already coloured, so 0 disables the tint
                    // step below.
                    color = 0;
                }
            }


            if (drawableIcon == null) {
                // The warning names the last candidate tried, N_1.
                Log.w(TAG, String.format("drawableIcon for %s not found", iconName + "_" + "1"));
                return null;
            } else {
                // Wrapping lets the tint go through DrawableCompat on every API level; the tint is
                // set on the wrapper returned here, not the original.
                drawableIcon = DrawableCompat.wrap(drawableIcon);

                if (drawableIcon != null && color != 0) {
                    DrawableCompat.setTint(drawableIcon, color);
                }
            }
        }


        Log.d(TAG, String.format("updateIcon(), iconName: %s", iconNameCopy));
        return drawableIcon;
    }


    /**
     * Worker thread that looks up an icon name combined with an index suffix; run() does all
     * resource access off the main thread and then posts the result through handler.
     */
    public static class LoadByIndexAsyncTask extends Thread {

        private final String originalIcon;
        /**
         * icon and iconIndex are rewritten during run(): the name is normalised and
         * colour-swapped, and index "0" may become "1". originalIcon keeps the caller's value for
         * the callback.
         */
        private String icon;
        private String iconIndex;

        private final ResourcesManager.IconLoadListener listener;

        private final Context context;

        /**
         * Bound to the main looper explicitly, so the task can be built on any thread and the
         * callback still reaches the main thread.
         */
        private Handler handler;

        public LoadByIndexAsyncTask(ResourcesManager.IconLoadListener listener, Context context, String icon, String iconIndex) {
            this.listener = listener;
            this.context = context;
            this.originalIcon = icon;
            this.icon = icon;
            this.iconIndex = iconIndex;
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            Log.d(TAG, "getIconDrawable()" + "icon: " + icon + ", index: " + iconIndex);

            Drawable drawableIcon = null;
            // Normalised through Utils.getIconName before any lookup; every candidate name below
            // is built from this result.
            icon = Utils.getIconName(icon);
            String iconName = icon;
            // The first candidate is N_index, or plain N when the index is null or empty.
            if (!TextUtils.isEmpty(iconIndex)) {
                iconName = iconName + "_" + iconIndex;
            }
            drawableIcon = EditorApplication.getResourcesManager().getSpecificIconSynchronously(context, iconName);

            // Fallbacks run only when the first lookup failed and the name is non-empty; a hit on
            // the first lookup is wrapped but never tinted, in the last branch.
            if (drawableIcon == null && !TextUtils.isEmpty(icon)) {

                // Index "0" (any case) is treated as "1" for the fallbacks. Example: for
                // normalised name N and index "0", the candidates are N_0, then the colour-swapped
                // N_1, N_2 and N_1 in turn.
                if (iconIndex != null && iconIndex.equalsIgnoreCase("0")) {
                    iconIndex = "1";
                }

                if (!TextUtils.isEmpty(iconIndex)) {
                    iconName = icon + "_" + iconIndex;
                }


                // White is the tint when the name carries no colour token.
                int color = ContextCompat.getColor(CommonApplication.context(), R.color.white);

                // Colored icons are looked up as their white variant and tinted instead
                if (icon.contains("_green")) {
                    // Index "1" takes the token's gradient colour and any other index takes
                    // cell_value_color; a literal "_green" and the magenta token both map to the
                    // green gradient colour. Only the first matching branch applies.
                    color = "1".equals(iconIndex) ? ContextCompat.getColor(CommonApplication.context(), R.color.cell_gradient_green_end) : ContextCompat.getColor(CommonApplication.context(), R.color.cell_value_color);
                    icon = icon.replace("_green", ResourcesManager.ResourceColorIconEnum.WHITE.toString().toLowerCase());
                    iconName = iconName.replace("_green", ResourcesManager.ResourceColorIconEnum.WHITE.toString().toLowerCase());
                } else if (icon.contains(ResourcesManager.ResourceColorIconEnum.MAGENTA.toString())) {
                    color = "1".equals(iconIndex) ? ContextCompat.getColor(CommonApplication.context(), R.color.cell_gradient_green_end) : ContextCompat.getColor(CommonApplication.context(), R.color.cell_value_color);
                    icon = icon.replace(ResourcesManager.ResourceColorIconEnum.MAGENTA.toString().toLowerCase(), ResourcesManager.ResourceColorIconEnum.WHITE.toString().toLowerCase());
                    iconName = iconName.replace(ResourcesManager.ResourceColorIconEnum.MAGENTA.toString().toLowerCase(), ResourcesManager.ResourceColorIconEnum.WHITE.toString().toLowerCase());
                } else if (icon.contains(ResourcesManager.ResourceColorIconEnum.BLUE.toString())) {
                    color = "1".equals(iconIndex) ? ContextCompat.getColor(CommonApplication.context(), R.color.cell_gradient_blue_end) : ContextCompat.getColor(CommonApplication.context(), R.color.cell_value_color);
                    icon = icon.replace(ResourcesManager.ResourceColorIconEnum.BLUE.toString().toLowerCase(), ResourcesManager.ResourceColorIconEnum.WHITE.toString().toLowerCase());
                    iconName = iconName.replace(ResourcesManager.ResourceColorIconEnum.BLUE.toString().toLowerCase(), ResourcesManager.ResourceColorIconEnum.WHITE.toString().toLowerCase());
                } else if (icon.contains(ResourcesManager.ResourceColorIconEnum.YELLOW.toString())) {
                    color = "1".equals(iconIndex) ? ContextCompat.getColor(CommonApplication.context(), R.color.cell_gradient_yellow_end) : ContextCompat.getColor(CommonApplication.context(), R.color.cell_value_color);
                    icon = icon.replace(ResourcesManager.ResourceColorIconEnum.YELLOW.toString().toLowerCase(), ResourcesManager.ResourceColorIconEnum.WHITE.toString().toLowerCase());
                    iconName = iconName.replace(ResourcesManager.ResourceColorIconEnum.YELLOW.toString().toLowerCase(), ResourcesManager.ResourceColorIconEnum.WHITE.toString().toLowerCase());
                }


                drawableIcon = EditorApplication.getResourcesManager().getSpecificIconSynchronously(context, iconName);
                if (drawableIcon == null) {

                    // A missing white-variant name switches the tint to cell_value_color.
                    if (iconName.contains(ResourcesManager.ResourceColorIconEnum.WHITE.getName().toLowerCase())) {
                        color = ContextCompat.getColor(CommonApplication.context(), R.color.cell_value_color);
                    }

                    // Both icon and iconName were colour-swapped above, but these two candidates
                    // come from icon, so they ignore the index.
                    drawableIcon = EditorApplication.getResourcesManager().getSpecificIconSynchronously(context, icon + "_2");
                    if (drawableIcon == null) {
                        drawableIcon = EditorApplication.getResourcesManager().getSpecificIconSynchronously(context, icon + "_1");
                    } else {
                        // A found _2 variant is used untinted.
                        color = 0;
                    }
                }


                if (drawableIcon == null) {
                    Log.w(TAG, String.format("drawableIcon for %s not found", icon + "_1"));
                } else {
                    drawableIcon = DrawableCompat.wrap(drawableIcon);

                    // The tint applies only for index "0" or "1", and "0" was mapped to "1" above.
                    // For example, index "2" resolved through any fallback stays untinted, as does
                    // a null index.
                    if (drawableIcon != null && color != 0 &&
                            ("0".equalsIgnoreCase(iconIndex) || "1".equalsIgnoreCase(iconIndex))) {
                        DrawableCompat.setTint(drawableIcon, color);
                    }
                }
            } else if (drawableIcon != null) {
                // First-lookup hit: wrapped only, with no tint for any index.
                drawableIcon = DrawableCompat.wrap(drawableIcon);
            }


            Log.d(TAG, String.format("updateIcon(), iconName: %s", iconName));

            // With no listener the result is dropped; otherwise onLoaded runs on the main thread
            // and may receive null.
            if (listener != null) {
                final Drawable loadedDrawable = drawableIcon;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoaded(loadedDrawable, originalIcon);
                    }
                });
            }

        }
    }


    /**
     * Not a Thread: it runs getIconSynchronously on whichever thread calls start() and only hands
     * the result to the main looper.
     */
    private static class LoadAsyncTask {

        private final String originalIcon;
        private String icon;

        private final ResourcesManager.IconLoadListener listener;

        private final Context context;

        public LoadAsyncTask(ResourcesManager.IconLoadListener listener, Context context, String icon) {
            this.listener = listener;
            this.context = context;
            this.originalIcon = icon;
            this.icon = icon;
        }

        public void start() {
            run();
        }

        public void run() {
             // The result is computed first and then posted, so the lookup finishes before start()
             // returns.
             onPostExecute(doInBackground());
        }

        private Drawable doInBackground() {
            Drawable drawableIcon = getIconSynchronously(context, icon);

            return drawableIcon;
        }

        private void onPostExecute(final Drawable result) {

            // A new main-looper Handler is made per call; the listener null check happens inside
            // the posted runnable, on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLoaded(result, originalIcon);
                    }
                }
            });
        }

    }


}
