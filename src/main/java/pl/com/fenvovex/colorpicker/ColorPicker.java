/*
 * A circular color wheel widget: an image scaled to a square bitmap is shown as the background,
 * and a marker view moves over it. Touches inside the circle move the marker, read the bitmap
 * pixel under it, tint the marker and report that color to a ColorSelectedListener.
 * setPickerPositionFromColor works the other way: it searches the bitmap on a worker thread for
 * the pixel nearest a given color and places the marker there. The shared bgBitmap is built by
 * setGradientView and rebuilt in onSizeChanged, and touches are only handled once setGradientView
 * has installed the touch listener.
 */
package pl.com.fenvovex.colorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fenvovex.fhomeradio.common.utils.Utils;

import pl.com.fenvovex.fhome.db.customtype.Orientation;
import pl.com.fenvovex.fhome.db.util.ConfigurationUtils;

public class ColorPicker extends RelativeLayout {

    /**
     * For each touch event handled inside the circle this is called with touchEnd false, and it is
     * called once more with touchEnd true when that event is ACTION_UP.
     */
    public interface ColorSelectedListener {

        void onColorSelected(int color, boolean touchEnd);
    }

    private final String TAG = ColorPicker.class.getSimpleName();

    private ImageView viewBg;

    private ImageView ivColorPicker;

    private ProgressBar progressBar;

    private Bitmap bgBitmap;

    /**
     * Stride of the nearest-color search: only every third column and row is tested, so a 300 by
     * 300 bitmap costs 100 times 100 = 10,000 getPixel calls instead of 90,000.
     */
    private int PIXEL = 3;

    /**
     * resId stays -1 until setGradientView gets a resource, and onSizeChanged only rebuilds the
     * bitmap when it is set; w is the side of the square bitmap.
     */
    int resId = -1, w;

    private ColorSelectedListener colorSelectedListener;

    public void setColorSelectedListener(ColorSelectedListener colorSelectedListener) {
        this.colorSelectedListener = colorSelectedListener;
    }

    public ColorPicker(Context context) {
        this(context, null);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    private void initView(Context context) {
        Log.d(TAG, "initView()");
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.content_color_picker, this, true);

        ivColorPicker = view.findViewById(R.id.iv_color_picker);
        viewBg = view.findViewById(R.id.view_bg);
        progressBar = view.findViewById(R.id.progress);
    }

    /**
     * Hides the marker, searches bgBitmap off the UI thread, then shows the marker at the best
     * match; if no bitmap has been built yet, the thread returns and the marker stays hidden.
     */
    public void setPickerPositionFromColor(int color) {
        ivColorPicker.setVisibility(INVISIBLE);

        // The handler uses the calling thread's looper, so the result goes back to that thread,
        // which then queues it on this view with post().
        final Handler myHandler = new Handler(Looper.myLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The field is copied to a local, so the whole scan uses one bitmap even if
                // bgBitmap is replaced meanwhile.
                final Bitmap bitmap = bgBitmap;
                if (bitmap == null) {
                    return;
                }

                // sample the bitmap every PIXEL pixels and keep the position closest to the color
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                int minDiff = Integer.MAX_VALUE;
                int x = 0;
                int y = 0;
                for (int i1 = 0; i1 < w; i1 += PIXEL) {
                    for (int i2 = 0; i2 < h; i2 += PIXEL) {
                        try {
                            int pixel = bitmap.getPixel(i1, i2);
                            // Transparent pixels outside the wheel are skipped, so they can never
                            // be picked, whatever their RGB values.
                            if (Color.alpha(pixel) == 0) {
                                continue;
                            }
                            // Compares the squared distance of the RGB channels of the wheel's
                            // opaque pixels; with <= a later sample wins a tie.
                            int dr = Color.red(pixel) - Color.red(color);
                            int dg = Color.green(pixel) - Color.green(color);
                            int db = Color.blue(pixel) - Color.blue(color);
                            // For example, a sample of (250, 10, 10) against red (255, 0, 0) gives
                            // 25 + 100 + 100 = 225.
                            int diff = dr * dr + dg * dg + db * db;
                            if (diff <= minDiff) {
                                minDiff = diff;
                                x = i1;
                                y = i2;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "error search color");
                        }
                    }
                }

                if (x >= bitmap.getWidth()) {
                    x = bitmap.getWidth() - 1;
                }

                if (y >= bitmap.getHeight()) {
                    y = bitmap.getHeight() - 1;
                }

                // If every sampled pixel was transparent, x and y stay 0 and the corner pixel is
                // used; the bitmap coordinates are reused directly as the marker's X and Y.
                final int newColor = bitmap.getPixel(x, y);
                final float ivX = x;
                final float ivY = y;

                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "setPickerPositionFromColor(), post");
                                // A touch during the search makes the marker visible, and then
                                // this result is dropped so it does not overwrite the user's pick.
                                if (ivColorPicker.getVisibility() == INVISIBLE) {
                                    progressBar.setVisibility(GONE);

                                    ivColorPicker.setX(ivX);
                                    ivColorPicker.setY(ivY);
                                    ((GradientDrawable) ivColorPicker.getBackground()).setColor(newColor);
                                    ivColorPicker.setVisibility(VISIBLE);
                                }
                            }
                        });

                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Decodes the resource into the square bgBitmap and installs the touch listener. -1 means no
     * resource and is rejected after being stored. Once the background view is laid out, its width
     * replaces w. Decoding or resizing errors are only logged, leaving bgBitmap as it was.
     */
    public void setGradientView(int resId) {
        Log.d(TAG, "setGradientView()");
        this.resId = resId;
        if (resId == -1) {
            throw new RuntimeException("resource cannot be null");
        }

        try {
            if (viewBg.getWidth() > 0 && viewBg.getHeight() > 0) {
                w = viewBg.getWidth();
            }

            Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), resId);
            bgBitmap = Utils.getResizedBitmap(myBitmap, w, w);
            viewBg.setImageBitmap(bgBitmap);
        } catch (Exception ex) {
            Log.e(TAG, "error setting bitmap", ex);
        }

        setScreenTouchListener();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.w = w - (int) getResources().getDimension(R.dimen.default_image_size_half);
        if (this.w < 0) {
            this.w = w;
        }

        try {
            if (resId != -1 && viewBg != null) {
                Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), resId);
                bgBitmap = Utils.getResizedBitmap(myBitmap, this.w, this.w);
                viewBg.setImageBitmap(bgBitmap);
            }
        } catch (Exception ex) {
            Log.e(TAG, "error setting bitmap", ex);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setScreenTouchListener() {
        viewBg.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Keeps parent views from intercepting the drag; this is released again on
                // ACTION_UP.
                getParent().requestDisallowInterceptTouchEvent(true);

                float y = event.getY();
                float x = event.getX();

                // Coordinates are truncated and clamped to 0 up to the view's width and height
                // inclusive, so a value may equal the size.
                int xX = (int) x;
                int yY = (int) y;

                if (xX > viewBg.getWidth()) {
                    xX = viewBg.getWidth();
                }

                if (yY > viewBg.getHeight()) {
                    yY = viewBg.getHeight();
                }

                if (xX < 0) {
                    xX = 0;
                }

                if (yY < 0) {
                    yY = 0;
                }

                float centerX = (float) viewBg.getWidth() / 2;
                float centerY = (float) viewBg.getHeight() / 2;

                // Touches outside the circle are consumed but change nothing, so a release there
                // sends no touchEnd callback.
                if (!touchIsInCircle(xX, yY)) {
                    return true;
                }

                ivColorPicker.setX(xX);
                ivColorPicker.setY(yY);

                // map view coordinates to bitmap coordinates and keep them away from the edges
                float bitmapY = ((float) yY) / viewBg.getHeight() * bgBitmap.getHeight();
                // For example, x 200 on a 400-wide view over a 360-wide bitmap reads bitmap column
                // 180.
                float bitmapX = (((float) xX) / viewBg.getWidth()) * bgBitmap.getWidth();
                if (bitmapX < 0) {
                    bitmapX = ivColorPicker.getWidth() / 2 + 10;
                }

                if (bitmapY < 0) {
                    bitmapY = ivColorPicker.getHeight() / 2 + 10;
                }

                // A touch clamped to the full view size maps to exactly the bitmap size, which
                // getPixel rejects, so it is pulled back by half the marker plus 10.
                if (bitmapX >= bgBitmap.getWidth()) {
                    bitmapX = bgBitmap.getWidth() - ivColorPicker.getWidth() / 2 - 10;
                }

                if (bitmapY >= bgBitmap.getHeight()) {
                    bitmapY = bgBitmap.getHeight() - ivColorPicker.getHeight() / 2 - 10;
                }

                // Shifts the sample 10 pixels inward: up when below the view's center, down when
                // past the bitmap size less half the marker.
                if (bitmapX < centerX) {
                    bitmapX = bitmapX + 10;
                }
                if (bitmapX > bgBitmap.getWidth() - ivColorPicker.getWidth() / 2) {
                    bitmapX = bitmapX - 10;
                }
                if (bitmapY < centerY) {
                    bitmapY = bitmapY + 10;
                }
                if (bitmapY > bgBitmap.getHeight() - ivColorPicker.getHeight() / 2) {
                    bitmapY = bitmapY - 10;
                }

                int pixel = bgBitmap.getPixel((int) bitmapX, (int) bitmapY);
                ((GradientDrawable) ivColorPicker.getBackground()).setColor(pixel);
                ivColorPicker.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);

                if (colorSelectedListener != null) {
                    colorSelectedListener.onColorSelected(pixel, false);
                }

                // On release the parent may intercept again, and the same color is reported a
                // second time with touchEnd true.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    if (colorSelectedListener != null) {
                        colorSelectedListener.onColorSelected(pixel, true);
                    }
                }

                return true;
            }
        });
    }

    /**
     * Tests whether the point lies within a circle centered on the background view, with radius
     * half the height in landscape and half the width otherwise. The coordinates are already
     * non-negative, so resultX and resultY are the offsets from the center. On a 400 by 400 view,
     * (350, 200) is 150 away and inside; (10, 10) is about 269 away and outside.
     */
    private boolean touchIsInCircle(float touchedX, float touchedY) {
        float centerX = (float) viewBg.getWidth() / 2;
        float centerY = (float) viewBg.getHeight() / 2;

        float resultX = centerX - Math.abs(touchedX);
        float resultY = centerY - Math.abs(touchedY);

        float result = (float) Math.sqrt(Math.pow(resultX, 2) + Math.pow(resultY, 2));

        return result <= (ConfigurationUtils.getCurrentOrientation(getContext()) == Orientation.LANDSCAPE ? (float) viewBg.getHeight() / 2 : (float) viewBg.getWidth() / 2);
    }
}
