/*
 * A dialog that wraps a ColorPickerView, seeds it with a starting color and four saved color
 * slots, and reports the outcome through OnDismissListener. onCreateDialog reads the slots from
 * Preferences as byte arrays and turns them into ColorWithLightness values for the view; they are
 * written back only when OK is pressed. Style colors and the current color may be set before the
 * dialog exists; they are kept in fields and applied once onCreateDialog has built the view.
 */
package pl.com.fenvovex.colorpicker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ColorPickerDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_COLOR = "arg_color";

    /**
     * These stay null until their setter runs, and setStyle forwards only the values that were
     * set.
     */
    private Integer mActiveColor;
    private Integer mBorderColor;
    /**
     * One byte array per slot, converted to ColorWithLightness once the view exists.
     */
    private byte[][] mSavedColors;

    private ColorPickerView mColorPickerView;
    private OnDismissListener mOnDismissListener;
    private ColorWithLightness mSetColor;

    public interface OnDismissListener {
        void onDone(byte[] color);

        void onCancelled();
    }

    /**
     * The color is stored as a Serializable argument, so it is kept when the framework re-creates
     * the fragment.
     */
    public static ColorPickerDialogFragment getInstance(String title, ColorWithLightness color) {
        ColorPickerDialogFragment instance = new ColorPickerDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title);
        bundle.putSerializable(ARG_COLOR, color);
        instance.setArguments(bundle);

        return instance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mColorPickerView = new ColorPickerView(getContext());

        // Each of the four slots starts as {-1, -1} and takes the stored bytes when Preferences
        // has a value; this replaces any saved colors set before creation.
        byte[][] savedColors = new byte[][]{{-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}};
        for(int i=0;i<4;i++) {
            byte[] arr = Preferences.getSavedColor(getContext(), i);
            if(arr != null)
                savedColors[i] = arr;
        }
        setSavedColors(savedColors);

        setSavedColorsInView();

        // Applies active and border colors that were set before the view existed.
        setStyle();
        Bundle arguments = getArguments();

        if (arguments != null) {
            // A color in the arguments takes precedence over one given through setCurrentColor;
            // with neither, white at lightness 1 is used.
            if (arguments.containsKey(ARG_COLOR)) {
                mSetColor = (ColorWithLightness) arguments.getSerializable(ARG_COLOR);
            }
        }

        if (mSetColor == null) {
            mSetColor = new ColorWithLightness(Color.WHITE, 1);
            mColorPickerView.setCurrentColor(mSetColor);
        } else {
            mColorPickerView.setCurrentColor(mSetColor);
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setView(mColorPickerView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Slots are persisted before the listener gets the view's current color as
                        // bytes.
                        byte[][] savedColorsToSave = getSavedColors();
                        for(int i=0;i<savedColorsToSave.length;i++) {
                            Preferences.setSavedColor(getContext(), i, savedColorsToSave[i]);
                        }

                        if(mOnDismissListener != null){
                            mOnDismissListener.onDone(mColorPickerView.getCurrent().toBytes());
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mOnDismissListener != null){
                            mOnDismissListener.onCancelled();
                        }
                        dialog.dismiss();
                    }
                });
        return dialog.create();
    }

    private void setStyle() {
        if (mColorPickerView == null) {
            return;
        }
        if (mActiveColor != null) {
            mColorPickerView.setActiveColor(mActiveColor);
        }
        if (mBorderColor != null) {
            mColorPickerView.setBorderColor(mBorderColor);
        }
    }

    public void setActiveColor(int color) {
        this.mActiveColor = color;
        setStyle();
    }

    public void setBorderColor(int color) {
        this.mBorderColor = color;
        setStyle();
    }

    /**
     * Returns null until onCreateDialog has built the view; otherwise it returns one byte array
     * per slot, in the view's order.
     */
    public byte[][] getSavedColors() {
        if (mColorPickerView == null) {
            return null;
        }
        ColorWithLightness[] savedColors = mColorPickerView.getSavedColors();
        byte[][] result = new byte[savedColors.length][];

        for(int i=0;i<result.length;i++) {
            result[i] = savedColors[i].toBytes();
        }

        return result;
    }

    /**
     * May be called before the dialog exists; the data is kept and pushed to the view once it is
     * created.
     */
    public void setSavedColors(byte[][] savedColors) {
        this.mSavedColors = savedColors;
        setSavedColorsInView();
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.mOnDismissListener = listener;
    }

    private void setSavedColorsInView() {
        if (mColorPickerView != null && mSavedColors != null) {
            ColorWithLightness[] result = new ColorWithLightness[mSavedColors.length];
            for(int i=0;i<result.length;i++) {
                result[i] = new ColorWithLightness(mSavedColors[i]);
            }
            mColorPickerView.setSavedColors(result);
        }
    }

    /**
     * Before the view exists the color is only stored, and onCreateDialog picks it up when no
     * color argument is present.
     */
    public void setCurrentColor(ColorWithLightness color) {
        this.mSetColor = color;
        if (mColorPickerView != null) {
            mColorPickerView.setCurrentColor(color);
        }
    }
}
