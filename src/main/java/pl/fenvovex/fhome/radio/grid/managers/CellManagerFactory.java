package pl.fenvovex.fhome.radio.grid.managers;

import android.util.Log;

import pl.com.fenvovex.fhome.db.util.Constant;
import pl.com.fenvovex.fhome.db.util.Version;

class CellManagerFactory {

    private static final String TAG = PanelManagerFactory.class.getSimpleName();

    private static final Version DEFAULT_VERSION = new Version(Constant.DEFAULT_HOMER_VERSION_CODE);

    private static final CellManager DEFAULT_MANAGER = new CellManagerV1();
    private static final CellManager MANAGER_V2 = new CellManagerV2();
    private static final CellManager MANAGER_V3 = new CellManagerV3();

    /**
     * Compares the build version with 2.4.0: newer gives V3, exactly 2.4.0 gives V2, older gives
     * V1. Only compareTo results of exactly HIGHER and SAME are matched; any other value falls to V1. The
     * returned managers are shared static instances.
     */
    public static CellManager get(String buildVersion) {
        int comparison = new Version(buildVersion).compareTo(DEFAULT_VERSION);
        if (comparison == Version.HIGHER) {
            Log.d(TAG, String.format("returning cellManager V3 for homer version %s", buildVersion));
            return MANAGER_V3;
        } else if (comparison == Version.SAME) {
            Log.d(TAG, String.format("returning cellManager V2 for homer version %s", buildVersion));
            return MANAGER_V2;
        } else {
            Log.d(TAG, String.format("returning default cellManager for homer version %s", buildVersion));
            return DEFAULT_MANAGER;
        }
    }

}
