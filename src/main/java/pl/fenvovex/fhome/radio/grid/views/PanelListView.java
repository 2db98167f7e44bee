/*
 * A vertical layout that inflates a sliding-up sheet holding a list of panels and lets the user
 * pick one. Each expand() rebuilds the list from the application's panel manager, minus an
 * optional excluded panel, and then opens the sheet. A click on a row hands the chosen panel to
 * the listener and collapses the sheet. Dragging by touch is turned off, so the sheet moves only
 * through expand(), collapsed() or a click on the faded area.
 */
package pl.fenvovex.fhome.radio.grid.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

import pl.com.fenvovex.fhome.db.dao.Panel;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.R;

public class PanelListView extends LinearLayout {

    private final int ICON_COLUMN_COUNT = 4;
    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    private ListView mListView;
    private PanelListViewListener mIconGridViewListener;
    private ArrayAdapter<Panel> mAdapter;
    private Panel mExcludedPanel;

    private final String TAG = PanelListView.class.getSimpleName();

    public PanelListView(Context context) {
        super(context);
        init();
    }

    public PanelListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PanelListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setWeightSum(1);
        // The layout is attached to this view, so its children become children of this layout; it
        // must come before findViews(), which looks them up.
        LayoutInflater.from(getContext()).inflate(R.layout.view_panel_list, this, true);
        findViews();
        confEvents();
    }

    /**
     * Takes effect only on the next expand(), because the list is built in bindData().
     */
    public void setExludePanel(Panel panel) {
        mExcludedPanel = panel;
    }

    private void findViews() {
        mSlidingUpPanelLayout = findViewById(R.id.sliding_layout);
        mListView = findViewById(R.id.listView);
    }

    private void confEvents() {
        mSlidingUpPanelLayout.setFadeOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSlidingUpPanelLayout.setPanelState(PanelState.COLLAPSED);
            }
        });
        // With touch off, the sheet opens and closes only from code or from the fade click above.
        mSlidingUpPanelLayout.setTouchEnabled(false);
    }

    private void bindData() {
        // A copy is taken so that removing the excluded panel does not change the manager's own
        // list.
        List<Panel> panels = new ArrayList<>(EditorApplication.getPanelManager().getPanels());
        if(mExcludedPanel != null) {
            // Removes only the first element equal to the excluded panel.
            panels.remove(mExcludedPanel);
        }
        // ArrayAdapter shows each panel's toString() in the listPanelItemName text view.
        mAdapter = new ArrayAdapter<>(getContext(), R.layout.list_item_panel,R.id.listPanelItemName, panels);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(onItemClickListener);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            Log.d(TAG, String.format("onIconClick(), position: %d", position));

            if (mIconGridViewListener != null) {
                // The position indexes the list built by the last bindData(), so it already skips
                // the excluded panel.
                mIconGridViewListener.onSelectedItem(mAdapter.getItem(position));
            }

            collapsed();
        }
    };

    public void expand() {
        // The list is rebuilt on every open, so changes in the panel manager show up each time.
        bindData();
        mSlidingUpPanelLayout.setPanelState(PanelState.EXPANDED);
    }

    public void collapsed() {
        mSlidingUpPanelLayout.setPanelState(PanelState.COLLAPSED);
    }

    public boolean isExpanded() {
        return mSlidingUpPanelLayout.getPanelState() == PanelState.EXPANDED;
    }

    public void setPanelListViewListener(PanelListViewListener iconGridViewListener) {
        this.mIconGridViewListener = iconGridViewListener;
    }

    public interface PanelListViewListener {
        void onSelectedItem(Panel panel);
    }

}
