/*
 * Lets the user pick an icon from a grid and saves it as the icon of a panel or of a cell through
 * the panel manager. onCreate reads the panel id, cell id, position and grid type from the
 * launching intent. init then finds the views, wires the listeners and fills the grid, in that
 * order, because the later steps use the views found first. In cell mode, four color buttons
 * replace the grid's data provider with icons of another color. Clicking an icon returns RESULT_OK
 * with the position, posts a sticky event that turns grid edit mode off, saves the name and
 * finishes. Back or up returns RESULT_CANCELED.
 */
package pl.fenvovex.fhome.radio.grid;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.fenvovex.fhomeradio.common.managers.ResourcesManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pl.fenvovex.fhome.radio.grid.events.ChangeEditGridModeEvent;
import pl.fenvovex.fhome.radio.grid.listeners.GridViewListenerImpl;
import pl.fenvovex.fhome.radio.grid.models.GridModel;
import pl.fenvovex.fhome.radio.grid.models.IconGridCell;
import pl.fenvovex.fhome.radio.grid.providers.DataProviderImpl;
import pl.fenvovex.fhome.radio.grid.utils.NavigationUtils;
import pl.fenvovex.fhome.radio.grid.views.GridView;

public class IconGridActivity extends BaseActivity {
    private final String TAG = IconGridActivity.class.getSimpleName();

    private View mWhiteColorContainer;
    private View mBlueColorContainer;
    private View mGreenColorContainer;
    private View mYellowColorContainer;

    private GridView mGridView;
    private IconGridType mIconGridType;
    private long mPanelId;
    private long mCellId;
    private int mPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon_grid);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.panel_change_icon_title);
            getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_arrow));
        }

        // Missing id and position extras fall back to 0.
        mPanelId = getIntent().getLongExtra(NavigationUtils.ChooseIconRequested.ARG_PANEL_ID, 0L);
        mCellId = getIntent().getLongExtra(NavigationUtils.ChooseIconRequested.ARG_CELL_ID, 0L);
        mPos = getIntent().getIntExtra(NavigationUtils.ChooseIconRequested.ARG_POS, 0);
        // Enum.valueOf throws if the type extra is absent (NullPointerException) or is not exactly
        // PANEL or CELL, so the caller must always send it.
        mIconGridType = IconGridType.valueOf(getIntent().getStringExtra(NavigationUtils.ChooseIconRequested.ARG_TYPE));

        init();
    }

    private void init() {
        findViews();
        confEvents();
        bindData();
    }

    private void findViews() {
        mGridView = findViewById(R.id.grid);
        mWhiteColorContainer = findViewById(R.id.iconColorWhite);
        mBlueColorContainer = findViewById(R.id.iconColorBlue);
        mGreenColorContainer = findViewById(R.id.iconColorGreen);
        mYellowColorContainer = findViewById(R.id.iconColorYellow);
    }

    private void confEvents() {
        mGridView.setGridViewListener(gridViewListener);

        mWhiteColorContainer.setOnClickListener(onClickListener);
        mBlueColorContainer.setOnClickListener(onClickListener);
        mGreenColorContainer.setOnClickListener(onClickListener);
        mYellowColorContainer.setOnClickListener(onClickListener);
    }

    private void bindData() {
        List<String> iconResourceNames = null;

        // Panel icons are loaded without a color, so the color pickers are hidden. Cell mode
        // starts on the white icon set.
        if (mIconGridType == IconGridType.PANEL) {
            //change visibility
            mWhiteColorContainer.setVisibility(View.GONE);
            mBlueColorContainer.setVisibility(View.GONE);
            mGreenColorContainer.setVisibility(View.GONE);
            mYellowColorContainer.setVisibility(View.GONE);

            iconResourceNames = EditorApplication.getResourcesManager().getAllResourcesPanel();
        } else {
            iconResourceNames = EditorApplication.getResourcesManager().getAllResourcesCellIconByColor(ResourcesManager.ResourceColorIconEnum.WHITE);
        }

        // A null list becomes empty, so an empty grid is still created and later calls on
        // mGridView do not meet a grid that was never built.
        if (iconResourceNames == null) {
            iconResourceNames = new ArrayList<>();
        }

        // Null names are skipped, so each grid item holds a real resource name.
        final List<GridModel> dataList = new ArrayList<>();
        for (String name : iconResourceNames) {
            if (name != null) {
                dataList.add(new IconGridCell(name));
            }
        }

        final int colCount = getResources().getInteger(R.integer.icon_grid_column_count);

        mGridView.setGridViewPosition(0);

        DataProviderImpl dataProvider = new DataProviderImpl(this, colCount, dataList);
        mGridView.createGrid(dataProvider, false);
        mGridView.setBackgroundColorBelowGrid(R.color.dark_grey_dialog_background);

    }

    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        // The cancel result carries mPanelId under the ChooseCellRequested position key.
        resultIntent.putExtra(NavigationUtils.ChooseCellRequested.ARG_POSITION, mPanelId);
        setResult(RESULT_CANCELED, resultIntent);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The toolbar up arrow goes through onBackPressed, so it returns the same cancel result as
        // the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The grid view gets the activity's resume, pause and destroy calls, since it cannot see
        // the activity lifecycle itself.
        mGridView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mGridView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mGridView.onDestroy();
    }

    /**
     * Each color button is matched by its view id and reloads the grid with that color set. A
     * click on any other id does nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iconColorWhite) {
                List<String> iconResourceNames = EditorApplication.getResourcesManager().getAllResourcesCellIconByColor(ResourcesManager.ResourceColorIconEnum.WHITE);
                updateGrid(iconResourceNames);
            } else if (v.getId() == R.id.iconColorBlue) {
                List<String> iconResourceNames = EditorApplication.getResourcesManager().getAllResourcesCellIconByColor(ResourcesManager.ResourceColorIconEnum.BLUE);
                updateGrid(iconResourceNames);
            } else if (v.getId() == R.id.iconColorGreen) {
                // The green button loads the MAGENTA resource set.
                List<String> iconResourceNames = EditorApplication.getResourcesManager().getAllResourcesCellIconByColor(ResourcesManager.ResourceColorIconEnum.MAGENTA);
                updateGrid(iconResourceNames);
            } else if (v.getId() == R.id.iconColorYellow) {
                List<String> iconResourceNames = EditorApplication.getResourcesManager().getAllResourcesCellIconByColor(ResourcesManager.ResourceColorIconEnum.YELLOW);
                updateGrid(iconResourceNames);
            }
        }
    };

    /**
     * Unlike bindData, a null list leaves the current grid as it is. The data provider is swapped
     * in place rather than the grid being rebuilt.
     */
    private void updateGrid(List<String> iconResourceNames) {
        if (iconResourceNames == null) {
            return;
        }

        final List<GridModel> dataList = new ArrayList<>();
        for (String name : iconResourceNames) {
            if (name != null) {
                dataList.add(new IconGridCell(name));
            }
        }

        final int colCount = getResources().getInteger(R.integer.icon_grid_column_count);

        DataProviderImpl dataProvider = new DataProviderImpl(this, colCount, dataList);
        mGridView.updateDataProvider(dataProvider);
    }


    /**
     * Handles the icon tap that ends the activity. The result and the edit-mode event are set
     * before the name is saved and finish is called.
     */
    private GridViewListenerImpl gridViewListener = new GridViewListenerImpl() {
        @Override
        public boolean onIconClick(String iconName) {
            Log.d(TAG, String.format("onIconClick(), name: %s", iconName));
            Intent resultIntent = new Intent();
            EventBus.getDefault().postSticky(new ChangeEditGridModeEvent(false));
            resultIntent.putExtra(NavigationUtils.ChooseIconRequested.ARG_POS, mPos);
            setResult(RESULT_OK, resultIntent);

            if (mIconGridType == IconGridType.PANEL) {
                EditorApplication.getPanelManager().updatePanelIconName(iconName, mPanelId);

            } else {
                // Cell icon names drop their last underscore segment. For example,
                // "light_bulb_white" splits to [light, bulb, white], and the loop runs for i=1
                // only, giving "light_bulb". A name with no underscore, such as "fan", is kept.
                // Null or empty names are passed on unchanged.
                String cellIconName = iconName;
                if (!TextUtils.isEmpty(iconName)) {
                    String[] split = iconName.split("_");

                    cellIconName = split[0];
                    // The loop stops before the last element, which is the part that gets dropped.
                    for (int i = 1; i < split.length - 1; i++) {
                        cellIconName = String.format("%1$s_%2$s", cellIconName, split[i]);
                    }
                }

                Log.d(TAG, String.format("after split: %s", cellIconName));

                EditorApplication.getPanelManager().updateCellIconName(cellIconName, mCellId);
            }

            finish();
            return true;
        }
    };

    public enum IconGridType {
        PANEL, CELL
    }
}
