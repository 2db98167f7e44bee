/*
 * Static helpers for cell and panel transparency: fixed alpha constants, a position-based panel
 * alpha, and conversion of a 0–1 alpha to a 0–255 integer.
 */
package pl.fenvovex.fhome.radio.grid.utils;

public class AlphaUtils {

    public static final float NO_TINT_ALPHA = 1f;
    public static final float TINTED_ALPHA = 0.2f;
    private static final int CELL_ALPHA_MAX = 60;
    private static final int CELL_ALPHA_MIN = 20;
    private static final int CELL_ALPHA_STEP = 10;

    // Alpha grows by 0.05 per row and per column, starting at 0.55, capped at 1
    public static float getPanelAlpha(int columnCount, int position) {
        // Integer division gives the row: 4 columns and position 6 give 1 × 0.05 + 0.55 + 2 × 0.05
        // = 0.70.
        float alpha = position / columnCount * 0.05f + 0.55f + position % columnCount * 0.05f;
        if(alpha > 1f)
            alpha = 1f;
        return alpha;
    }

    private static int randInt(int min, int max, int step)
    {
        int range = (max + 1 - min) / step;
        return min + step * (int)(range * Math.random());
    }
    public static float getCellAlpha() {
        return 0.2f;
    }

    public static int getIntAlphaValueFromPercent(float alpha) {
        // Truncates, so 0.5 gives 127 rather than 128.
        return (int)(alpha*255f);
    }
}
