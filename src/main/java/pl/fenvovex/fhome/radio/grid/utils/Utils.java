/*
 * Converts between the controller's 16-bit cell values, their display strings and hex text, and
 * also holds a password strength rule, icon name helpers and colour parsing. The top three bits of
 * a cell value give its type (the HT_ constants) and the lower bits give the payload. Decoding
 * methods mask out the payload per type, and encoding methods put a type back on a number.
 * getIntegerValue turns "0x..." text into the int that the decoders take, and encodeCellValue
 * produces that text again.
 */
package pl.fenvovex.fhome.radio.grid.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.fenvovex.fhomeradio.common.managers.ResourcesManager;

import java.math.BigInteger;

import pl.com.fenvovex.colorpicker.ColorWithLightness;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Selects the three highest bits of a 16-bit value. Every HT_ type below is one pattern of
     * those bits.
     */
    public static final int HT_MASK = 0xe000;
    public static final int HT_BIT = 0x2000;        //8192
    public static final int HT_BYTE = 0x4000;       //16384
    public static final int HT_PROC = 0x6000;       //24576
    /**
     * Temperature payload: bits 0 to 11 hold the magnitude in tenths of a degree (at most 0xfff,
     * so 409.5), and bit 12 (0x1000) marks a negative value.
     */
    public static final int HT_TEMP = 0xa000;       //40960
    public static final int HT_LIGHT = 0x8000;      //32768
    public static final int HT_LUX = 0xC000;        //49152

    public static int getValueType(int value) {
        return value & HT_MASK;
    }

    /**
     * Example: 0xb0fa has type 0xa000 (HT_TEMP), magnitude 0x0fa = 250, so 25.0, and bit 12 is
     * set, so the result is -25.0. HT_BIT, HT_LIGHT, HT_LUX and unknown types give 0.0.
     */
    public static double getDoubleValue(int value, long modelId) {
        switch (value & HT_MASK) {
            case HT_BYTE:
                // Only the model matching DEVICE_BIT_SCREEN keeps the 13-bit payload below the
                // type bits. Every other model keeps 8 bits.
                if ((int) modelId == Configuration.DEVICE_BIT_SCREEN) {
                    return value & 0x1fff;
                } else {
                    return value & 0xff;
                }
            case HT_PROC:
                return value & 0xff;
            case HT_TEMP:
                double result = (value & 0xfff) / 10.0;
                if ((value & 0x1000) != 0) {
                    result = -result;
                }
                // Multiplying by 10, rounding and dividing again drops any digits past one decimal
                // from the division.
                return Math.round(result * 10.0) / 10.0; // one decimal place
        }

        return 0.0;
    }

    /**
     * Same decoding as getDoubleValue, except that the temperature result is returned without the
     * rounding step.
     */
    public static double getDoubleValueOld(int value, long modelId) {
        switch (value & HT_MASK) {
            case HT_BYTE:
                if ((int) modelId == Configuration.DEVICE_BIT_SCREEN) {
                    return value & 0x1fff;
                } else {
                    return value & 0xff;
                }
            case HT_PROC:
                return value & 0xff;
            case HT_TEMP:
                double result = (value & 0xfff) / 10.0;
                if ((value & 0x1000) != 0) {
                    result = -result;
                }
                return result;
        }

        return 0.0;
    }

    public static double getDoubleValue(String value, long modelId) {
        return getDoubleValue(getIntegerValue(value), modelId);
    }

    /**
     * Expects a "0x" prefix and skips the first two characters without checking them, so "0x2a"
     * gives 42. Null, text shorter than two characters or non-hex digits fall into the catch and
     * give 0.
     */
    public static int getIntegerValue(String value) {
        try {
            return Integer.parseInt(value.substring(2), 16);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Same masks as getDoubleValue, but the temperature is computed as a float and printed
     * unrounded. Types with no case give "" rather than null.
     */
    public static String decodeCellValue(int value, long modelId) {
        String valueStr = null;
        switch (value & HT_MASK) {
            case HT_BYTE:
                if ((int) modelId == Configuration.DEVICE_BIT_SCREEN) {
                    valueStr = String.valueOf(value & 0x1fff);
                } else {
                    valueStr = String.valueOf(value & 0xff);
                }
                break;
            case HT_PROC:
                valueStr = String.valueOf(value & 0xff);
                break;
            case HT_TEMP:
                float val = (value & 0xfff) / 10.0f;
                if ((value & 0x1000) != 0) {
                    val = -val;
                }
                valueStr = String.valueOf(val);
                break;
        }
        return valueStr == null ? "" : valueStr;
    }

    /**
     * Returns null rather than 0 for types with no case, so callers can tell "no number" apart
     * from zero.
     */
    @Nullable
    public static Double decodeCellValueToDouble(int value, long modelId) {
        Double result = null;
        switch (value & HT_MASK) {
            case HT_BYTE:
                if ((int) modelId == Configuration.DEVICE_BIT_SCREEN) {
                    result = Double.valueOf(String.valueOf(value & 0x1fff));
                } else {
                    result = Double.valueOf(String.valueOf(value & 0xff));
                }
                break;
            case HT_PROC:
                result = Double.valueOf(value & 0xff);
                break;
            case HT_TEMP:
                double val = (value & 0xfff) / 10.0;
                if ((value & 0x1000) != 0) {
                    val = -val;
                }
                result = val;
                break;
        }
        return result;
    }


    /**
     * modelId is not read here: HT_BYTE always shows the 13-bit payload. Percent values get a "%"
     * suffix and temperatures get a "°" suffix, so 0x6032 becomes "50%".
     */
    public static String decodeCellValueWithSign(int value, long modelId) {
        String valueStr = null;
        switch (value & HT_MASK) {
            case HT_BYTE:
                valueStr = String.valueOf(value & 0x1fff);
                break;
            case HT_PROC:
                valueStr = String.valueOf(value & 0xff) + "%";
                break;
            case HT_TEMP:
                float val = (value & 0xfff) / 10.0f;
                if ((value & 0x1000) != 0) {
                    val = -val;
                }
                valueStr = String.valueOf(val) + "°";
                break;
        }
        return valueStr == null ? "" : valueStr;
    }

    /**
     * Example: param of type HT_TEMP, value -2.5 and a preset other than yes/no encode to 0xb019,
     * returned as "0xb019".
     */
    public static String encodeCellValue(int param, double value, int preset, long modelId) {
        return "0x" + Integer.toHexString(encodeCellValueInt(param, value, preset, modelId));
    }

    /**
     * The output type can differ from the type of param. With the yes/no preset, bit, percent and
     * temperature values are all sent as HT_BYTE. Types that are not handled give 0.
     */
    public static int encodeCellValueInt(int param, double value, int preset, long modelId) {
        switch (param & HT_MASK) {
            case HT_BIT:
                if (preset != Configuration.PRESET_YESNO) return HT_BIT | (((int) value) & 0xff);
                else return HT_BYTE | (((int) value) & 0xff);
            case HT_BYTE:
                // The 13-bit mask matches the wider payload that the decoders use for this model.
                if ((int) modelId == Configuration.DEVICE_BIT_SCREEN) {
                    return HT_BYTE | (((int) value) & 0x1fff);
                } else {
                    return HT_BYTE | (((int) value) & 0xff);
                }
            case HT_PROC:
                if (preset != Configuration.PRESET_YESNO) return HT_PROC | (((int) value) & 0xff);
                else return HT_BYTE | (((int) value) & 0xff);
            case HT_TEMP:
                if (preset != Configuration.PRESET_YESNO) {
                    // The cast truncates toward zero before the magnitude is taken, so 21.37
                    // becomes 213 (21.3) and -2.5 becomes 25 with the sign bit added on the next
                    // line.
                    int tempval = HT_TEMP | (Math.abs((int) (value * 10)) & 0xFFF);
                    if (value < 0) tempval |= 0x1000;
                    return tempval;
                }
                // the yes/no preset encodes the value as a plain byte
                return HT_BYTE | (((int) value) & 0xff);
        }
        return 0;
    }

    /**
     * Always uses temperature encoding, whatever the preset is. For example, 21.5 gives 215 =
     * 0xd7, so the result is "0xa0d7".
     */
    public static String yesnoTempValue(double value) {
        int convValue = HT_TEMP | (Math.abs((int) (value * 10)) & 0xFFF);
        if (value < 0.0) convValue |= 0x1000;
        return "0x" + Integer.toHexString(convValue);
    }

    /**
     * due[0] marks a lowercase letter, due[1] an uppercase letter, due[2] a digit and due[3] an
     * ASCII punctuation character. The loop also tracks whether every character equals the first
     * one.
     */
    public static boolean checkPassword(String password) {
        boolean[] due = new boolean[4];
        char c0 = password.charAt(0);
        boolean allSame = true;
        for (char c : password.toCharArray()) {
            if (Character.isLowerCase(c)) {
                due[0] = true;
            } else {
                if (Character.isUpperCase(c)) {
                    due[1] = true;
                } else {
                    if (Character.isDigit(c)) {
                        due[2] = true;
                    } else { // проверяем остальные символы
                        // These four ranges are every printable ASCII character other than space,
                        // letters and digits.
                        if ((c >= 33 && c <= 47) || (c >= 58 && c <= 64) || (c >= 91 && c <= 96)
                                || (c >= 123 && c <= 126)) {
                            due[3] = true;
                        }
                    }
                }
            }
            if (c != c0) {
                allSame = false;
            }
        }
        int count = 0;
        // Starts at 1 because lowercase is checked separately and is required in every band below
        // 12 characters.
        for (int i = 1; i < 4; i++) {
            if (due[i]) count++;
        }
        // Shorter passwords need more character classes. For example, "abC1" has length 4 and
        // count 2, so it fails, while "abC1!" has count 3 and passes.
        if (password.length() < 6) { // password length < 6
            return (due[0] && count == 3);
        } else {
            if (password.length() >= 6 && password.length() < 9) { // 6<= len < 9
                return (due[0] && count >= 2);
            } else {
                if (password.length() >= 9 && password.length() < 12) { // 9<= len < 12
                    return (due[0] && count >= 1);
                } else {
                    // len >= 12
                    return (!allSame);
                }
            }
        }
    }

    /**
     * Builds an android.resource URI from the package name and the numeric resource id, not the
     * resource name.
     */
    public static Uri resIdToUri(Context context, int drawableResId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + context.getPackageName() + "/" + drawableResId);
    }

    /**
     * A plain substring test for the four colour names, so the colour can appear anywhere in the
     * name.
     */
    public static boolean isIconNameInAppNotServer(String iconName) {
        return iconName.contains(ResourcesManager.ResourceColorIconEnum.WHITE.toString()) ||
                iconName.contains(ResourcesManager.ResourceColorIconEnum.MAGENTA.toString()) ||
                iconName.contains(ResourcesManager.ResourceColorIconEnum.YELLOW.toString()) ||
                iconName.contains(ResourcesManager.ResourceColorIconEnum.BLUE.toString());
    }

    public static boolean isEmptyIcon(String iconName) {
        // A null name also counts as empty, so callers need no separate null check.
        if (iconName == null || iconName.contains("_704") || iconName.contains("_705") || iconName.contains("_706") || iconName.contains("_707") ||
                iconName.contains("_750") || iconName.contains("_371") || iconName.contains("_907") || iconName.contains("_780")) {
            return true;
        }
        return false;
    }

    /**
     * Example: "icon_lamp" becomes "icon_cell_lamp" and then gets the WHITE colour name appended.
     * replace changes every "icon_" in the name, not only the first.
     */
    @Nullable
    public static String getIconName(String iconName) {
        if (TextUtils.isEmpty(iconName)) {
            return null;
        }
        if (!iconName.contains("icon_cell_") && !iconName.contains("icon_panel_")) {
            iconName = iconName.replace("icon_", "icon_cell_");
        }
        // Adds a colour suffix only when none of the four colour names is already present, so a
        // name that is already complete comes back unchanged.
        if (!Utils.isIconNameInAppNotServer(iconName)) {
            iconName = iconName + ResourcesManager.ResourceColorIconEnum.WHITE;
        }
        return iconName;
    }

    @Nullable
    public static ColorWithLightness getColorWithLightness(String param) {
        // Keeps only the last two bytes of the parsed number. For the example 0xFF90F5F2,
        // toByteArray gives five bytes (a leading zero for the sign, then FF 90 F5 F2), so bytes2
        // is F5 F2.
        try {
            // 0xFF90F5F2
            long valueInt = 0;
            try {
                // If parsing fails, valueInt stays 0, whose byte array is the single byte 0. The
                // result is then bytes2 = 00 00 rather than null.
                valueInt = Long.parseLong(param.substring(2), 16);
            } catch (Exception e) {
            }
            byte bytes[] = BigInteger.valueOf(valueInt).toByteArray();
            byte bytes2[] = new byte[2];
            // A one-byte array goes into the low byte so that the high byte stays zero.
            if (bytes.length == 1) {
                bytes2[1] = bytes[0];
            } else if (bytes.length == 2) {
                bytes2[0] = bytes[0];
                bytes2[1] = bytes[1];
            } else {
                bytes2[0] = bytes[bytes.length - 2];
                bytes2[1] = bytes[bytes.length - 1];
            }
            // hashString is used only for the debug log line and does not affect the returned
            // colour.
            String hashString = "";
            for (byte aByte : bytes2) {
                hashString += String.format("%02X", aByte);
            }
            Log.d(TAG, "getColorWithLightness(), value: " + param + " hex: " + hashString);
            return (new ColorWithLightness(bytes2));
        } catch (Exception ex) {
            Log.e(TAG, "getColorWithLightness(), error", ex);
        }
        return null;
    }
}
