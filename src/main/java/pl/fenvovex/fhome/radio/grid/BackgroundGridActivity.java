package pl.fenvovex.fhome.radio.grid;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import pl.fenvovex.fhome.radio.grid.listeners.GridViewListenerImpl;
import pl.fenvovex.fhome.radio.grid.models.GridModel;
import pl.fenvovex.fhome.radio.grid.models.IconGridCell;
import pl.fenvovex.fhome.radio.grid.providers.DataProviderImpl;
import pl.fenvovex.fhome.radio.grid.utils.NavigationUtils;
import pl.fenvovex.fhome.radio.grid.views.GridView;

/**
 * Grid of the default backgrounds (the icon_background_* drawables). A tap returns RESULT_OK with
 * the picture's resource uri under ChooseDefaultBackgroundRequested.ARG_URI_IMAGE.
 */
public class BackgroundGridActivity extends BaseActivity {
    private final String TAG = BackgroundGridActivity.class.getSimpleName();

    private GridView mGridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_grid);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.choose_load_image_title);
            getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_arrow));
        }

        mGridView = findViewById(R.id.grid);
        mGridView.setGridViewListener(gridViewListener);

        // IconItemViewHolder shows the "_thumb" variant of each background.
        List<String> backgroundNames = EditorApplication.getResourcesManager().getAllResourcesBackground();
        final List<GridModel> dataList = new ArrayList<>();
        if (backgroundNames != null) {
            for (String name : backgroundNames) {
                dataList.add(new IconGridCell(name));
            }
        }

        final int colCount = getResources().getInteger(R.integer.icon_grid_column_count);
        mGridView.setGridViewPosition(0);
        mGridView.createGrid(new DataProviderImpl(this, colCount, dataList), false);
        mGridView.setBackgroundColorBelowGrid(R.color.dark_grey_dialog_background);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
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

    private GridViewListenerImpl gridViewListener = new GridViewListenerImpl() {
        @Override
        public boolean onIconClick(String iconName) {
            Log.d(TAG, String.format("onIconClick(), name: %s", iconName));
            int resId = EditorApplication.getResourcesManager().getSpecificIconResId(BackgroundGridActivity.this, iconName);
            if (resId == 0) {
                return false;
            }
            Uri uri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(getPackageName())
                    .appendPath(String.valueOf(resId))
                    .build();
            Intent resultIntent = new Intent();
            resultIntent.putExtra(NavigationUtils.ChooseDefaultBackgroundRequested.ARG_URI_IMAGE, uri);
            setResult(RESULT_OK, resultIntent);
            finish();
            return true;
        }
    };
}
