/*
 * An EditText that keeps one TextValidatorWatcher and colours its own background from that
 * watcher's verdict when focus leaves it. setTextValidatorListener both registers the watcher for
 * text changes and keeps it for isValid. The plain listener methods are marked deprecated but
 * still pass through.
 */
package pl.fenvovex.fhome.radio.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import pl.fenvovex.fhome.radio.validator.TextValidatorWatcher;

public class EditTextValidated extends EditText {

    private final String TAG = EditTextValidated.class.getSimpleName();
    private TextValidatorWatcher mWatcher;

    public EditTextValidated(Context context) {
        this(context, null);
    }

    public EditTextValidated(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Deprecated
    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
    }

    @Deprecated
    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        super.removeTextChangedListener(watcher);
    }

    public void setTextValidatorListener(TextValidatorWatcher watcher) {
        mWatcher = watcher;
        // Only the latest watcher is kept for isValid. A watcher passed here earlier stays
        // registered for text changes until removeTextValidatorListener removes it.
        super.addTextChangedListener(watcher);
    }

    public void removeTextValidatorListener(TextValidatorWatcher watcher) {
        super.removeTextChangedListener(watcher);
        // Clears the stored watcher only when it is the same instance, so removing a different
        // watcher leaves validation in place.
        if (mWatcher == watcher) {
            mWatcher = null;
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        //This happens when focus is taken away.
        if (!focused) {
            if (!isValid()) {
                setBackgroundColor(Color.parseColor("#c62828"));   //red 800
            } else {
                setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            // When focus is gained the error colour is cleared while the user edits; the result
            // shows again only on the next loss of focus.
            setBackgroundColor(Color.TRANSPARENT);
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    public boolean isValid() {
        // With no watcher the field counts as valid, so it never turns red.
        if (mWatcher == null) {
            Log.w(TAG, "can't check if is valid. mWatcher is null. returning true");
            return true;
        }
        return mWatcher.isValid();
    }

}
