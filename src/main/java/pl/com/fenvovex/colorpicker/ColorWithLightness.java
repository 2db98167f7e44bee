/*
 * Pairs an ARGB color with a lightness in 0..1 and packs both into two bytes for storage. The
 * 16-bit value holds 3 bits each of red (bits 0-2), green (3-5) and blue (6-8), and 7 bits of
 * lightness (9-15). As a result, only 512 colors and 128 lightness steps survive a round trip.
 */
package pl.com.fenvovex.colorpicker;

import android.graphics.Color;
import android.util.Log;

import java.io.Serializable;

public class ColorWithLightness implements Serializable {
    private final String TAG = ColorWithLightness.class.getSimpleName();

    private static final int MAX_COLOR_COMPONENT_VALUE = 255;

    static final ColorWithLightness WHITE = new ColorWithLightness(Color.WHITE, 1.0f);
    static final ColorWithLightness RED = new ColorWithLightness(0xFFFF1F1F, 1.0f);
    static final ColorWithLightness BLUE = new ColorWithLightness(0xFF1F1FFF, 1.0f);
    static final ColorWithLightness GREEN = new ColorWithLightness(0xFF1FFF1F, 1.0f);
    static final ColorWithLightness YELLOW = new ColorWithLightness(0xFFFFFF1F, 1.0f);

    int color;
    float lightness;

    ColorWithLightness(int color, float lightness) {
        this.color = color;
        this.lightness = lightness;

        // Zero lightness is treated as unset and becomes 1.0. The byte constructor does not do
        // this.
        if(this.lightness == 0.0f)
            this.lightness = 1.0f;
    }

    ColorWithLightness(ColorWithLightness c) {
        this.color = c.color;
        this.lightness = c.lightness;

        if(this.lightness == 0.0f)
            this.lightness= 1.0f;
    }

    public ColorWithLightness(byte bytes[]) {
        int higher = bytes[0] & 0xFF;
        int lower = bytes[1] & 0xFF;
        int colorWithLightness = (higher << 8) + lower;

        // 3 bits per color component, the remaining 7 bits hold the lightness
        int r = ((colorWithLightness & 0x7)) * 32 + 31;
        int g = ((colorWithLightness & (0x7 << 3)) >>> 3) * 32 + 31;
        int b = ((colorWithLightness & (0x7 << 6)) >>> 6) * 32 + 31;

        Log.d(TAG, "constructor(), " +
                "r: " + r +
                ", g: " + g +
                ", b:" + b +
                ", light: " + colorWithLightness);

        this.color = Color.rgb(r, g, b);
        // Bits 9 to 15 give 0..127, which is scaled back to 0..1.
        this.lightness = (colorWithLightness >>> 9) / 127.0f;
    }

    byte[] toBytes() {
        int n = getNormalizedColor();

        // Dividing by 36 maps 0..255 onto 0..7. RED 0xFFFF1F1F gives r 7, g 0, b 0 and lightness
        // 127, packed as 0xFE07, which decodes back to 0xFFFF1F1F with lightness 1.0.
        int r = Color.red(n) / 36;
        int g = Color.green(n) / 36;
        int b = Color.blue(n) / 36;
        int l = (int)(lightness * 127.0f);

        Log.d(TAG, "toBytes(), " +
                "r: " + r +
                ", g: " + g +
                ", b:" + b +
                ", light: " + l);

        int colorWithLightness = r + (g << 3) + (b << 6) + (l << 9);

        return intToByteArray(colorWithLightness);
    }

    /**
     * Scales all channels so the largest one is 255, so (0, 51, 85) becomes (0, 153, 255). Black
     * stays black through a zero factor, and a color that already has a channel at 255 is returned
     * unchanged with its alpha.
     */
    public int getNormalizedColor() {

        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        int hsb = r > g ? r : g;
        hsb = b > hsb ? b : hsb;

        if (hsb == MAX_COLOR_COMPONENT_VALUE)
            return color;

        float coef = hsb > 0 ? (float) MAX_COLOR_COMPONENT_VALUE / hsb : 0.0f;

        return Color.rgb((int) (r * coef), (int) (g * coef), (int) (b * coef));
    }

    public int getColor() {
        return this.color;
    }

    public float getLightness() {
        return this.lightness;
    }

    @Override
    public String toString() {
        return "ColorWithLightness{" +
                "color=" + color +
                ", lightness=" + lightness +
                '}';
    }

    /**
     * Keeps the low 16 bits, high byte first.
     */
    private static byte[] intToByteArray(int i) {
        byte[] result = new byte[2];
        result[0] = (byte) (i >>> 8);
        result[1] = (byte) i;

        return result;
    }
}
