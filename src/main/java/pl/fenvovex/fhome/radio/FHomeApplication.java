package pl.fenvovex.fhome.radio;

import androidx.core.content.ContextCompat;

import com.fenvovex.fhomeradio.common.service.ImageCropService;

import pl.fenvovex.fhome.radio.grid.EditorApplication;

/**
 * The app's Application class (named in the manifest): the last level of the chain that opens the
 * database, the REST client and the managers.
 */
public class FHomeApplication extends EditorApplication {

    private static FHomeApplication mInstance;

    /**
     * True until the main screen's first connect; then the stored connection is restored.
     */
    private boolean firstRun = true;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        if (!ImageCropService.initialized()) {
            ImageCropService.init(ContextCompat.getDrawable(this, R.drawable.default_background),
                    ContextCompat.getDrawable(this, R.drawable.default_menu), R.id.mainContainer);
        }
        ImageCropService.instance().registerEventBus();
    }

    public static FHomeApplication getInstance() {
        return mInstance;
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }
}
