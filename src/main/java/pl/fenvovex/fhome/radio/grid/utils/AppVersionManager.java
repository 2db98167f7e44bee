/*
 * Holds the last project version read from response bodies in one eagerly created instance. It
 * posts an AppVersionChangedEvent on the default EventBus when a new positive version differs from
 * a known non-zero one. The stored version starts null, so the first report after construction or
 * clearProjectVersion is only recorded.
 */
package pl.fenvovex.fhome.radio.grid.utils;

import android.text.TextUtils;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import pl.com.fenvovex.fhome.rest.event.AppVersionChangedEvent;
import pl.com.fenvovex.fhome.rest.model.BaseResponseBody;

public class AppVersionManager {

    private static final String TAG = "AppVersionManager";
    private static final AppVersionManager INSTANCE;
    private Integer currentProjectVersion = null;
    private EventBus eventBus = EventBus.getDefault();


    public static AppVersionManager instance() {
        return INSTANCE;
    }

    static {
        INSTANCE = new AppVersionManager();
    }

    private AppVersionManager() {
        clearProjectVersion();
    }

    /**
     * A missing or non-numeric version is logged and leaves the stored one unchanged. Any parsed
     * number, even zero or negative, is stored after the check: with 5 stored, a reply of 6 posts
     * the event and stores 6.
     */
    public void analyzeProjectVersion(BaseResponseBody responseBody) {
        int projectversion = 0;
        if (responseBody != null && !TextUtils.isEmpty(responseBody.getProjectVersion())) {
            String projectVer = responseBody.getProjectVersion();
            try {
                projectversion = Integer.valueOf(projectVer);
            } catch (NumberFormatException e) {
                Log.e(TAG, "error when parsing version", e);
                return;
            }
        } else {
            Log.e(TAG, "analyzeProjectVersion error. Can not read ProjectVersion from responseBody");
            return;
        }
        if ((currentProjectVersion != null) && (projectversion > 0) && (projectversion != currentProjectVersion) && (currentProjectVersion != 0)) {
            eventBus.post(new AppVersionChangedEvent());
        }
        currentProjectVersion = projectversion;
    }

    /**
     * Unlike analyzeProjectVersion, this stores the new version only when it posts the event, and
     * then returns true. A null or non-numeric string returns false, and a first report after
     * clearing is not stored.
     */
    public boolean analyzeProjectVersionChanged(String projectVer) {
        Log.d(TAG, "analyzeProjectVersion(), " + projectVer);
        int projectversion = 0;
        try {
            projectversion = Integer.valueOf(projectVer);
        } catch (NumberFormatException e) {
            Log.e(TAG, "error when parsing version", e);
            return false;
        }
        if ((currentProjectVersion != null) && (projectversion > 0) && (projectversion != currentProjectVersion) && (currentProjectVersion != 0)) {

            eventBus.post(new AppVersionChangedEvent());
            currentProjectVersion = projectversion;
            return true;
        }
        return false;
    }

    public void clearProjectVersion() {
        this.currentProjectVersion = null;
    }

    public void setProjectVersion(Integer projectVersion) {
        Log.d(TAG, "setProjectVersion(), " + projectVersion);
        this.currentProjectVersion = projectVersion;
        if (projectVersion == null)
            clearProjectVersion();
    }
}
