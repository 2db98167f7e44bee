// REPLACEMENT written for this build: stands in for antistatic.spinnerwheel.adapters.NumericWheelAdapter
// of android-spinnerwheel (not served on Maven Central). The labels min..max for WheelVerticalView.
package antistatic.spinnerwheel.adapters;

import android.content.Context;

public class NumericWheelAdapter {

    private static final int DEFAULT_TEXT_COLOR = 0xFF101010;

    private int minValue = 0;
    private int maxValue = 9;
    private int textColor = DEFAULT_TEXT_COLOR;

    /** The library's adapters build item views from the context; this one only gives texts. */
    public NumericWheelAdapter(Context context) {
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    /** The label of the item at index (minValue + index), or null outside the range. */
    public CharSequence getItemText(int index) {
        if (index >= 0 && index < getItemsCount()) {
            return Integer.toString(minValue + index);
        }
        return null;
    }
}
