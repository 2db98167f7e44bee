/*
 * Dims the screen by writing the system brightness setting when a countdown ends, and restores the
 * saved brightness on demand. A single shared instance owns one CountDownTimer whose delay comes
 * from the UserSettings preferences. When it finishes it sets brightness to 0, first saving the
 * previous non-zero level in shared preferences so turnOnScreen can write it back. Brightness
 * changes run only while the manager is marked active and the app may write system settings.
 * Separately, checkKeepScreenOn toggles the keyguard and the window's keep-on flags for an
 * activity.
 */
package pl.fenvovex.fhome.radio.managers;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.fenvovex.fhomeradio.common.utils.PermissionUtils;
import com.fenvovex.fhomeradio.common.utils.UserSettings;

import pl.com.fenvovex.fhome.db.util.SharedPreferencesUtils;
import pl.fenvovex.fhome.radio.FHomeApplication;

public class ScreenManager {
    public static final int SCREEN_TURN_OFF_DEFAULT_TIMEOUT_MILIS = 10000;
    private static final String LAST_SCREEN_BRIGHTNESS_VALUE_PREFS_KEY = "ScreenManager.screenLastScreenBrightness";
    private static final String TAG = ScreenManager.class.getSimpleName();
    private static final ScreenManager INSTANCE = new ScreenManager();
    private static final int BRIGHTNESS_MIN = 0;

    private CountDownTimer mCountDownTimer;
    /**
     * Toggled by setActive; gates every brightness change and the dimming in the timer's onFinish.
     */
    boolean mActive = false;
    /**
     * Cleared in onFinish and set again by startTurnOffScreenTimer; stopTurnOffScreenTimer cancels
     * only while it is true.
     */
    private boolean mCountDownTimerRunning = true;
    private KeyguardManager.KeyguardLock mMyKeyguardLock;

    private ScreenManager() {
        // FHomeApplication.context() may be null here; setup then falls back to the default delay.
        setup(FHomeApplication.context());
    }

    public static ScreenManager instance() {
        return INSTANCE;
    }

    /**
     * Builds a new timer on each call, so a changed delay setting takes effect from the next
     * start.
     */
    public void setup(Context context) {
        Integer delay = SCREEN_TURN_OFF_DEFAULT_TIMEOUT_MILIS;

        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
            delay = sharedPreferences.getInt(UserSettings.SETTING_AUTO_TURN_OFF_SCREEN_DELAY_MILIS, SCREEN_TURN_OFF_DEFAULT_TIMEOUT_MILIS);
        }

        Log.d(TAG, "setup(), delay: " + delay);

        // The countdown interval equals the total and onTick is empty, so only onFinish does work;
        // with the default 10000 ms the screen dims ten seconds after start.
        mCountDownTimer = new CountDownTimer(delay, delay) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Log.d(TAG, "onFinish()");

                mCountDownTimerRunning = false;

                // Checked again at finish because setActive(false) may have been called after the
                // timer started.
                if (mActive) {
                    turnOffScreen(FHomeApplication.context());
                }

            }
        };
    }

    /**
     * Does nothing unless the manager is active and allowed to write settings; the log line prints
     * only whether context is null.
     */
    public void startTurnOffScreenTimer(Context context) {
        Log.d(TAG, "startTurnOffScreenTimer(), context is null" + (context == null));
        if (isActive(context)) {
            mCountDownTimer.start();
            mCountDownTimerRunning = true;
        }
    }

    private boolean isActive(Context context) {
        Log.d(TAG, "isActive(), active = " + (mActive && PermissionUtils.canWriteSettings(context)));
        return mActive && PermissionUtils.canWriteSettings(context);

    }

    public void stopTurnOffScreenTimer() {
        Log.d(TAG, "stopTurnOffScreenTimer()");

        if (mCountDownTimerRunning) {
            mCountDownTimer.cancel();
        }

    }

    /**
     * Cancels and restarts the full countdown, then restores the saved brightness, so each call
     * gives the screen another full delay at normal brightness.
     */
    public void restartTurnOffScreenTimer(Context context) {
        if (!isActive(context)) {
            return;
        }

        stopTurnOffScreenTimer();
        startTurnOffScreenTimer(context);

        turnOnScreen(context);
    }

    public void turnOnScreen(final Context context) {
        if (!isActive(context)) {
            return;
        }
        String message = "on";
        Log.v(TAG, message);
        int lastBrightness = SharedPreferencesUtils.readInt(context, LAST_SCREEN_BRIGHTNESS_VALUE_PREFS_KEY);
        // A negative reading is only logged and leaves brightness unchanged.
        if (lastBrightness >= 0) {
            // Manual mode is set first so the written brightness is not overridden by automatic
            // adjustment.
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, lastBrightness);
        } else {
            Log.e(TAG, "invalid brightnessValue=" + lastBrightness);
        }
    }

    public void setActive(Context context, boolean active) {
        this.mActive = active;
        // onFinish also checks mActive, so clearing it here keeps a finishing timer from dimming.
        if (!active) {
            stopTurnOffScreenTimer();
            turnOnScreen(context);
        }
    }

    private void turnOffScreen(Context context) {
        if (!isActive(context)) {
            return;
        }
        String message = "off";
        Log.v(TAG, message);
        Integer curBrightnessValue = null;
        try {
            curBrightnessValue = Settings.System.getInt(context.
                    getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "error when reading current brightness");
        }
        // Skipping 0 keeps an earlier level: if 180 was saved and the screen is already at 0, a
        // second dim leaves 180 stored for turnOnScreen.
        if (curBrightnessValue != null && curBrightnessValue != BRIGHTNESS_MIN) {
            SharedPreferencesUtils.saveInt(context, LAST_SCREEN_BRIGHTNESS_VALUE_PREFS_KEY, curBrightnessValue);
        }
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, BRIGHTNESS_MIN);
    }

    public void checkKeepScreenOn(Activity panelsActivity, boolean val) {
        Log.d(TAG, "checkKeepScreenOn(), canLock: " + val);

        // The lock is made once from the first activity passed and then reused, so disable and
        // reenable act on the same lock.
        if (mMyKeyguardLock == null) {
            KeyguardManager mKeyGuardManager = (KeyguardManager) panelsActivity.getSystemService(Activity.KEYGUARD_SERVICE);
            mMyKeyguardLock = mKeyGuardManager.newKeyguardLock("0");
        }

        // true disables the keyguard and keeps and turns the screen on; false reverses both.
        if (val) {
            mMyKeyguardLock.disableKeyguard();

            panelsActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            panelsActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            mMyKeyguardLock.reenableKeyguard();

            panelsActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            panelsActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }
}
