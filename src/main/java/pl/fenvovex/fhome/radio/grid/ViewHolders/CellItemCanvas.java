/*
 * Custom view that paints one grid cell from values set through its setters. It can draw a
 * gradient percentage arc, an icon, a read-only marker and an RGB color dot. It can also draw a
 * large value text with a half-size suffix and a small value text at the bottom. Geometry and
 * paints are built lazily in onDraw and kept until clearRect. clearValues resets the content only.
 * Drawing order decides stacking: arc, icon, marker, dot, big text, small text.
 */
package pl.fenvovex.fhome.radio.grid.ViewHolders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.fenvovex.fhomeradio.common.CommonApplication;

public class CellItemCanvas extends View {
    private final String TAG = CellItemCanvas.class.getSimpleName();

    /**
     * Placeholder used when the big text is empty. isValueBigTextEmpty counts it as empty.
     */
    private static final String BIG_TEXT_DEFAULT_VALUE = "---";
    private static final int BIG_TEXT_DEFAULT_COLOR = Color.WHITE;
    /**
     * Stroke width of the arc in pixels, also used to inset the arc's oval.
     */
    private static final int ARC_WIDTH = 5;

    private String mValueText;
    private String mValueBigText = BIG_TEXT_DEFAULT_VALUE;
    private String mDisplayType;

    private Drawable mIcon;
    private Drawable mIconReadOnly;
    private PercentageArc mPercentageArc;
    private float mValueBigTextSize;
    public TextPaint mValueBigPaint;
    public Paint mColorCirclePaint;

    /**
     * Cached geometry, where 0 or null means "not yet computed". init fills it and clearRect
     * resets it.
     */
    private int mX1Coordinates;
    private int mHeight;
    private int mValueXPos;
    private Rect mRect;
    private boolean mRGBColorVisible;
    private boolean mRGBColorBigVisible;
    private boolean mValueBigTextVisible;
    private boolean mValueTextVisible;
    private int mRGBColor;
    private int mBigValueColor = BIG_TEXT_DEFAULT_COLOR; //color of value big text
    private boolean mShowReadOnlyIcon = false;
    private Rect mRectReadOnly;


    public CellItemCanvas(Context context) {
        super(context);
    }

    public CellItemCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CellItemCanvas(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CellItemCanvas(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs on every draw but only fills values that are still 0 or null, so the sizes from the
        // first draw stay until clearRect.
        init();


        if (mPercentageArc != null) {
            drawPercentageArc(canvas);
        }

        if (mIcon != null) {
            drawIcon(canvas);
        }

        if (mShowReadOnlyIcon && mIconReadOnly != null) {
            mIconReadOnly.setBounds(mRectReadOnly);
            mIconReadOnly.draw(canvas);
        }

        // The big dot is centered on the icon square with radius width/2/3 in integer math. For
        // example, width 180 gives a radius of 30.
        if (mRGBColorBigVisible) {
            float centerX = getWidth() / 2;
            float centerY = mRect.centerY();
            float radius = ((getWidth() / 2) / 3);
            drawCircle(canvas, centerX, centerY, radius);
        } else if (mRGBColorVisible) {
            float centerX = getWidth() / 2;
            float centerY = mRect.bottom;
            // The small dot's radius is a tenth of the icon height, and it is shifted up so it
            // touches the bottom. For example, height 100 gives radius 10 centered at y 90.
            float radius = mRect.bottom / 10.0f;
            drawCircle(canvas, centerX, centerY - radius, radius);
        }

        if (mValueBigTextVisible) {
            // A failure while drawing the big text is logged, so the rest of the cell still draws.
            try {
                drawValueBigText(canvas);
            } catch (Exception e) {
                Log.e(TAG, "onDraw(), draw value big text", e);
            }
        }

        if (!TextUtils.isEmpty(mValueText) && mValueTextVisible) {
            // VALUE_PAINT aligns to center, so the text is centered at width/2 with its baseline
            // on the icon's bottom edge.
            canvas.drawText(mValueText, mValueXPos, mRect.bottom, CellItemCanvasConst.VALUE_PAINT);
        }
    }


    private void drawCircle(Canvas canvas, float centerX, float centerY, float radius) {
        mColorCirclePaint.setColor(mRGBColor);
        canvas.drawCircle(centerX, centerY, radius, mColorCirclePaint);
    }

    /**
     * Text from the marker onward is drawn at half size. For example, TEMP "23.5" gives marker 2,
     * so "23" is full size and ".5" is half size. PROC "45%" makes "%" half size. The first
     * matching rule wins, and a marker that is absent or at index 0 leaves the whole text full
     * size.
     */
    private void drawValueBigText(Canvas canvas) throws IndexOutOfBoundsException {
        mValueBigPaint.setTextSize(mValueBigTextSize);
        mValueBigPaint.setColor(mBigValueColor);

        String text = mValueBigText;

        int indexMarker = 0;

        if ("PROC".equalsIgnoreCase(mDisplayType)) {
            indexMarker = text.indexOf("%");
        } else if ("TEMP".equalsIgnoreCase(mDisplayType) || mValueBigText.contains(".")) {
            indexMarker = text.indexOf(".");
        } else if (mValueBigText.contains("Hz")) {
            indexMarker = text.indexOf("Hz");
        } else if (mValueBigText.contains("V")) {
            indexMarker = text.indexOf("V");
        }

        // indexOf returns -1 when the marker is absent, and this maps that case to the full
        // length.
        if (indexMarker <= 0) {
            indexMarker = text.length();
        }

        SpannableString ss = new SpannableString(text);
        ss.setSpan(new RelativeSizeSpan(1.0f), 0, indexMarker, 0);

        if (indexMarker < text.length()) {
            ss.setSpan(new RelativeSizeSpan(0.5f), indexMarker, text.length(), 0);
        }

        // The layout is as wide as the view with centered lines, so the translate below shifts it
        // only vertically, centering the text block.
        StaticLayout staticLayout = new StaticLayout(
                ss,
                mValueBigPaint,
                getWidth(),
                Layout.Alignment.ALIGN_CENTER,
                1.0f,
                0.0f,
                false
        );

        canvas.save();
        canvas.translate((getWidth() / 2.0f) - (staticLayout.getWidth() / 2.0f), (getHeight() / 2.0f) - (staticLayout.getHeight() / 2.0f));
        staticLayout.draw(canvas);
        canvas.restore();
    }

    private void init() {
        if (mHeight == 0) {
            mHeight = getHeight();
        }

        if (mX1Coordinates == 0) {
            // The icon is a square as tall as the view and centered across it. For example, width
            // 200 and height 120 give x1 40 and a rect from 40 to 160.
            mX1Coordinates = (getWidth() - mHeight) / 2;
        }

        if (mValueXPos == 0) {
            mValueXPos = getWidth() / 2;
        }

        if (mRect == null) {
            mRect = new Rect(mX1Coordinates, 0, mX1Coordinates + mHeight, mHeight);
        }

        if (mValueBigPaint == null) {
            mValueBigPaint = new TextPaint();
            mValueBigPaint.setAntiAlias(true);
            mValueBigPaint.setColor(mBigValueColor);
            // The font is loaded from assets once per view, then kept with the paint.
            mValueBigPaint.setTypeface(Typeface.createFromAsset(CommonApplication.context().getAssets(), CellItemCanvasConst.FONT_PATH));
        }

        if (mColorCirclePaint == null) {
            mColorCirclePaint = new Paint();
            mColorCirclePaint.setAntiAlias(true);
            mColorCirclePaint.setStyle(Paint.Style.FILL);
        }


        // The read-only drawable is only loaded once the flag has been set.
        if (mIconReadOnly == null && mShowReadOnlyIcon) {
            mIconReadOnly = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_view);
        }

        if (mRectReadOnly == null) {

            // Top-right square of a fifth of the width, inset by a fifteenth. For example, width
            // 150 gives padding 10 and size 30, so the rect is (110, 0, 140, 30).
            final int padding = getWidth() / 15;
            final int size = getWidth() / 5;

            mRectReadOnly = new Rect(
                    getWidth() - size - padding,
                    0,
                    getWidth() - padding,
                    getWidth() / 5
            );
        }
    }

    private void drawPercentageArc(Canvas canvas) {
        try {

            // The oval is computed once per arc object and stored in it. Its bottom is inset by
            // twice ARC_WIDTH.
            if (mPercentageArc.oval == null) {
                RectF oval = new RectF(
                        mX1Coordinates + ARC_WIDTH,
                        ARC_WIDTH,
                        mX1Coordinates + mHeight - ARC_WIDTH,
                        mHeight - ARC_WIDTH * 2
                );
                mPercentageArc.oval = oval;
            }

            // POSITIONS has two stops, so colors must have exactly two entries. Otherwise
            // SweepGradient throws, and the catch below logs the error and skips the arc.
            SweepGradient sweepgradient = new SweepGradient(getWidth() / 2,
                    getHeight() / 2, mPercentageArc.colors, PercentageArc.POSITIONS);
            // PAINT is static and shared by all arcs, so the shader is set again before each draw.
            PercentageArc.PAINT.setShader(sweepgradient);

            canvas.drawArc(mPercentageArc.oval, mPercentageArc.startAngle,
                    mPercentageArc.sweepAngle, mPercentageArc.useCenter, PercentageArc.PAINT);

        } catch (Exception e) {
            Log.e(TAG, "drawPercentageArc()", e);
        }
    }

    private void drawIcon(Canvas canvas) {
        mIcon.setBounds(mRect);
        mIcon.draw(canvas);
    }

    public void setIcon(Drawable icon) {
        this.mIcon = icon;
    }

    public void setPercentageArc(PercentageArc mArc) {
        this.mPercentageArc = mArc;
    }

    public void clearPercentageArc() {
        this.mPercentageArc = null;
    }

    public void setValueText(String valueText) {
        this.mValueText = valueText;
    }

    public void clearValueText() {
        this.mValueText = null;
        this.mValueTextVisible = false;
    }

    public boolean isValueTextVisible() {
        return mValueTextVisible;
    }

    public void setValueTextVisible(boolean valueTextVisible) {
        this.mValueTextVisible = valueTextVisible;
    }

    /**
     * Null or empty input is stored as the placeholder, so the big text is never null after this
     * call.
     */
    public void setValueBigText(String mValueBigText) {
        this.mValueBigText = mValueBigText;

        if (TextUtils.isEmpty(mValueBigText)) {
            this.mValueBigText = BIG_TEXT_DEFAULT_VALUE;
        }
    }

    public void setValueBigTextSize(float mValueBigTextSize) {
        this.mValueBigTextSize = mValueBigTextSize;
    }

    public void clearValueBigText() {
        this.mValueBigText = BIG_TEXT_DEFAULT_VALUE;
        mBigValueColor = BIG_TEXT_DEFAULT_COLOR;
    }

    public boolean isValueBigTextEmpty() {
        return TextUtils.isEmpty(mValueBigText) || BIG_TEXT_DEFAULT_VALUE.equals(mValueBigText);
    }

    public void setValueBigTextVisible(boolean valueBigTextVisible) {
        mValueBigTextVisible = valueBigTextVisible;
    }

    public boolean isValueBigTextVisible() {
        return mValueBigTextVisible;
    }

    public void setDisplayType(String mDisplayType) {
        this.mDisplayType = mDisplayType;
    }

    public void setTinted(boolean tinted) {
        // A tinted cell is drawn at 20% opacity.
        setAlpha(tinted ? 0.2f : 1.0f);
    }

    public void setBigValueTextColor(int mBigValueColor) {
        if (mBigValueColor == BIG_TEXT_DEFAULT_COLOR) {
            this.mBigValueColor = BIG_TEXT_DEFAULT_COLOR;
        } else {
            this.mBigValueColor = mBigValueColor;
        }
    }

    public void setRGBColorBigVisible(boolean mRGBColorBigVisible) {
        this.mRGBColorBigVisible = mRGBColorBigVisible;
    }

    public void setRGBColorVisible(boolean mRGBColorVisible) {
        this.mRGBColorVisible = mRGBColorVisible;
    }

    public void setRGBColor(int mRGBColor) {
        this.mRGBColor = mRGBColor;
    }

    public void setShowReadOnlyIcon(boolean mShowReadOnlyIcon) {
        Log.d(TAG, "setShowReadOnlyIcon(), " + mShowReadOnlyIcon);
        this.mShowReadOnlyIcon = mShowReadOnlyIcon;
    }

    /**
     * Resets content flags and values. It keeps geometry, text size, display type, RGB color and
     * the big-text visibility flag.
     */
    public void clearValues() {
        clearPercentageArc();
        clearValueBigText();
        clearValueText();
        this.mRGBColorBigVisible = this.mRGBColorVisible = false;
        mIcon = null;
        this.mShowReadOnlyIcon = false;
    }

    /**
     * Forces geometry to be recomputed on the next draw, for example after a size change.
     * mRectReadOnly and the paints are kept.
     */
    public void clearRect() {
        this.mRect = null;
        mHeight = mValueXPos = mX1Coordinates = 0;
    }


    /**
     * Arc settings with fixed angles and colors. The oval is left null until the first draw fills
     * it from the view geometry.
     */
    public static class PercentageArc {
        private static final float[] POSITIONS = new float[]{0.25f, 0.75f};
        private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

        static {
            PAINT.setStrokeWidth(ARC_WIDTH);
            PAINT.setAntiAlias(true);
            PAINT.setStrokeCap(Paint.Cap.ROUND);
            PAINT.setStyle(Paint.Style.STROKE);
        }

        private final float startAngle;
        private final float sweepAngle;
        private final boolean useCenter;
        private RectF oval;
        private final int[] colors;

        public PercentageArc(float startAngle, float sweepAngle, boolean useCenter, int[] colors) {
            this.startAngle = startAngle;
            this.sweepAngle = sweepAngle;
            this.useCenter = useCenter;
            this.colors = colors;
        }


    }
}
