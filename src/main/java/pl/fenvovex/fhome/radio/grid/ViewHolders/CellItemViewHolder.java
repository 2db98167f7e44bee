/*
 * Binds one grid slot to a cell view made of a title, a value line, a large value line and a
 * custom canvas that draws the icon, colour swatch and percentage arc. bindData shows the empty
 * state for non-Cell models; for a Cell it picks which value views to show from the cell's style,
 * then calls update with the panel manager's current status. update keeps that status only when
 * its object id matches the bound cell, then writes the value and requests the icon. The icon
 * loads asynchronously, and the canvas tag holds the expected icon index so loads that arrive late
 * are dropped. mCell and mCellStatus carry state between bindData, update and the value helpers,
 * and long texts scroll by selecting their single-line TextViews.
 */
package pl.fenvovex.fhome.radio.grid.ViewHolders;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.fenvovex.fhomeradio.common.CommonApplication;
import com.fenvovex.fhomeradio.common.managers.ResourcesManager;
import com.fenvovex.fhomeradio.common.utils.SettingsUtils;
import com.fenvovex.fhomeradio.common.utils.UserSettings;

import pl.com.fenvovex.colorpicker.ColorWithLightness;
import pl.com.fenvovex.fhome.db.customtype.CellPermission;
import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.CellStatus;
import pl.com.fenvovex.fhome.db.util.ConfigurationUtils;
import pl.com.fenvovex.fhome.db.util.ThreadUtils;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.R;
import pl.fenvovex.fhome.radio.grid.models.GridModel;
import pl.fenvovex.fhome.radio.grid.utils.Configuration;
import pl.fenvovex.fhome.radio.grid.utils.DrawableUtils;
import pl.fenvovex.fhome.radio.grid.utils.Utils;

public class CellItemViewHolder extends BaseViewHolder {

    private final String TAG = CellItemViewHolder.class.getSimpleName();

    /**
     * The large value size is the panel font size scaled by this factor, so a panel size of 20 px
     * gives 24 px.
     */
    private static final float CELL_BIG_FONT_VS_PANEL_RATIO = 1.2f;

    private final CellItemCanvas mCanvas;

    private TextView mTitleText;
    private TextView mValueText;
    private TextView mValueBigText;

    private Cell mCell;
    private CellStatus mCellStatus;

    /**
     * Height from the previous bind; when the next bind brings a different height, the canvas
     * clears its cached drawing rectangle.
     */
    private int mLastHeight = 0;

    /**
     * Holds the cellWidth argument from bindData, which is passed as the column count when the
     * panel font size is looked up.
     */
    private int mColumnCount = 0;

    /**
     * Bound to the main looper, so posted canvas updates run on the UI thread even when an icon
     * callback arrives on another thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public CellItemViewHolder(View itemView, boolean canEdit) {
        super(itemView, canEdit);

        mTitleText = itemView.findViewById(R.id.cellTitle);

        mValueText = itemView.findViewById(R.id.cellValue);

        mValueBigText = itemView.findViewById(R.id.cellValueBig);

        mCanvas = itemView.findViewById(R.id.cell_canvas);

        confFontSize();
    }

    @Override
    public void onDispose() {
        // Puts all three text views back to no layer, which undoes the hardware layer set while a
        // text scrolls; bindData calls this before binding a new cell.
        mTitleText.setLayerType(View.LAYER_TYPE_NONE, null);
        mValueBigText.setLayerType(View.LAYER_TYPE_NONE, null);
        mValueText.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    private void startTextAnimation() {
        // A marquee only scrolls on a single-line, selected TextView; the hardware layer is set on
        // the main thread together with the selection.
        mTitleText.setSingleLine(true);
        ThreadUtils.executeInMainThread(new Runnable() {
            @Override
            public void run() {
                mTitleText.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                mTitleText.setSelected(true);
            }
        });
    }

    private void stopTextAnimation() {
        ThreadUtils.executeInMainThread(new Runnable() {
            @Override
            public void run() {
                mTitleText.setLayerType(View.LAYER_TYPE_NONE, null);
                mTitleText.setSelected(false);
            }
        });
    }

    private void startValueAnimation() {
        mValueText.setSingleLine(true);
        ThreadUtils.executeInMainThread(new Runnable() {
            @Override
            public void run() {
                mValueText.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                mValueText.setSelected(true);
            }
        });
    }

    private void stopValueAnimation() {
        ThreadUtils.executeInMainThread(new Runnable() {
            @Override
            public void run() {
                mValueText.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                mValueText.setSelected(false);
            }
        });
    }

    private void startValueBigAnimation() {
        Log.d(TAG, "startValueBigAnimation()");
        mValueBigText.setSingleLine(true);
        ThreadUtils.executeInMainThread(new Runnable() {
            @Override
            public void run() {
                mValueBigText.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                mValueBigText.setSelected(true);
            }
        });
    }

    private void stopValueBigAnimation() {
        Log.d(TAG, "stopValueBigAnimation()");
        ThreadUtils.executeInMainThread(new Runnable() {
            @Override
            public void run() {
                mValueBigText.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                mValueBigText.setSelected(false);
            }
        });
    }

    /**
     * Reads the user's cellFontSize setting and applies it to the title in sp; it runs once from
     * the constructor, so a later change only shows in newly created holders.
     */
    private void confFontSize() {
        long fontSize = UserSettings.getInstance(EditorApplication.context()).getLong("cellFontSize");
        mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }

    private void bindEmptyState(final GridModel gridModel) {
        // Only the title is null-checked; the two value views are hidden in the same block.
        if (mTitleText != null) {
            mTitleText.setVisibility(View.GONE);
            mValueText.setVisibility(View.GONE);
            mValueBigText.setVisibility(View.GONE);
            stopTextAnimation();
        }

        mCanvas.clearValues();

        // In edit mode an empty slot shows a padded placeholder icon that loads asynchronously;
        // outside edit mode it only gets the plain cell background colour.
        if (mCanEdit) {
            int iconPadding = EditorApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.offset_xlarge);
            mCanvas.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

            DrawableUtils.getIconDrawable(mContainer.getContext(), "ic_empty_grid_cell", new ResourcesManager.IconLoadListener() {
                @Override
                public void onLoaded(Drawable drawable, String iconName) {
                    mCanvas.setIcon(drawable);
                    mCanvas.invalidate();
                }
            });

        } else {
            ColorUtils.setAlphaComponent(gridModel.getColor(), 0);

            mContainer.setBackgroundColor(ContextCompat.getColor(mContainer.getContext(), R.color.cell_background));
        }
    }

    @Override
    public void update(Object object, int pannelOrientation) {
        super.update(object, pannelOrientation);

        // Any argument that is not a CellStatus, null included, shows the default icon index "0"
        // with tinting, if a cell is bound.
        if (!(object instanceof CellStatus)) {
            if (mCell != null) {
                mCanvas.setTag("0");
                updateIcon(mCell.getIcon(), "0", getDisplayValue(), mCell.getDisplayType(), true);
            }
            return;
        }

        try {
            if (mCell == null) {
                return;
            }
            // The status is fetched again by the bound cell's object id instead of using the
            // argument, so the newest stored status is applied; its object id must still match,
            // because a recycled holder may have a new cell.
            CellStatus mUpdatedCellStatus = EditorApplication.getPanelManager().getStatus(String.valueOf(mCell.getObjectId()));
            if (mUpdatedCellStatus.getVeObjectId().equalsIgnoreCase(String.valueOf(mCell.getObjectId()))) {
                mCellStatus = mUpdatedCellStatus;

                // Style 3 is the colour style: the display value is parsed into a colour and a
                // lightness, and the lightness (0 to 1) becomes a percentage arc, so 0.4 gives 40.
                if (mCell != null && mCell.getStyle() != null && mCell.getStyle().intValue() == 3) {
                    if (mCellStatus.getDisplayValue() != null) {
                        ColorWithLightness colorWithLightness = Utils.getColorWithLightness(mCellStatus.getDisplayValue());
                        if (colorWithLightness != null) {
                            int cellColorInt = colorWithLightness.getColor();
                            mCanvas.setRGBColor(cellColorInt);
                            double percentage = colorWithLightness.getLightness() * 100.0;
                            addPercentageArc(percentage);
                        }
                    }
                }

                // The tag records which icon index this bind expects, so that updateIcon's
                // callback can drop icons loaded for an older state.
                mCanvas.setTag(mUpdatedCellStatus.getIconIndex());

                Log.d(TAG, "update setValue()");
                setValue(getDisplayValue(), mCell.getDisplayType());
                updateIcon(mCell.getIcon(), mUpdatedCellStatus.getIconIndex(), getDisplayValue(), mCell.getDisplayType(), false);
            } else if (mCellStatus == null) {
                mCanvas.setTag("0");
                updateIcon(mCell.getIcon(), "0", getDisplayValue(), mCell.getDisplayType(), true);
            }
        } catch (Exception e) {
            Log.e(TAG, "update error", e);
        }
    }

    @Override
    public void bindData(GridModel gridModel, int pHeight, int cellWidth, int pannelOrientation, boolean isLandscape) {
        // A new height invalidates the canvas's cached rectangle; the height is then stored for
        // the next comparison.
        if (mLastHeight != pHeight) {
            mCanvas.clearRect();
        }

        mLastHeight = pHeight;

        // Models that hold no Cell are bound by the base class and then shown as empty slots.
        if (!(gridModel.getObject() instanceof Cell)) {
            super.bindData(gridModel, pHeight, cellWidth, pannelOrientation, isLandscape);
            bindEmptyState(gridModel);
            return;
        }

        // Resets layer types and canvas values from whatever this recycled holder showed before.
        onDispose();

        mCanvas.clearValues();

        if (cellWidth != mColumnCount) {
            mColumnCount = cellWidth;
        }

        super.bindData(gridModel, pHeight, cellWidth, pannelOrientation, isLandscape);

        float bigValueTextSize = EditorApplication.getFontSizeForPanel(ConfigurationUtils.getCurrentOrientation(EditorApplication.context()), mColumnCount) * CELL_BIG_FONT_VS_PANEL_RATIO;

        mCanvas.setValueBigTextSize(bigValueTextSize);
        mValueBigText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bigValueTextSize);

        mCell = (Cell) gridModel.getObject();
        // A stored status that belongs to another object is dropped, so getDisplayValue shows
        // "---" until a matching status arrives.
        if (mCellStatus != null && mCell != null && !String.valueOf(mCell.getObjectId()).equalsIgnoreCase(mCellStatus.getVeObjectId())) {
            mCellStatus = null;
        }
        if (mCell != null) {
            Log.d(TAG, "bindData(), cell: " + mCell.toString());
            if (mCell.getCellPermission() != null) {
                mCanvas.setShowReadOnlyIcon(mCell.getCellPermission().equals(CellPermission.ReadOnly));
            } else {
                mCanvas.setShowReadOnlyIcon(false);
            }

            String cellName = mCell.getName();
            // Falls back to the original name when no custom name is set.
            if (cellName == null) {
                cellName = mCell.getOriginalName();
            }

            mTitleText.setText(cellName);
            TextPaint paint = mTitleText.getPaint();
            // A width of 0 means the title has not been laid out yet, so it does not scroll on
            // this bind even if the text is long.
            if(mTitleText.getWidth() != 0 && mTitleText.getWidth() < paint.measureText(cellName)){
                startTextAnimation();
            } else {
                stopTextAnimation();
            }

            // Both value views start hidden; the style branches below turn on the one needed: 2
            // shows the large value, 0 shows no value, 3 shows the colour swatch, and any other
            // style or a null style shows the normal value line.
            mValueText.setVisibility(View.GONE);
            mValueBigText.setVisibility(View.GONE);
            if (mCell.getStyle() != null && mCell.getStyle().intValue() == 2) {
                mCanvas.setValueTextVisible(false);
                mValueBigText.setVisibility(View.VISIBLE);
                mCanvas.setValueBigTextVisible(true);
                mCanvas.setRGBColorBigVisible(false);
                mCanvas.setRGBColorVisible(false);
            }  else if (mCell.getStyle() != null && mCell.getStyle().intValue() == 0) {
                mCanvas.setValueTextVisible(false);
                mCanvas.setValueBigTextVisible(false);
                mCanvas.setRGBColorBigVisible(false);
                mCanvas.setRGBColorVisible(false);
            } else if (mCell.getStyle() != null && mCell.getStyle().intValue() == 3) {
                mCanvas.setValueTextVisible(false);
                mCanvas.setValueBigTextVisible(false);
                mCanvas.setRGBColorBigVisible(true);
                mCanvas.setRGBColorVisible(true);

                // The colour and arc are drawn here only when a status from an earlier update is
                // still stored for this cell; otherwise update draws them.
                if (mCellStatus != null) {
                    if (mCellStatus.getDisplayValue() != null) {
                        ColorWithLightness colorWithLightness = Utils.getColorWithLightness(mCellStatus.getDisplayValue());
                        if (colorWithLightness != null) {
                            int cellColorInt = colorWithLightness.getColor();
                            mCanvas.setRGBColor(cellColorInt);
                            double percentage = colorWithLightness.getLightness() * 100.0;
                            addPercentageArc(percentage);
                        }
                    }
                }
            } else {
                mCanvas.setValueBigTextVisible(false);
                mValueText.setVisibility(View.VISIBLE);
                mCanvas.setValueTextVisible(true);
                mCanvas.setRGBColorBigVisible(false);
                mCanvas.setRGBColorVisible(false);
            }

            mCanvas.setBigValueTextColor(getValueTextColor(mCell.getIcon()));
        }
        // INVISIBLE rather than GONE, so hidden labels still keep their space in the layout.
        mTitleText.setVisibility(SettingsUtils.getInstance(mContainer.getContext()).labelsAreHidden() ? View.INVISIBLE : View.VISIBLE);
        update(EditorApplication.getPanelManager().getStatus(String.valueOf(mCell.getObjectId())), pannelOrientation);
    }

    /**
     * Returns "---" when no status is bound. Icon-text cells map the value to one of their texts,
     * and new-protocol cells use their own fallback chain. Yes/no cells swap the codes "0x4002"
     * and "0x4001" for the cell's decoded minimum and maximum. Anything else returns the raw
     * status value.
     */
    private String getDisplayValue() {

        if (mCellStatus == null) {
            return "---";
        }

        if (mCell != null) {
            if (mCell.getTypeNumber().longValue() == Configuration.DEVICE_ICON_TEXT) {
                return getDisplayValueForIconText();
            }

            if (mCell.getProtocol() != null && mCell.getProtocol().intValue() == Configuration.PROTOCOL_NEW) {
                return getDisplayValueNewProtocol();
            }

            if (mCell.getPreset().intValue() == Configuration.PRESET_YESNO) {
                if (mCellStatus.getDisplayValue().equalsIgnoreCase("0x4002")) {
                    return Utils.yesnoTempValue(Utils.decodeCellValueToDouble(mCell.getMinimum(), mCell.getTypeNumber()));
                }
                if (mCellStatus.getDisplayValue().equalsIgnoreCase("0x4001")) {
                    return Utils.yesnoTempValue(Utils.decodeCellValueToDouble(mCell.getMaximum(), mCell.getTypeNumber()));
                }
            }
        }
        return  mCellStatus.getDisplayValue();

    }

    /**
     * When the status has no display value, the value comes from the cell, then from the status,
     * then "---" for Modbus cells, and otherwise "0x4000"; the unit is appended to this fallback
     * only, so "21" with unit "%" gives "21%".
     */
    private String getDisplayValueNewProtocol() {
        if (TextUtils.isEmpty(mCellStatus.getDisplayValue())) {
            String value = "0x4000";

            if (!TextUtils.isEmpty(mCell.getValue())) {
                value = mCell.getValue();
            } else if (!TextUtils.isEmpty((mCellStatus.getValue()))) {
                value = mCellStatus.getValue();
            }else if (mCell.getProtocol() != null && mCell.getTypeNumber().longValue() == Configuration.DEVICE_MODBUS) {
                value = "---";
            }

            if (!TextUtils.isEmpty(mCell.getUnit())) {
                return value = value + mCell.getUnit();
            }
            return value;

        } else {
            return mCellStatus.getDisplayValue();
        }
    }

    private String getDisplayValueForIconText() {
        Log.d(TAG, "getDisplayValueForIconText()");
        String value = Utils.decodeCellValueWithSign(Utils.getIntegerValue(mCellStatus.getDisplayValue()), mCell.getTypeNumber());
        Log.d(TAG, "getDisplayValueForIconText(), value: " + value);
        // A negative decoded value such as "-1" contains a sign, so it fails the digits-only check
        // and yields an empty string.
        if (value.isEmpty() || !TextUtils.isDigitsOnly(value)) {
            Log.d(TAG, "getDisplayValueForIconText() value is empty or not only digits");
            return "";
        }
        String iconName;
        // Digits 0 to 7 select the matching text of the cell; any other number, such as "8",
        // yields an empty string.
        switch (value) {
            case "0":
                iconName = mCell.getText0();
                break;
            case "1":
                iconName = mCell.getText1();
                break;
            case "2":
                iconName = mCell.getText2();
                break;
            case "3":
                iconName = mCell.getText3();
                break;
            case "4":
                iconName = mCell.getText4();
                break;
            case "5":
                iconName = mCell.getText5();
                break;
            case "6":
                iconName = mCell.getText6();
                break;
            case "7":
                iconName = mCell.getText7();
                break;
            default:
                iconName = "";
                break;
        }
        Log.d(TAG, "getDisplayValueForIconText() return value: '" + iconName + "'");
        return iconName;
    }

    /**
     * The first colour name contained in the icon name decides the colour; an empty name, a name
     * with WHITE or one with no listed colour gives white.
     */
    private int getValueTextColor(String icon) {
        Log.d(TAG, "getValueTextColor(), icon: " + icon);
        if (TextUtils.isEmpty(icon) || icon.contains(ResourcesManager.ResourceColorIconEnum.WHITE.toString())) {
            return ContextCompat.getColor(EditorApplication.context(), R.color.white);
        }
        if (icon.contains(ResourcesManager.ResourceColorIconEnum.MAGENTA.toString())) {
            return ContextCompat.getColor(EditorApplication.context(), R.color.cell_gradient_green_end);
        }
        if (icon.contains(ResourcesManager.ResourceColorIconEnum.BLUE.toString())) {
            return ContextCompat.getColor(EditorApplication.context(), R.color.cell_gradient_blue_end);
        }
        if (icon.contains(ResourcesManager.ResourceColorIconEnum.YELLOW.toString())) {
            return ContextCompat.getColor(EditorApplication.context(), R.color.cell_gradient_yellow_end);
        }
        return ContextCompat.getColor(EditorApplication.context(), R.color.white);
    }

    private void updateIcon(final String iconName, final String iconIndex, final String value, final String displayType, final boolean tinted) {
        // With a non-empty icon, style 2 draws its value in the normal line instead of the large
        // one, and style 3 draws the small swatch instead of the large one.
        if (!Utils.isEmptyIcon(iconName) && mCell.getStyle() != null && mCell.getStyle().intValue() == 2) {
            mCanvas.setValueBigTextVisible(false);
            mCanvas.setValueTextVisible(true);
        } else if (!Utils.isEmptyIcon(iconName) && mCell.getStyle() != null && mCell.getStyle().intValue() == 3) {
            mCanvas.setRGBColorBigVisible(false);
            mCanvas.setRGBColorVisible(true);
        }

        DrawableUtils.getIconDrawable(itemView.getContext(), iconName, iconIndex, new ResourcesManager.IconLoadListener() {
            @Override
            public void onLoaded(Drawable drawable, String loadedIcon) {
                Log.d(TAG, "onLoaded icon " + iconName + " iconName: " + loadedIcon + " iconIndex: " + iconIndex);
                // Ignores callbacks for a different icon name, and for an index that no longer
                // matches the canvas tag because a newer update or bind changed it.
                if (loadedIcon == null || !loadedIcon.equals(iconName)) {
                    return;
                }
                if (mCanvas.getTag() == null || !mCanvas.getTag().equals(iconIndex)) {
                    return;
                }

                setImageDrawable(iconName, drawable, value, iconIndex, displayType, tinted);
            }
        });
    }

    /**
     * A null drawable keeps the canvas's current icon, but the tint and redraw are still applied.
     */
    private void setImageDrawable(final String iconName, final Drawable iconDrawable, final String value, final String iconIndex, final String displayType, final boolean tinted) {
        if (iconDrawable != null) {
            Drawable addDrawable = ContextCompat.getDrawable(CommonApplication.context(), R.drawable.gradient_white_radial);
            // The white radial gradient sits in the layer above the icon.
            Drawable[] mDrawables = new Drawable[]{iconDrawable, addDrawable};
            LayerDrawable layerDrawable = new LayerDrawable(mDrawables);
            Log.d(TAG, "setImageDrawable() drawable: " + iconDrawable + " icon: " + iconName + " " + value);
            mCanvas.setIcon(layerDrawable);
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "setImageDrawable() drawable: " + iconDrawable + " icon: " + iconName + " " + value + " " + iconIndex + " " + displayType + " show big value: " + mCanvas.isValueBigTextVisible());
                mCanvas.setTinted(tinted);
                mCanvas.invalidate();
            }
        });
    }

    private void setValue(String cellValue, String displayType) {
        Log.d(TAG,"setValue()");
        // An empty value returns early and leaves the previously shown value in place.
        if (TextUtils.isEmpty(cellValue))  {
            return;
        }

        Log.d(TAG,"setValue() cellValue: " + cellValue + " protocol: " + mCell.getProtocol());

        String displayValue = cellValue;
        // Values of protocol 24 and of icon-text cells are shown as given; every other value is
        // parsed to an integer and decoded with its sign for the cell's type.
        if (mCell != null && (mCell.getProtocol() == null || mCell.getProtocol().intValue() != 24)) {
            if(mCell.getTypeNumber().longValue() != Configuration.DEVICE_ICON_TEXT) {
                displayValue =  Utils.decodeCellValueWithSign(Utils.getIntegerValue(cellValue), mCell.getTypeNumber());
            }
        }


        if (displayValue != null && displayValue.length() > 0) {
            mValueText.setText(displayValue);
            if(mCell.getTypeNumber().longValue() != Configuration.DEVICE_ICON_TEXT) {
                mCanvas.setVisibility(View.VISIBLE);
                checkPercentageArc(cellValue, displayType);
                mCanvas.setValueText(displayValue);
                mCanvas.setDisplayType(displayType);
                mCanvas.setValueBigText(displayValue);
                mValueBigText.setVisibility(View.GONE);
            } else {
                mCanvas.setVisibility(Utils.isEmptyIcon(mCell.getIcon())? View.GONE : View.VISIBLE);
                Log.d(TAG, "setValue() DEVICE_ICON_TEXT , empty: " + Utils.isEmptyIcon(mCell.getIcon()) + " iconName: " + mCell.getIcon());
                if (Utils.isEmptyIcon(mCell.getIcon())) {
                    Log.d(TAG, "setValue() show TV big value");
                    mValueBigText.setVisibility(View.VISIBLE);
                } else {
                    mValueBigText.setVisibility(View.GONE);
                }
                mValueBigText.setText(displayValue);
            }
            checkAnimation(displayValue);
        } else {
            mValueText.setText("");
            mValueBigText.setText("");
            mValueText.setVisibility(View.GONE);
            mCanvas.setVisibility(View.VISIBLE);
            mCanvas.clearValueText();
            mCanvas.clearValueBigText();
            mCanvas.clearPercentageArc();
        }
    }

    private void checkAnimation(String value) {
        Log.d(TAG,"checkAnimation()");

        TextPaint paintBig = mValueBigText.getPaint();
        Log.d(TAG,"checkAnimation() != VISIBLE " + (mValueBigText.getVisibility() != View.VISIBLE) + " width == 0: " + (mValueBigText.getWidth() == 0) + " l: " +paintBig.measureText(value));
        // The large value scrolls whenever it is visible, whatever its length; the normal line
        // scrolls only when laid out and narrower than its text.
        if(mValueBigText.getVisibility() != View.VISIBLE){
            stopValueBigAnimation();
        } else {
            startValueBigAnimation();
        }

        TextPaint paint = mValueText.getPaint();
        if(mValueText.getVisibility() == View.VISIBLE && mValueText.getWidth() != 0 && mValueText.getWidth() < paint.measureText(value)){
            startValueAnimation();
        } else {
            stopValueAnimation();
        }


    }

    /**
     * PROC decodes the raw value as a percentage. RGB scales the lightness to percent. Any other type
     * removes the arc.
     */
    private void checkPercentageArc(String cellValue, String displayType) {
        Log.d(TAG, "setImageDrawable(), type: " + displayType);
        if ("PROC".equalsIgnoreCase(displayType)) {
            Double value = Utils.decodeCellValueToDouble(Utils.getIntegerValue(cellValue), mCell.getTypeNumber());
            addPercentageArc(value);
        } else if ("RGB".equalsIgnoreCase(displayType)) {
            ColorWithLightness colorWithLightness = Utils.getColorWithLightness(cellValue);
            if (colorWithLightness != null) {
                addPercentageArc(colorWithLightness.getLightness() * 100.0);
            }
        } else {
            mCanvas.clearPercentageArc();
        }
    }

    /**
     * A null value draws no arc and keeps the one already shown; the arc starts at 90 degrees, so
     * 50 % gives a sweep of 90 degrees and 37.9 % truncates to 37 and gives 66.
     */
    private void addPercentageArc(Double value) {
        Log.d(TAG,"addPercentageArc()");
        try {
            Log.d(TAG, "addPercentageArc(), set value: " + value);
            if (value != null) {

                int[] gradientColors = {ContextCompat.getColor(EditorApplication.context(), R.color.cell_gradient_white_start),
                        ContextCompat.getColor(EditorApplication.context(), R.color.cell_gradient_white_end)};

                // Maps 0-100 % onto a half circle
                int sweepAngle = (value.intValue() * 180) / 100;

                mCanvas.setPercentageArc(new CellItemCanvas.PercentageArc(90, sweepAngle, false, gradientColors));
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "addPercentageArc error", e);
        }
    }
}
