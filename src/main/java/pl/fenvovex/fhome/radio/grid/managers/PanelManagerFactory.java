/*
 * Chooses which of four shared panel managers serves a server by parsing its version string and
 * comparing it with a default version. A lower version gets V1, an equal one gets V2, and a higher
 * one gets V3 or V4 depending on a prefix check. The managers are static and created once, so
 * every caller for the same version shares one instance and its state. The static lastUuid carries
 * over between calls, so get can tell when the caller moves to a different uuid and pause the
 * managers it does not return.
 */
package pl.fenvovex.fhome.radio.grid.managers;

import android.util.Log;

import pl.com.fenvovex.fhome.db.util.Constant;
import pl.com.fenvovex.fhome.db.util.Version;

public class PanelManagerFactory {
    private static final String TAG = PanelManagerFactory.class.getSimpleName();

    /**
     * Reference point for get: versions below it map to V1, equal ones to V2, and higher ones to
     * V3 or V4.
     */
    private static final Version DEFAULT_VERSION = new Version(Constant.DEFAULT_HOMER_VERSION_CODE);

    /**
     * Created once at class load; get and getDefault return these instances and never build new
     * ones.
     */
    private static final PanelManager DEFAULT_MANAGER = new PanelManagerV1();
    private static final PanelManager MANAGER_V2 = new PanelManagerV2();
    private static final PanelManager MANAGER_V3 = new PanelManagerV3();
    private static final PanelManager MANAGER_V4 = new PanelManagerV4();

    /**
     * Uuid from the previous get call, read by anotherManager; it starts as null, so the first
     * call with a non-null uuid counts as a switch.
     */
    private static String lastUuid = null;

    private enum PanelManagerVersion {V1, V2, V3, V4}


    /**
     * Each branch logs, pauses the other three managers only on a uuid switch, and returns its own
     * manager.
     */
    public static PanelManager get(String version, String uuid) {

        Log.d(TAG, "uuid: " + uuid);

        Version testedVersion = new Version(version);

        int c = testedVersion.compareTo(DEFAULT_VERSION);

        // This must be read before lastUuid is overwritten below. A non-null uuid that
        // differs, ignoring case, from the previous one counts as a switch, and then every manager
        // except the returned one is paused. A null uuid never causes pausing, but it clears the
        // stored uuid.
        boolean isAnotherManager = anotherManager(uuid);
        lastUuid = uuid;

        if (c == Version.HIGHER) {
            // A higher version whose text begins with the newer code prefix selects V3; any other
            // higher version selects V4.
            if (version.startsWith(Constant.NEWER_HOMER_VERSION_CODE)) {
                Log.d(TAG, String.format("returning panelManager V3 for homer version %s", version));
                if (isAnotherManager) {
                    DEFAULT_MANAGER.pause();
                    MANAGER_V2.pause();
                    MANAGER_V4.pause();
                }
                return MANAGER_V3;
            } else {
                Log.d(TAG, String.format("returning panelManager V4 for homer version %s", version));
                if (isAnotherManager) {
                    DEFAULT_MANAGER.pause();
                    MANAGER_V2.pause();
                    MANAGER_V3.pause();
                }
                return MANAGER_V4;
            }
        } else if (c == Version.SAME) {
            Log.d(TAG, String.format("returning panelManager V2 for homer version %s", version));
            if (isAnotherManager) {
                DEFAULT_MANAGER.pause();
                MANAGER_V3.pause();
                MANAGER_V4.pause();
            }
            return MANAGER_V2;
        } else {
            Log.d(TAG, String.format("returning default panelManager for homer version %s", version));
            if (isAnotherManager) {
                MANAGER_V2.pause();
                MANAGER_V3.pause();
                MANAGER_V4.pause();
            }
            return DEFAULT_MANAGER;
        }

    }

    private static boolean anotherManager(String uuid) {
        return uuid != null && !uuid.equalsIgnoreCase(lastUuid);
    }

    /**
     * True when the version is equal to or above the newer code; unlike get, this uses the Version
     * comparison rather than a prefix test, and it neither reads nor changes lastUuid.
     */
    public static boolean isServerWithWebSocket(String version) {
        Version testedVersion = new Version(version);

        int c = testedVersion.compareTo(new Version(Constant.NEWER_HOMER_VERSION_CODE));

        return c == Version.HIGHER || c == Version.SAME;
    }

    /**
     * Returns the V1 instance with no version check and no pausing.
     */
    public static PanelManager getDefault() {
        return DEFAULT_MANAGER;
    }
}
