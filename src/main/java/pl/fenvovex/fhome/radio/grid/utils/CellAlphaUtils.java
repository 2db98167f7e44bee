/*
 * Panel alpha by grid position, as in AlphaUtils but uncapped, so it can exceed 1.
 */
package pl.fenvovex.fhome.radio.grid.utils;

public class CellAlphaUtils {
    public static float getPanelAlpha(int columnCount, int position) {
        return position / columnCount * 0.05f + 0.55f + position % columnCount * 0.05f;
    }
}
