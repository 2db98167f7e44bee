/*
 * Base for pager page fragments that build a GridView from a data provider fetched on a worker
 * thread, so switching pages stays smooth. A subclass calls loadData with its grid view and page
 * position. The worker waits for the subclass's getGridLoadDelay, asks the panel manager for a
 * provider, and posts the result to the main-thread handler. On the main thread, postLoad either
 * creates the grid or swaps its provider, hides the progress bar and calls the setEditMode hook.
 * Only one load is tracked at a time; starting a new load or calling cancelLoadingData sets the
 * previous worker's cancel flag.
 */
package pl.fenvovex.fhome.radio.grid.fragments;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import pl.com.fenvovex.fhome.db.customtype.Orientation;
import pl.com.fenvovex.fhome.db.dao.Panel;
import pl.com.fenvovex.fhome.db.util.ConfigurationUtils;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.R;
import pl.fenvovex.fhome.radio.grid.providers.DataProviderImpl;
import pl.fenvovex.fhome.radio.grid.views.GridView;

/**
 * Base fragment for pager pages that load their cell grid in a background thread
 */
public abstract class BasePagerFragment extends Fragment {
    private static final String TAG = BasePagerFragment.class.getSimpleName(); //$NON-NLS-1$
    /**
     * The handler is bound to the main looper so the worker thread can hand view updates back to
     * the UI thread.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    protected ProgressBar mLoadingProgress;
    /**
     * Holds the most recent worker so the next loadData or cancelLoadingData can flag it; null
     * when no load is tracked.
     */
    private LoadDataThread mCurrentLoadDataThread;

    static protected Orientation getCurrentOrientation() {
        // Reads the orientation through the application context, so it works even when the
        // fragment is not attached.
        return ConfigurationUtils.getCurrentOrientation(EditorApplication.context());
    }

    abstract public void setCurrentPage(Panel panel);

    abstract public void updateData();

    abstract public void scrolledPage();

    abstract public boolean onBackPressed();

    abstract public void save();

    /**
     * get grid load delay - timer to load grid with headers
     *
     * @return grid load delay
     */
    abstract public int getGridLoadDelay();

    protected void findViews(View view) {
        // The layout may have no loadingProgress view; every later use of mLoadingProgress checks
        // for null first.
        mLoadingProgress = (ProgressBar) view.findViewById(R.id.loadingProgress);
        if (mLoadingProgress != null) {
            mLoadingProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.accent), PorterDuff.Mode.MULTIPLY);
            mLoadingProgress.setInterpolator(new AccelerateDecelerateInterpolator());
        }
    }


    /**
     * load data to cell grid, read data from database works in thread
     */
    protected void loadData(final GridView view, final int position, boolean canEdit) {
        Log.d(TAG, "loadData()"); //$NON-NLS-1$
        // Flags any earlier worker before starting a new one, so an older, slower load does not
        // overwrite the newer page data if it has not yet posted its result.
        cancelLoadingData();
        mCurrentLoadDataThread = new LoadDataThread(view, position, canEdit);
        mCurrentLoadDataThread.start();
    }

    protected void cancelLoadingData() {
        // Cancellation is cooperative: the thread is neither interrupted nor joined. The worker
        // checks the flag before sleeping, before fetching the provider and before posting. A
        // postLoad that is already queued still runs.
        if (mCurrentLoadDataThread != null) {
            mCurrentLoadDataThread.cancel();
            mCurrentLoadDataThread = null;
        }
    }

    /**
     * An empty hook that postLoad calls after a load, only when a progress bar exists; subclasses
     * may override it.
     */
    protected void setEditMode() {

    }

    /**
     * load data in thread to better smooth animation when change panel/page
     */
    private class LoadDataThread extends Thread {

        /**
         * A weak reference keeps a finished or destroyed page's grid view from being held by the
         * thread; postLoad skips the grid update if the view has been collected.
         */
        private WeakReference<GridView> mGridView;
        private int mPosition;
        private boolean mCanEdit;
        /**
         * Volatile so a cancel set on the main thread is seen by this worker without locking.
         */
        private volatile boolean mCanceled;

        public LoadDataThread(GridView gridView, int position, boolean canEdit) {
            this.mGridView = new WeakReference<GridView>(gridView);
            this.mPosition = position;
            this.mCanEdit = canEdit;
        }

        public void cancel() {
            mCanceled = true;
        }

        @Override
        public void run() {
            Log.d(TAG, "LoadDataThread mCanceled=" + mCanceled); //$NON-NLS-1$
            if (mCanceled) return;
            try {
                // The delay comes from the subclass, for example 400 ms in PanelFragment. An
                // interrupt is only logged, and loading continues after it.
                Thread.sleep(getGridLoadDelay());
            } catch (InterruptedException e) {
                Log.e(TAG, "LoadDataThread InterruptedException ", e); //$NON-NLS-1$
            }
            Log.d(TAG, "2 LoadDataThread mCanceled=" + mCanceled); //$NON-NLS-1$
            DataProviderImpl dataProvider = null;
            if (!mCanceled) {
                try {
                    // Any exception here is logged and leaves dataProvider null, which takes the
                    // branch that only hides the progress bar.
                    dataProvider = EditorApplication.getPanelManager().getCellProviderForCell(EditorApplication.context(), mPosition, mCanEdit);
                } catch (Exception e) {
                    Log.e(TAG, "LoadDataThread.run() load provider", e); //$NON-NLS-1$
                }
            }
            Log.d(TAG, "3 LoadDataThread mCanceled=" + mCanceled); //$NON-NLS-1$
            // Both a failed fetch and a cancel end the same way: the spinner is hidden on the main
            // thread and the grid is left untouched.
            if (dataProvider == null || mCanceled) {
                if (mLoadingProgress != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingProgress.setVisibility(View.GONE);
                        }
                    });
                }
            } else {
                // dataProvider is final to pass into runnable in handler
                final DataProviderImpl finalDataProvider = dataProvider;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        postLoad(finalDataProvider);
                    }
                });
            }
        }

        /**
         * after load update view
         *
         * @param dataProvider - data provider
         */
        private void postLoad(DataProviderImpl dataProvider) {
            long start = System.currentTimeMillis();
            // The grid view may be gone by the time this runs on the main thread; the position,
            // grid and provider are then left as they are.
            GridView gridView = mGridView.get();
            if (gridView != null) {
                gridView.setGridViewPosition(mPosition);
                if (dataProvider != null) {
                    // The first load builds the grid with the edit flag. Later loads for the same
                    // view only replace its provider, and the edit flag is not passed again.
                    if (gridView.getDataProvider() == null)
                        gridView.createGrid(dataProvider, mCanEdit);
                    else gridView.updateDataProvider(dataProvider);
                }
            }
            Log.d(TAG, String.format("onPostExecute() position: %d", mPosition)); //$NON-NLS-1$
            if (mLoadingProgress != null) {
                mLoadingProgress.setVisibility(View.GONE);
                // setEditMode runs only when a progress bar exists, so layouts without one never
                // get the hook.
                BasePagerFragment.this.setEditMode();
            }
            Log.d(TAG, "postLoad() execution time=" + (System.currentTimeMillis() - start)); //$NON-NLS-1$
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Asks the panel manager to clear its providers on every configuration change. Subclasses
        // that reload afterwards, such as PanelFragment, must call super first so the new load
        // comes after this.
        EditorApplication.getPanelManager().clearProvidersAfterRefresh();
    }
}
