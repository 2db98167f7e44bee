/*
 * A relative layout that hosts a view pager and a tab strip paging through the panels held by the
 * application's panel manager, with one fragment per panel from PanelsPagerAdapter. The host
 * supplies the fragment manager and edit permission through confView() or onResume(), which build
 * the adapter. It then calls initEvents() to start listening for page changes and dispose() to
 * stop. When a page is selected, that panel's server ID is saved as the current connection's last
 * panel, and the listener and the page's fragment are told. Edit-cell mode locks paging and tabs
 * and posts a sticky event, and the current page survives instance-state save and restore.
 */
package pl.fenvovex.fhome.radio.grid.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.fenvovex.fhomeradio.common.utils.TabLayoutUtils;
import com.fenvovex.fhomeradio.common.views.CustomTabLayout;
import com.fenvovex.fhomeradio.common.views.CustomViewPager;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.greenrobot.eventbus.EventBus;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.Panel;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.R;
import pl.fenvovex.fhome.radio.grid.adapters.PanelsPagerAdapter;
import pl.fenvovex.fhome.radio.grid.events.ChangeEditGridModeEvent;
import pl.fenvovex.fhome.radio.grid.fragments.BasePagerFragment;
import pl.fenvovex.fhome.radio.grid.fragments.EditorPanelFragment;

public class PanelsPagerView extends RelativeLayout {

    private static final int PAGER_OFF_SCREEN_PAGE_LIMIT = 2;
    private static final int PAGE_CHANGE_ACTION_DELAY_MILLIS = 200;
    private final String TAG = PanelsPagerView.class.getSimpleName();
    private final String ARG_VIEW_STATE = "arg_view_state";
    private final String ARG_CURRENT_POS = "arg_current_pos";
    private CustomViewPager mPanelsViewPager;
    private CustomTabLayout mTabLayout;
    private PanelsPagerAdapter mPanelsPagerAdapter;
    /**
     * A value of -1 means no known position; it is set by state restore and by page selection and
     * is read in onResume().
     */
    private int mPosition = -1;
    private FragmentManager mFragmentManager;
    private PanelsPagerViewListener mPanelsPagerViewListener;
    private boolean mCanEdit;

    public interface PanelsPagerViewListener {
        void onPageChange(int position, Panel panel);
    }

    public PanelsPagerView(Context context) {
        super(context);
        init();
    }

    public PanelsPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PanelsPagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_panels_pager, this, true);
        findViews();
    }

    private void findViews() {
        mPanelsViewPager = findViewById(R.id.pager);
        mTabLayout = findViewById(R.id.sliding_tabs);
        // Links the tabs to the pager so that each page gets a tab and tab clicks change pages.
        mTabLayout.setupWithViewPager(mPanelsViewPager);
    }

    public void confView(FragmentManager fragmentManager, boolean canEdit) {
        Log.d(TAG, "confView()");
        mCanEdit = canEdit;
        mFragmentManager = fragmentManager;
        // Starts outside edit-cell mode; if no adapter exists yet, this only re-enables paging and
        // tabs and posts no event.
        canEditCellMode(false);
        updatePanels();
    }

    public void onResume(final FragmentManager fragmentManager, boolean canEdit) {
        mCanEdit = canEdit;
        mFragmentManager = fragmentManager;
        // The panel list is refreshed before it is read, so the new adapter sees current panels.
        EditorApplication.getPanelManager().refresh();
        List<Panel> panels = EditorApplication.getPanelManager().getPanels();
        if (hasPanels()) {
            if (mPanelsViewPager != null) {
                // Clearing the adapter first makes the pager drop the old adapter before the new
                // one with fresh panels is set.
                mPanelsViewPager.setAdapter(null);
                mPanelsPagerAdapter = new PanelsPagerAdapter(mFragmentManager, mCanEdit, panels);
                mPanelsViewPager.setAdapter(mPanelsPagerAdapter);
            } else {
                mPanelsPagerAdapter.updatePanelsList(panels);
            }

            // Returns to the page that was restored from saved state or last selected.
            if (mPosition != -1) {
                mPanelsViewPager.setCurrentItem(mPosition);
            }
        }
    }

    public boolean hasPanels() {
        // CollectionUtils.isNotEmpty is false for both a null and an empty list.
        return CollectionUtils.isNotEmpty(EditorApplication.getPanelManager().getPanels());
    }

    public void initEvents() {
        mPanelsViewPager.addOnPageChangeListener(onPageChangeListener);
    }

    public void dispose(boolean clearProviders) {
        mPanelsViewPager.removeOnPageChangeListener(onPageChangeListener);
        // Panel-manager providers are cleared only when the caller asks.
        if(clearProviders) {
            EditorApplication.getPanelManager().clearProviders();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        // The parent's state is wrapped in a Bundle next to the current page index.
        bundle.putParcelable(ARG_VIEW_STATE, super.onSaveInstanceState());
        bundle.putInt(ARG_CURRENT_POS, mPanelsViewPager.getCurrentItem());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle goes to the parent unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Bundle.getInt returns 0 when the key is absent.
            mPosition = bundle.getInt(ARG_CURRENT_POS);
            state = bundle.getParcelable(ARG_VIEW_STATE);
        }
        super.onRestoreInstanceState(state);
    }

    public void updatePanels() {
        Log.d(TAG, "updatePanels()");
        if (hasPanels()) {
            if (mPanelsViewPager != null) {
                // The first call creates the adapter; later calls swap in the current panel list
                // and refresh only the fragment on the current page.
                if (mPanelsPagerAdapter == null) {
                    mPanelsPagerAdapter = new PanelsPagerAdapter(mFragmentManager, mCanEdit, EditorApplication.getPanelManager().getPanels());
                    mPanelsViewPager.setAdapter(mPanelsPagerAdapter);
                } else {
                    mPanelsPagerAdapter.updatePanelsList(EditorApplication.getPanelManager().getPanels());
                    mPanelsPagerAdapter.getItem(mPanelsViewPager.getCurrentItem()).updateData();
                }
            }
        }
    }

    public void updatePanel(int position) {
        if (hasPanels()) {
            // When the adapter is first created here, the position is not used.
            if (mPanelsPagerAdapter == null) {
                mPanelsPagerAdapter = new PanelsPagerAdapter(mFragmentManager, mCanEdit, EditorApplication.getPanelManager().getPanels());
                mPanelsViewPager.setAdapter(mPanelsPagerAdapter);
            } else {
                mPanelsPagerAdapter.getItem(position).updateData();
            }

        }
    }

    /**
     * Posts a smooth page change to the given position if the adapter has that page.
     *
     * @param pos Page position to show.
     */
    public void setCurrentItem(final int pos) {
        if (mPanelsPagerAdapter == null) {
            Log.e(TAG, "mPanelsPagerAdapter is null");
            return;
        }
        // Pages at or past the count are skipped without a message; with 3 pages, pos 3 is
        // ignored.
        if (mPanelsPagerAdapter.getCount() > pos) {
            // Posting delays the change until the pager's message queue runs it, after the work
            // already queued there.
            mPanelsViewPager.post(new Runnable() {
                @Override
                public void run() {
                    mPanelsViewPager.setCurrentItem(pos, true);
                }
            });
        }
    }

    public int getCurrentPos() {
        // Returns 0 when there is no pager.
        return mPanelsViewPager != null ? mPanelsViewPager.getCurrentItem() : 0;
    }

    public BasePagerFragment getCurrentFragment() {
        return mPanelsPagerAdapter != null && mPanelsViewPager != null ? mPanelsPagerAdapter.getItem(mPanelsViewPager.getCurrentItem()) : null;
    }

    public void canEditCellMode(final boolean isEditCellMode) {
        // Edit-cell mode turns swiping and tab selection off; leaving it turns them back on.
        mPanelsViewPager.setPagingEnabled(!isEditCellMode);
        mTabLayout.setPagingEnabled(!isEditCellMode);
        TabLayoutUtils.enableTabs(mTabLayout, !isEditCellMode);
        if (mPanelsPagerAdapter != null && mPanelsViewPager != null) {
            BasePagerFragment currentFragment = mPanelsPagerAdapter.getItem(mPanelsViewPager.getCurrentItem());
            // The current editor fragment is told directly, and the sticky event reaches other
            // subscribers, including ones that register later.
            if (currentFragment instanceof EditorPanelFragment) {
                ((EditorPanelFragment) currentFragment).onEditModeChangeEventHandler(
                        new ChangeEditGridModeEvent(isEditCellMode));
            }
            EventBus.getDefault().postSticky(new ChangeEditGridModeEvent(isEditCellMode));
        }
    }

    public void notifyDataSetChanged() {
        if (mPanelsPagerAdapter != null) {
            mPanelsPagerAdapter.notifyDataSetChanged();
        }
    }

    public boolean isCanEditCellMode() {
        // Derived from the pager's paging flag, so it is true while edit-cell mode is on.
        return !mPanelsViewPager.isPagingEnabled();
    }

    /**
     * Listener fired when the pager page changes.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(final int position) {
            Log.d(TAG, "onPageSelected(), " + position);
            // Stored so that onResume() can return to this page.
            mPosition = position;

            // save the active panel in current network connection
            NetworkConnection currentNetworkConnection = NetworkConnectionManager.instance().getCurrentConnection();
            // The page's panel ID is stored as the connection's last panel ID, also when the
            // connection has none yet.
            if (currentNetworkConnection != null) {
                // The adapter's server ID for this page is stored as text and saved with update().
                currentNetworkConnection.setLastPanelID(String.valueOf(mPanelsPagerAdapter.getPanelServerID(position)));
                currentNetworkConnection.update();

                List<Panel> panels = EditorApplication.getPanelManager().getPanels();
                // Guards against a panel list shorter than the pager's pages; with 2 panels,
                // position 2 is skipped.
                if (mPosition < panels.size()) {
                    Panel currentPanel = panels.get(mPosition);
                    if (mPanelsPagerViewListener != null) {
                        mPanelsPagerViewListener.onPageChange(mPosition, currentPanel);
                    }
                    // The fragment gets the same panel that the listener received.
                    final BasePagerFragment currentFragment = mPanelsPagerAdapter.getItem(mPosition);
                    if (currentFragment != null) {
                        currentFragment.setCurrentPage(currentPanel);
                    }
                }
            }
        }

        @Override
        public void onPageScrolled(final int position, float positionOffset, final int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            Log.d(TAG, "onPageScrollStateChanged() state=" + state);
        }
    };

    public void setPanelsPagerViewListener(PanelsPagerViewListener panelsPagerViewListener) {
        this.mPanelsPagerViewListener = panelsPagerViewListener;
    }

    public boolean onBackPressed() {
        // Delegates back handling to the current page's fragment; false when there is no adapter
        // or no fragment.
        return mPanelsPagerAdapter != null && mPanelsPagerAdapter.getItem(mPanelsViewPager.getCurrentItem()) != null && mPanelsPagerAdapter.getItem(mPanelsViewPager.getCurrentItem()).onBackPressed();
    }
}
