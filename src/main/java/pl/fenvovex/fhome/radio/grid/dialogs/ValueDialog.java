/*
 * Edits one cell's value in a dialog and reports the changes and the close to a
 * ValueDialogListener. Subclasses set mCell and mCellStatusStatus, write each user change into the
 * status, and then call notifyValueChanged and updateActionTime. Value changes go to the listener
 * only on a LAN address type. They are debounced through ProgressChangeAction: a worker thread
 * waits 300 ms, then posts the send to the main thread, and only the newest change survives.
 * onViewCreated starts a self-rescheduling idle check that runs until 5 s pass without an action.
 */
package pl.fenvovex.fhome.radio.grid.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.fenvovex.fhomeradio.common.CommonApplication;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import pl.com.fenvovex.fhome.db.customtype.AddressType;
import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.CellStatus;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.fenvovex.fhome.radio.grid.R;

public class ValueDialog extends DialogFragment {
    private static final String TAG = ValueDialog.class.getSimpleName();

    private ValueDialogListener mValueDialogListener;
    /**
     * Idle window in milliseconds. observeDialogActivity keeps rescheduling itself until this much
     * time has passed since the last action.
     */
    private final long MAX_DIALOG_TIME = 5_000l;

    /**
     * Bound to the application's main looper. Debounced sends therefore reach the listener on the
     * UI thread, even though the delay itself runs on a worker thread.
     */
    private static final Handler HANDLER = new Handler(CommonApplication.context().getMainLooper());

    //when more than one request arrives in short time, then use only last one
    private static final int PROGRESS_CHANGE_ACTION_DELAY_MS = 300;

    protected Cell mCell;
    protected CellStatus mCellStatusStatus;
    /**
     * After each runProgressChangeAction call, holds only the newest action, which may still be
     * waiting out its delay.
     */
    private Set<ProgressChangeAction> progressChangeActions = new HashSet<>();
    /**
     * Wall-clock time of the last user change. It is set when the view is created and again by
     * updateActionTime.
     */
    private long mLastDialogActionTime;

    /**
     * Debounces changes by disabling every earlier action before starting the new one. For taps at
     * 0, 100 and 200 ms, only the third reaches the listener, about 300 ms after it. The dialogs
     * call this from the main thread.
     */
    public void runProgressChangeAction(ProgressChangeAction progressChangeAction) {
        //disable all pending actions
        for (ProgressChangeAction pca : progressChangeActions) {
            pca.disable();
        }

        progressChangeActions.clear();
        progressChangeActions.add(progressChangeAction);

        progressChangeAction.run();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts the idle clock before the first check. observeDialogActivity then sees a
        // difference near zero and schedules its next check about 5 s later.
        mLastDialogActionTime = System.currentTimeMillis();

        observeDialogActivity();
    }

    protected void updateActionTime() {
        mLastDialogActionTime = System.currentTimeMillis();
    }

    public void setValueDialogListener(ValueDialogListener valueDialogListener) {
        mValueDialogListener = valueDialogListener;
    }

    /**
     * mCellStatusStatus must be set whenever a listener is set, because its display type is read
     * here. Nothing is sent off LAN or for display type TEMP (in any case); the local status has
     * still been updated by the caller.
     */
    protected void notifyValueChanged() {
        if (mValueDialogListener != null) {
            if (NetworkConnectionManager.instance().getAddressType() == AddressType.LAN && !"TEMP".equalsIgnoreCase(mCellStatusStatus.getDisplayType())) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        mValueDialogListener.onDialogValueChanged(mCell, mCellStatusStatus);
                    }
                };

                runProgressChangeAction(new ProgressChangeAction(runnable));
            }
        }
    }

    /**
     * Unlike value changes, the close is reported at once, whatever the address type or display
     * type.
     */
    protected void notifyClosed() {
        if (mValueDialogListener != null) {
            mValueDialogListener.onDialogClosed(mCell, mCellStatusStatus);
        }
    }

    public interface ValueDialogListener {
        void onDialogValueChanged(Cell cell, CellStatus status);

        void onDialogClosed(Cell cell, CellStatus status);
    }

    /**
     * While less than 5 s have passed since the last action, a one-shot Timer waits out the rest
     * and calls this method again on the timer thread. For example, an action 2 s ago gives a 3 s
     * wait. Off LAN, or once 5 s pass idle, the method returns without scheduling.
     */
    private void observeDialogActivity() {
        if (NetworkConnectionManager.instance().getAddressType() != AddressType.LAN) {
            Log.d(TAG, "observeDialogActivity(), != LAN");
            return;
        } else {
            Log.d(TAG, "observeDialogActivity(), == LAN");
        }

        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - mLastDialogActionTime;

        if (timeDiff < MAX_DIALOG_TIME) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling ends this Timer's thread; the recursive call creates a fresh
                    // Timer if another wait is needed.
                    timer.cancel();
                    observeDialogActivity();
                }
            }, MAX_DIALOG_TIME - timeDiff);

        }

    }

    protected static class ProgressChangeAction {
        private final Runnable function;
        /**
         * Volatile because disable runs on the main thread while the worker thread reads the flag
         * after its sleep.
         */
        private volatile boolean active = true;

        protected ProgressChangeAction(Runnable function) {
            this.function = function;
        }

        public void run() {
            final Runnable delayedPost = new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupt cuts the wait short and is only logged; the action then
                        // goes on to the active check.
                        Thread.sleep(PROGRESS_CHANGE_ACTION_DELAY_MS);
                    } catch (InterruptedException e) {
                        Log.w(TAG, "error while thread sleep", e);
                    }

                    // A newer action disabled this one during the sleep, so its runnable is
                    // dropped.
                    if (!active) {
                        return;
                    }

                    HANDLER.post(function);
                }
            };

            // Each action gets its own thread. A disabled action's thread still sleeps out its
            // delay before returning.
            new Thread(delayedPost).start();
        }

        public void disable() {
            active = false;
        }
    }
}
