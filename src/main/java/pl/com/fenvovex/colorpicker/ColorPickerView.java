/*
 * Builds a color chooser from an inflated layout: a ColorPicker gradient for hue, a SeekBar for
 * lightness over a tinted strip, four saved-color slots and four fixed default colors, each drawn
 * as a circle bitmap. The working color lives in mCurrent. The picker's listener writes its color
 * and the seek bar's listener writes its lightness. While a saved slot is selected through
 * mActiveColorIndex, each such change is copied into that slot and the slots are redrawn. Circles
 * can only be drawn once the image views have a measured size, so drawing is repeated from a
 * posted Runnable and whenever colors or the selection change.
 */
package pl.com.fenvovex.colorpicker;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.util.Arrays;

class ColorPickerView extends RelativeLayout {

    private final String TAG = ColorPickerView.class.getSimpleName();
    /**
     * Matches the four saved-slot views found in findViews, and sets the length setSavedColors
     * trims or pads to.
     */
    private static final int SAVED_COLORS_COUNT = 4;

    private ColorPicker mColorPicker;
    private SeekBar mLightnessSeekBar;
    private ImageView mLightnessSeekBarBackground;
    private GradientDrawable mLightnessSeekBarBackgroundDrawable;
    /**
     * The drawing loops run over this array's positions and read mSavedColors at the same index,
     * so both need at least as many entries as there are views.
     */
    private ImageView mSavedColorImageViews[];
    private ImageView mDefaultColorImageViews[];
    private int mBorderColor;
    private int mActiveColor;

    /**
     * Starts as four references to the shared WHITE constant. An edited slot is replaced by a
     * fresh copy, not changed in place.
     */
    private ColorWithLightness mSavedColors[] = {
            ColorWithLightness.WHITE,
            ColorWithLightness.WHITE,
            ColorWithLightness.WHITE,
            ColorWithLightness.WHITE
    };

    private final ColorWithLightness mDefaultColors[] = {
            ColorWithLightness.RED,
            ColorWithLightness.GREEN,
            ColorWithLightness.BLUE,
            ColorWithLightness.YELLOW
    };

    private ColorWithLightness mCurrent = ColorWithLightness.WHITE;
    /**
     * Index of the selected saved slot, or null when none is selected. While it is set, every
     * picker or lightness change is copied into that slot.
     */
    private Integer mActiveColorIndex = null;

    private ColorPicker.ColorSelectedListener colorSelectedListener = new ColorPicker.ColorSelectedListener() {
        @Override
        public void onColorSelected(int color, boolean fromUser) {
            // Masking with 0xFFFFFF drops alpha for the log, so 0xFFFF1F1F prints as #FF1F1F.
            String hex = String.format("#%06X", (0xFFFFFF & color));
            Log.d(TAG, "onColorSelected(): hex: " + hex + ", int: " + color);

            mCurrent.color = color;
            // Tints the strip behind the seek bar with the picked color by multiplying it over the
            // gradient.
            mLightnessSeekBarBackgroundDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            if(mActiveColorIndex != null) {
                // A fresh copy keeps the slot from sharing the object that later picker and seek
                // bar changes write into.
                mSavedColors[mActiveColorIndex] = new ColorWithLightness(mCurrent);
                updateSavedColorImageViews();
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Maps progress onto 0..1, so 50 of a max of 100 gives 0.5. A progress of 0 stores 0
            // here, but the copy made for a saved slot becomes 1.0 because the copy constructor
            // replaces zero lightness.
            mCurrent.lightness = progress*1.0f / seekBar.getMax();

            if(mActiveColorIndex != null) {
                mSavedColors[mActiveColorIndex] = new ColorWithLightness(mCurrent);
                updateSavedColorImageViews();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    ColorPickerView(Context context) {
        this(context, null);
    }

    ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.colorPickerStyle);
    }

    ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Reads the XML attributes first, then the theme style named by defStyleAttr, then
        // Widget_ColorPicker. Both colors must be read before initView, because the first slot
        // drawing uses them.
        TypedArray style = context.obtainStyledAttributes(attrs, R.styleable.ColorPicker, defStyleAttr, R.style.Widget_ColorPicker);
        mBorderColor = style.getColor(R.styleable.ColorPicker_borderColor, getResources().getColor(android.R.color.darker_gray));
        mActiveColor = style.getColor(R.styleable.ColorPicker_activeColor, getResources().getColor(R.color.colorAccent));
        style.recycle();

        initView();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setGradientOrientation(newConfig);
    }

    private void setGradientOrientation(Configuration configuration) {
        // Landscape uses a bottom-to-top gradient, and any other orientation uses left-to-right.
        GradientDrawable.Orientation orientation = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                GradientDrawable.Orientation.BOTTOM_TOP :
                GradientDrawable.Orientation.LEFT_RIGHT;

        mLightnessSeekBarBackgroundDrawable.setOrientation(orientation);
    }

    ColorWithLightness getCurrent() {
        return new ColorWithLightness(mCurrent);
    }

    /**
     * Returns the live array, so changes the caller makes to its entries show up in the next
     * redraw.
     */
    ColorWithLightness[] getSavedColors() {
        return mSavedColors;
    }

    /**
     * A longer array is cut to its first four entries, and a shorter one is copied and padded with
     * white. An array of exactly four is kept by reference.
     */
    void setSavedColors(ColorWithLightness[] colors) {
        mSavedColors =
                colors.length == SAVED_COLORS_COUNT ? colors : Arrays.copyOfRange(colors, 0, SAVED_COLORS_COUNT);
        // Starting at colors.length means the loop does nothing for arrays of four or more.
        for (int i = colors.length; i < SAVED_COLORS_COUNT; i++) {
            mSavedColors[i] = ColorWithLightness.WHITE;
        }

        updateSavedColorImageViews();
    }

    private void updateSavedColorImageViews() {
        // The stroke width also sets the inset of the circle, so the fill and its centered outline
        // fit inside the view.
        int strokeWidth = (int) getResources().getDimension(R.dimen.lightness_seekbar_thumb_stroke_width);

        for (int i = 0; i < mSavedColorImageViews.length; i++) {
            int color = mSavedColors[i].color;
            final float hsv[] = new float[3];
            Color.colorToHSV(color, hsv);
            // The stored lightness replaces the HSV value and keeps hue and saturation, so
            // lightness 0.5 draws the color at half brightness.
            hsv[2] = mSavedColors[i].lightness;
            color = Color.HSVToColor(hsv);

            int viewHeight = mSavedColorImageViews[i].getMeasuredHeight();
            int viewWidth = mSavedColorImageViews[i].getMeasuredWidth();

            // Stops at the first view that has not been measured. That slot and every later one
            // keep their old background until a later call.
            if (viewWidth > 0 && viewHeight > 0) {
                // image width/height is ZERO if this view isn't visible
                Bitmap colorImage = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(colorImage);

                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setFilterBitmap(true);
                p.setDither(true);
                p.setColor(color);
                p.setStyle(Paint.Style.FILL);
                p.setStrokeWidth(strokeWidth);

                // The radius is half the width minus the stroke width. With width 100 and stroke
                // 4, the circle is centered at 50 with radius 46, and the stroke drawn on that
                // radius stays inside the bitmap.
                canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 2 - strokeWidth, p);

                p.setStyle(Paint.Style.STROKE);
                // Only the selected slot is outlined in the active color; the other slots use the
                // border color.
                p.setColor(mActiveColorIndex != null && mActiveColorIndex.intValue() == i ? mActiveColor : mBorderColor);
                canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 2 - strokeWidth, p);

                mSavedColorImageViews[i].setBackground(new BitmapDrawable(getResources(), colorImage));
            } else {
                break;
            }
        }
    }

    /**
     * Draws the four default colors the same way as the saved slots, but always outlines them in
     * the border color.
     */
    private void updateDefaultColorImageViews() {
        Log.d(TAG, "updateDefaultColorImageViews()");

        int strokeWidth = (int) getResources().getDimension(R.dimen.lightness_seekbar_thumb_stroke_width);

        for (int i = 0; i < mDefaultColorImageViews.length; i++) {
            int color = mDefaultColors[i].color;
            final float hsv[] = new float[3];
            Color.colorToHSV(color, hsv);
            hsv[2] = mDefaultColors[i].lightness;
            color = Color.HSVToColor(hsv);

            int viewHeight = mDefaultColorImageViews[i].getMeasuredHeight();
            int viewWidth = mDefaultColorImageViews[i].getMeasuredWidth();

            if (viewWidth > 0 && viewHeight > 0) {
                // image width/height is ZERO if this view isn't visible
                Bitmap colorImage = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(colorImage);

                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setFilterBitmap(true);
                p.setDither(true);
                p.setColor(color);
                p.setStyle(Paint.Style.FILL);
                p.setStrokeWidth(strokeWidth);

                canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 2 - strokeWidth, p);

                p.setStyle(Paint.Style.STROKE);
                p.setColor(mBorderColor);
                canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 2 - strokeWidth, p);

                // The tag holds the lightness-adjusted color that was drawn, not the raw default.
                mDefaultColorImageViews[i].setTag(Integer.valueOf(color));
                mDefaultColorImageViews[i].setBackground(new BitmapDrawable(getResources(), colorImage));
            } else {
                break;
            }
        }
    }

    /**
     * Order matters: configureViews assigns mLightnessSeekBarBackgroundDrawable, which
     * setGradientOrientation needs. At this point the image views still have zero measured size,
     * so both update calls stop at their first view, and the Runnable posted in configureViews
     * draws them later.
     */
    private void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.view_color_picker, this, true);

        findViews();
        configureViews();

        setGradientOrientation(getResources().getConfiguration());

        updateSavedColorImageViews();
        updateDefaultColorImageViews();
    }

    private void findViews() {
        mColorPicker = (ColorPicker) findViewById(R.id.colorPicker);
        mLightnessSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mLightnessSeekBarBackground = (ImageView) findViewById(R.id.seekBarBackground);
        // The order here decides which saved color each view shows.
        mSavedColorImageViews = new ImageView[] {
                (ImageView) findViewById(R.id.savedColor1),
                (ImageView) findViewById(R.id.savedColor2),
                (ImageView) findViewById(R.id.savedColor3),
                (ImageView) findViewById(R.id.savedColor4)
        };
        mDefaultColorImageViews = new ImageView[] {
                (ImageView) findViewById(R.id.defaultColor1),
                (ImageView) findViewById(R.id.defaultColor2),
                (ImageView) findViewById(R.id.defaultColor3),
                (ImageView) findViewById(R.id.defaultColor4)
        };
    }

    private void configureViews() {
        for(int i = 0; i < mSavedColorImageViews.length; i++) {
            final int idx = i;

            mSavedColorImageViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking the selected slot deselects it, and clicking another slot selects
                    // it and loads its color. The index is set before setCurrentColor, so a seek
                    // bar callback fired by setProgress writes the slot's own values back into it.
                    if(mActiveColorIndex != null && mActiveColorIndex.intValue() == idx) {
                        mActiveColorIndex = null;
                    } else {
                        mActiveColorIndex = idx;
                        setCurrentColor(mSavedColors[idx]);
                    }

                    updateSavedColorImageViews();
                }
            });
        }

        for(int i = 0; i < mDefaultColorImageViews.length; i++) {
            final int idx = i;

            mDefaultColorImageViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setCurrentColor(mDefaultColors[idx]);
                    // Clearing the selection stops later picker and seek bar changes from
                    // overwriting a saved slot.
                    mActiveColorIndex = null;

                    // Redraws the saved slots so that no slot keeps the active outline.
                    updateSavedColorImageViews();
                    updateDefaultColorImageViews();
                }
            });
        }

        int thumbWidth = (int) getResources().getDimension(R.dimen.lightness_seekbar_thumb_width);
        // Pads the bar by half a thumb width on each side and by a full thumb width above and
        // below.
        mLightnessSeekBar.setPadding(thumbWidth/2, thumbWidth, thumbWidth/2, thumbWidth);

        // Animated progress is only available from Android N. The default WHITE has lightness 1.0,
        // so the bar starts at its maximum.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mLightnessSeekBar.setProgress((int)(mCurrent.lightness * mLightnessSeekBar.getMax()), true);
        } else {
            mLightnessSeekBar.setProgress((int)(mCurrent.lightness * mLightnessSeekBar.getMax()));
        }
        // The seekBarBackground image in the layout must hold a GradientDrawable, or this cast
        // throws.
        mLightnessSeekBarBackgroundDrawable = (GradientDrawable) mLightnessSeekBarBackground.getDrawable();

        mColorPicker.setColorSelectedListener(colorSelectedListener);

        /*
        * Re-initialize ColorPicker's gradient on every layout pass and once more
        * from a Runnable posted to the end of this view's message queue.
        * */
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // This listener is never removed, so it runs after every layout pass of
                        // the tree.
                        mColorPicker.setGradientView(R.drawable.color_picker_bg);
                    }
                });

        post(new Runnable() {
            @Override
            public void run() {
                mColorPicker.setGradientView(R.drawable.color_picker_bg);

                // WHITE is the starting color, so the picker position and strip tint only move if
                // a different color was set before this runs.
                if(mCurrent.color != Color.WHITE) {
                    mColorPicker.setPickerPositionFromColor(mCurrent.color);
                    mLightnessSeekBarBackgroundDrawable.setColorFilter(mCurrent.color, PorterDuff.Mode.MULTIPLY);
                }

                // By now the views may have a size, so this is usually where the slot circles
                // first get drawn.
                updateSavedColorImageViews();
                updateDefaultColorImageViews();
            }
        });

        // The listener is registered last, so the progress set above does not reach it.
        mLightnessSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    }

    /**
     * Changes the outline color of the selected saved slot and redraws both rows.
     */
    public void setActiveColor(int activeColor) {
        mActiveColor = activeColor;

        updateSavedColorImageViews();
        updateDefaultColorImageViews();
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;

        updateSavedColorImageViews();
        updateDefaultColorImageViews();
    }

    public void setCurrentColor(ColorWithLightness color) {
        // Alpha is masked off for the log only.
        String hex = String.format("#%06X", (0xFFFFFF & color.color));
        Log.d(TAG, "setCurrentColor(): " + hex);

        // Copies the argument, so later edits to mCurrent do not change the caller's object, such
        // as an entry of mSavedColors or mDefaultColors.
        mCurrent = new ColorWithLightness(color);
        mColorPicker.setPickerPositionFromColor(mCurrent.color);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mLightnessSeekBar.setProgress((int)(mCurrent.lightness * mLightnessSeekBar.getMax()), true);
        } else {
            mLightnessSeekBar.setProgress((int)(mCurrent.lightness * mLightnessSeekBar.getMax()));
        }

        // Tints the lightness strip with the new color, as the picker listener does.
        mLightnessSeekBarBackgroundDrawable.setColorFilter(mCurrent.color, PorterDuff.Mode.MULTIPLY);
    }
}
