/*
 * An ImageView that keeps a checked flag and adds the platform checked state to its drawable
 * state, so state-list drawables can show it. Each constructor runs init, which calls the empty
 * inflateView and findViews hooks meant for subclasses and then applies android:checked from XML.
 */
package com.fenvovex.fhomeradio.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import com.fenvovex.fhomeradio.common.R;

public class CheckableImage extends ImageView implements Checkable {

    // underlying data
    private boolean mIsChecked = false;

    // constructors
    public CheckableImage(final Context context) {
        super(context);
        init(null, 0);
    }

    public CheckableImage(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CheckableImage(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    /**
     * Initialise the view.
     * 
     * @param attrs
     *            Attribute set
     * @param defaultStyleAttr
     *            Default style
     */
    protected void init(final AttributeSet attrs, final int defaultStyleAttr) {
        // find required methods/views
        this.inflateView();
        this.findViews();

        // get attributes
        this.configureWithAttributes(attrs, defaultStyleAttr);
    }

    /**
     * Empty hook run by init before the attributes are read; subclasses may override it, and
     * findViews, to set up child content.
     */
    protected void inflateView() {
    }

    protected void findViews() {
    }

    // UI Bindings & Methods

    private void configureWithAttributes(final AttributeSet attrs, final int defStyle) {
        // set defaults from R.styleable attributes
        final TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.CheckableImage, defStyle, 0);

        // set precreated attributes
        this.setChecked(typedArray.getBoolean(R.styleable.CheckableImage_android_checked, false));

        // The TypedArray must be recycled once read. The checked state defaults to false when the
        // attribute is absent.
        typedArray.recycle();
    }

    // Checkable

    @Override
    public boolean isChecked() {
        return this.mIsChecked;
    }

    @Override
    public void setChecked(final boolean checked) {
        // Skipping unchanged values avoids needless refreshes; a real change makes the view
        // rebuild its state through onCreateDrawableState.
        if (this.mIsChecked != checked) {
            this.mIsChecked = checked;
            this.refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        this.setChecked(!this.isChecked());
    }

    // Identify checked state
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        // Requesting one extra slot leaves room for state_checked, which mergeDrawableStates
        // copies in only while the view is checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (this.isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
