package pl.fenvovex.fhome.radio.grid;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.fenvovex.fhomeradio.common.CommonApplication;

import java.util.HashMap;
import java.util.Map;

import pl.com.fenvovex.fhome.db.customtype.Orientation;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.fenvovex.fhome.radio.grid.managers.PanelManager;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerFactory;

/**
 * Application level of the panel grid and editor: gives the panel manager of the current
 * connection and the cell font size of a panel.
 */
public class EditorApplication extends CommonApplication {

    /**
     * A cell's value font takes this part of the cell's width.
     */
    private static final float FONT_VS_CELL_WIDTH_RATIO = 0.15f;

    private static EditorApplication mInstance;

    /**
     * Font sizes in px, by orientation and column count.
     */
    private final Map<String, Integer> mFontSizes = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static EditorApplication getInstance() {
        return mInstance;
    }

    /**
     * The manager for the current connection's server version and UUID, or the default one when
     * there is no current connection.
     */
    public static PanelManager getPanelManager() {
        NetworkConnection connection = NetworkConnectionManager.instance().getCurrentConnection();
        if (connection == null) {
            return PanelManagerFactory.getDefault();
        }
        return PanelManagerFactory.get(connection.getHomerVersion(), connection.getDeviceUUID());
    }

    public static int getFontSizeForPanel(Orientation orientation, int columnCount) {
        String key = orientation + "_" + columnCount;
        Integer fontSize = mInstance.mFontSizes.get(key);
        if (fontSize == null) {
            DisplayMetrics metrics = mInstance.getResources().getDisplayMetrics();
            boolean landscape = mInstance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // The display's sides swap when the panel's orientation is not the current one.
            int width = (orientation == Orientation.LANDSCAPE) == landscape
                    ? metrics.widthPixels : metrics.heightPixels;
            fontSize = Math.round(width / (float) Math.max(columnCount, 1) * FONT_VS_CELL_WIDTH_RATIO);
            mInstance.mFontSizes.put(key, fontSize);
        }
        return fontSize;
    }

    /**
     * Drops the sizes kept for this column count, so they are worked out again for the panel.
     */
    public static void clearFontSizeForPanel(Long panelId, Integer columnCount) {
        for (Orientation orientation : Orientation.values()) {
            mInstance.mFontSizes.remove(orientation + "_" + columnCount);
        }
    }
}
