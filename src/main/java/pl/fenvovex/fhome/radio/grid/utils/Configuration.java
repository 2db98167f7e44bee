/*
 * Shared constants for control presets, display styles, protocol values, device codes, value type
 * names, a double tolerance and a refresh counter.
 */
package pl.fenvovex.fhome.radio.grid.utils;

public class Configuration {

    public static final int PRESET_NONE = 0;
    public static final int PRESET_CLICK = 1;
    public static final int PRESET_YESNO = 2;
    public static final int PRESET_PLUSMINUS = 3;
    public static final int PRESET_SLIDER = 4;
    public static final int PRESET_RGB = 5;

    /**
     * STYLE values reuse the numbers 0–3 that PRESET values also use, so the two sets can't be
     * told apart by value alone.
     */
    public static final int STYLE_ICON_ONLY = 0;
    public static final int STYLE_ICON_VALUE = 1;
    public static final int STYLE_VALUE_ONLY = 2;
    public static final int STYLE_RGB = 3;

    public static final int PROTOCOL_OLD = 16;
    public static final int PROTOCOL_NEW = 24;

    public static final int DEVICE_ICON_TEXT = 780;
    public static final int DEVICE_MODBUS = 907;
    public static final int DEVICE_BIT_SCREEN = 707;

    public static final String TYPE_RGB = "RGB";
    public static final String TYPE_TEMP =  "TEMP";
    public static final String TYPE_PERCENTAGE = "PROC";
    public static final String TYPE_BIT = "BIT";
    public static final String TYPE_BYTE = "BYTE";

    public static final double EPSILON = 0.0001;

    public static final int FAST_REFRESH_COUNTER = 30;

}
