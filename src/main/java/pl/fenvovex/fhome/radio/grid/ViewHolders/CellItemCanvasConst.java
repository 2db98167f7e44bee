/*
 * Holds the font path and a static paint for the small value text: white, light font, centered and
 * small size. The static block runs on first use of the class, so CommonApplication.context() must
 * already return a valid context by then.
 */
package pl.fenvovex.fhome.radio.grid.ViewHolders;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.core.content.ContextCompat;

import com.fenvovex.fhomeradio.common.CommonApplication;

import pl.fenvovex.fhome.radio.grid.R;

public class CellItemCanvasConst {

    public static final String FONT_PATH = "Roboto/Roboto-Light.ttf";

    public static TextPaint VALUE_PAINT;

    static {
        VALUE_PAINT = new TextPaint();
        VALUE_PAINT.setColor(ContextCompat.getColor(CommonApplication.context(), R.color.white));
        VALUE_PAINT.setTypeface(Typeface.createFromAsset(CommonApplication.context().getAssets(), CellItemCanvasConst.FONT_PATH));
        VALUE_PAINT.setTextAlign(Paint.Align.CENTER);
        VALUE_PAINT.setAntiAlias(true);
        VALUE_PAINT.setTextSize(CommonApplication.context().getResources().getDimension(R.dimen.font_small));
    }
}
