package pl.fenvovex.fhome.radio.grid;

import androidx.appcompat.app.AppCompatActivity;

import pl.fenvovex.fhome.radio.managers.ScreenManager;

/**
 * Base of the app's screens: any touch brings back a screen dimmed after inactivity and starts the
 * count-down again.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        ScreenManager.instance().restartTurnOffScreenTimer(this);
    }
}
