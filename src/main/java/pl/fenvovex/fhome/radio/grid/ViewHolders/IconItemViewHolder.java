/*
 * Binds a grid cell that shows one image, loading the drawable on its own thread and setting it on
 * the main thread. Each bind cancels the previous loader, then picks a layout from the icon name.
 * Names containing "icon_background_" get center-crop scaling, no padding and a margin on every
 * side, and load their "_thumb" variant through the resources manager. Other names restore the
 * scale type, padding and margins captured in the constructor and load through DrawableUtils.
 */
package pl.fenvovex.fhome.radio.grid.ViewHolders;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.R;
import pl.fenvovex.fhome.radio.grid.models.GridModel;
import pl.fenvovex.fhome.radio.grid.models.IconGridCell;
import pl.fenvovex.fhome.radio.grid.utils.DrawableUtils;

public class IconItemViewHolder extends BaseViewHolder {

	private static final String TAG = "IconItemViewHolder";

	private ImageView mIvIcon;
	private String lastIcon;
	/**
	 * Loader for the most recent bind; each new bind cancels it before replacing it.
	 */
	private LoadAsyncTask loadAsyncTask;
	/**
	 * Bound to the main looper so the drawable is always set on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Defaults captured once in the constructor, so a holder recycled from a background cell can
	 * be put back to the normal icon layout.
	 */
	private ImageView.ScaleType mDefaultScaleType;
	private int[] mDefaultPadding;
	private int[] mDefaultMargins;

	private enum ResourceType {
		ICON, BACKGROUND
	}

	/**
	 * A plain Thread: run loads synchronously, then hands the result to the main handler unless it
	 * was cancelled.
	 */
	private class LoadAsyncTask extends Thread {
		private final String name;
		private final ResourceType resourceType;
        /**
         * Volatile because cancel is written on the main thread and read on the loader thread.
         */
        private volatile boolean cancel;

		private LoadAsyncTask(String name, ResourceType resourceType) {
			this.name = name;
			this.resourceType = resourceType;
			this.cancel = false;
		}

        public void cancel(boolean cancel){
		    this.cancel = cancel;
        }

		public void run(){
			super.run();
			final Drawable result = doInBackground();
			// First check: skips posting when a new bind cancelled this loader while the load was
			// running.
			if(!cancel) {
				onPostExecute(result);
			}
		}

		private Drawable doInBackground() {
			if (ResourceType.ICON.equals(resourceType)) {
				return DrawableUtils.getIconSynchronously(EditorApplication.context(), name);
			} else if (ResourceType.BACKGROUND.equals(resourceType)){
				return EditorApplication.getResourcesManager().getSpecificIconSynchronously(EditorApplication.context(), name);
			} else {
				Log.e(TAG, "icon type not found");
				return null;
			}
		}

		private void onPostExecute(final Drawable result) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Second check covers a cancel that lands after the post but before the
						// runnable runs, so a recycled holder never shows a stale image.
						if (!cancel) {
							mIvIcon.setImageDrawable(result);
						}
					}
				});
			}
		}
	}

	public IconItemViewHolder(View itemView, boolean isGridSquare) {
		super(itemView, isGridSquare);

		mIvIcon = (ImageView) itemView.findViewById(R.id.icIcon);
		// These reads must come before any bindData, which changes scale type, padding and
		// margins.
		mDefaultScaleType = mIvIcon.getScaleType();
		mDefaultPadding = new int[]{mIvIcon.getPaddingLeft(), mIvIcon.getPaddingTop(), mIvIcon.getPaddingRight(), mIvIcon.getPaddingBottom()};
		// The cast needs the icon's parent to be a FrameLayout; any other parent type throws
		// ClassCastException here.
		FrameLayout.LayoutParams defaultParams = (FrameLayout.LayoutParams) mIvIcon.getLayoutParams();
		mDefaultMargins = new int[]{defaultParams.leftMargin, defaultParams.topMargin, defaultParams.rightMargin, defaultParams.bottomMargin};
	}

	@Override
	public void onDispose() {
		super.onDispose();
		// nothing to do here
	}

	@Override
	public void bindData(GridModel model, int height, int mode, int position, boolean horizontal) {
		onDispose();

		super.bindData(model, height, mode, position, horizontal);

		// Other model types return after the base binding, with the image and any running loader
		// left as they were.
		if (!(model instanceof IconGridCell)) {
			return;
		}
		IconGridCell cell = (IconGridCell) model;
		lastIcon = cell.getIconName();
		// Cancelled before the new loader starts, so the older result cannot overwrite the new
		// one.
		if (loadAsyncTask != null) {
            loadAsyncTask.cancel(true);
			loadAsyncTask = null;
		}

		// A null name takes the else branch and is passed to the ICON loader unchanged.
		if (cell.getIconName() != null && cell.getIconName().contains("icon_background_")) {
			mIvIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Twice the divider size; for example a 1 px divider gives a 2 px margin on each side.
			int mBackgroundOffsetForSelected = EditorApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.divider) * 2;
			mIvIcon.setPadding(0, 0, 0, 0);
			((FrameLayout.LayoutParams) mIvIcon.getLayoutParams()).setMargins(mBackgroundOffsetForSelected, mBackgroundOffsetForSelected, mBackgroundOffsetForSelected, mBackgroundOffsetForSelected);
			// For example "icon_background_x" loads "icon_background_x_thumb".
			loadAsyncTask = new LoadAsyncTask(cell.getIconName() + "_thumb", ResourceType.BACKGROUND);
		} else {
			mIvIcon.setScaleType(mDefaultScaleType);
			mIvIcon.setPadding(mDefaultPadding[0], mDefaultPadding[1], mDefaultPadding[2], mDefaultPadding[3]);
			((FrameLayout.LayoutParams) mIvIcon.getLayoutParams()).setMargins(mDefaultMargins[0], mDefaultMargins[1], mDefaultMargins[2], mDefaultMargins[3]);
			loadAsyncTask = new LoadAsyncTask(cell.getIconName(), ResourceType.ICON);
		}

		// The holder is marked initialized at once, before the image arrives.
		loadAsyncTask.start();
		setInitialized(true);
	}

	/**
	 * Strips every "_thumb" from the name and applies the image only if the result equals
	 * lastIcon, e.g. "icon_background_x_thumb" matches "icon_background_x".
	 */
	private void updateIcon(Drawable image, String iconName) {
		final String iconNameWithoutThumb = iconName.replace("_thumb", "");
		if (lastIcon.equals(iconNameWithoutThumb)) {
			mIvIcon.setImageDrawable(image);
			setInitialized(true);
		}
	}
}
