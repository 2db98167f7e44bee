/*
 * Backs a checkable list of cells with search, a show-all/unused switch and multi-selection. Three
 * lists are kept: mAllItems holds every cell from updateModelData, mItems the rows shown, and
 * mSelectedItems the checked cells. Filtering always starts from mAllItems and matches the search
 * text against the original name (or a numbered fallback) and the name. When the unused switch is
 * on, publishResults narrows the result to cells with no panels. getView builds the row label,
 * picks a fallback icon by display type and loads the icon asynchronously, using the icon view's
 * tag to skip recycled rows.
 */
package pl.fenvovex.fhome.radio.grid.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvovex.fhomeradio.common.managers.ResourcesManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;

import pl.com.fenvovex.fhome.db.customtype.CellPermission;
import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.util.ThreadUtils;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.R;
import pl.fenvovex.fhome.radio.grid.utils.DrawableUtils;
import pl.fenvovex.fhome.radio.grid.utils.Utils;

public class CellListAdapter extends BaseAdapter implements Filterable {

    private final String TAG = CellListAdapter.class.getSimpleName();

    /**
     * The two lists are separate ArrayLists holding the same Cell objects, so a display name set
     * through one is seen through the other.
     */
    private List<Cell> mAllItems;
    private List<Cell> mItems;
    private List<Cell> mSelectedItems;

    /**
     * Last published constraint; showAll runs it again so the search survives switching back.
     */
    private String mSearchText = "";
    /**
     * When false, publishResults narrows each filter result to unused cells.
     */
    private boolean mIsShowAll = true;

    public CellListAdapter(List<Cell> cells) {
        if (cells == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }

        // A null list throws in the constructor, while updateModelData itself would fail on
        // cells.size().
        updateModelData(cells);
    }

    public void updateModelData(List<Cell> cells) {
        Log.d(TAG, "updateModelData(), items count: " + cells.size());
        // Copies, so later changes to the caller's list do not reach the adapter; selection is
        // reset.
        mAllItems = new ArrayList<>(cells);
        mItems = new ArrayList<>(cells);
        mSelectedItems = new ArrayList<>();

        updateDisplayNames(mItems);
        // The lists share Cell objects, so this second pass finds every name already set and skips
        // it.
        updateDisplayNames(mAllItems);

        notifyDataSetChanged();
    }

    private void updateDisplayNames(List<Cell> cells) {

        for (Cell cell : cells) {
            // An existing display name is kept; otherwise the original name is used, or the
            // device_number string filled with the object id when that is empty too.
            if (!TextUtils.isEmpty(cell.getDisplayName())) {
                continue;
            }
            String displayName = "";
            if (TextUtils.isEmpty(cell.getOriginalName())) {
                displayName = String.format(EditorApplication.getInstance().getString(R.string.device_number), cell.getObjectId());
            } else {
                displayName = cell.getOriginalName();
            }

            Log.d(TAG, "updateModelData() setting display name to " + displayName);
            cell.setDisplayName(displayName);
        }
    }

    /**
     * Sorts only mItems, so a later filter, showAll or updateModelData brings back the order of
     * mAllItems.
     */
    public void sortAlphabetic(final Context context) {

        Collections.sort(mItems, new Comparator<Cell>() {
            @Override
            public int compare(Cell s1, Cell s2) {

                // If either cell is null or has no display name, the result is -1 without looking
                // at the other cell.
                if (s1 == null || TextUtils.isEmpty(s1.getDisplayName())
                        || s2 == null || TextUtils.isEmpty(s2.getDisplayName())) {

                    return -1;
                }

                String s1Name = s1.getDisplayName();
                String s2Name = s2.getDisplayName();
                s1Name = s1Name.trim();
                // Trimmed and lowercased before comparing, so " Lamp" and "lamp" compare equal.
                s2Name = s2Name.trim();

                Log.d(TAG, "sortAlphabetic() s1Name=" + s1Name + ", s2Name=" + s2Name);

                // The collator is built on each comparison from the context's current locale.
                Configuration config = context.getResources().getConfiguration();

                // primary strength: only base letters are compared, case and accents are ignored
                Collator collator = Collator.getInstance(config.locale);
                collator.setStrength(Collator.PRIMARY);
                int compareResult =
                        collator.compare(s1Name.toLowerCase(), s2Name.toLowerCase());

                Log.d(TAG, "sortAlphabetic() compareResult=" + compareResult);

                return compareResult;
            }
        });

        notifyDataSetChanged();
    }

    /**
     * Resets mItems to every cell and re-runs the last search; the filter publishes its result
     * asynchronously and replaces mItems.
     */
    public void showAll() {
        mIsShowAll = true;

        mSelectedItems.clear();
        mItems = new ArrayList<>(mAllItems);
        getFilter().filter(mSearchText);
    }

    /**
     * Narrows the rows already shown, so an active search is kept, and keeps cells whose panel
     * list is null or empty.
     */
    public void showUnused() {
        mIsShowAll = false;

        List<Cell> tempItems = null;
        if (mItems != null) {
            tempItems = new ArrayList<>(mItems);
        } else {
            tempItems = new ArrayList<>(mAllItems);
        }
        mItems = new ArrayList<>();

        for (Cell cell : tempItems) {
            if (cell.getPanels() == null || cell.getPanels().size() == 0) {
                mItems.add(cell);
            }
        }

        mSelectedItems.clear();

        notifyDataSetChanged();
    }

    /**
     * Selects only the rows shown, not the cells hidden by the search or the unused switch.
     */
    public void selectAll() {
        mSelectedItems.clear();
        mSelectedItems.addAll(mItems);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Cell getItem(int index) {
        // Returns null for an index at or past the end; a negative index on a non-empty list still
        // throws IndexOutOfBoundsException.
        return CollectionUtils.isNotEmpty(mItems) && mItems.size() > index ? mItems.get(index) : null;
    }

    @Override
    public long getItemId(int position) {
        // No bounds check: an out-of-range position throws.
        return mItems.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Rows are inflated only when there is no recycled view; the holder travels with the view
        // as its tag.
        if (view == null) {
            LayoutInflater inflater =
                    (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // inflate the layout
            view = inflater.inflate(R.layout.list_item_cell, null);
            // store the holder with the view.
            ListItemViewHolder holder = new ListItemViewHolder(view);
            view.setTag(holder);
        }

        final ListItemViewHolder viewHolder = (ListItemViewHolder) view.getTag();

        final Cell model = mItems.get(position);
        int usedCount = model.getPanels() != null ? model.getPanels().size() : 0;

        Log.d(TAG, "getView() model.originalName=" + model.getOriginalName() + " model.name=" + model.getName() + " model.displayName=" + model.getDisplayName());

        String displayText = model.getDisplayName();
        // A custom name is appended when it differs from the original name ignoring case, for
        // example "Lamp (Kitchen)".
        if (model.getName() != null && !model.getName().equalsIgnoreCase(model.getOriginalName())) {
            displayText += " (" + model.getName() + ")";
        }
        // The permission marker shows for any permission other than FullControl and hides when
        // there is none.
        if (model.getCellPermission() != null) {
            if (model.getCellPermission().equals(CellPermission.FullControl)) {
                viewHolder.cellPermission.setVisibility(View.GONE);
            } else {
                viewHolder.cellPermission.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.cellPermission.setVisibility(View.GONE);
        }
        viewHolder.label.setText(displayText);


        String iconName = model.getIcon();
        // hackFIX ------------------------------
        Log.d("qwerty", "name" + model.getName() + "icon: " + iconName);
        // Empty icons get a default by display type; RGB cells and preset 5 get null and so the
        // color picker background; other types stay empty.
        if (Utils.isEmptyIcon(iconName)) {
            if ("TEMP".equalsIgnoreCase(model.getDisplayType())) {
                iconName = "icon_cell_716_white";
            } else if ("PROC".equalsIgnoreCase(model.getDisplayType())) {
                iconName = "icon_cell_percentage_white";
            } else if ("BYTE".equalsIgnoreCase(model.getDisplayType()) ||
                    "BIT".equalsIgnoreCase(model.getDisplayType())) {
                iconName = "icon_cell_731_white";
            } else if ("RGB".equalsIgnoreCase(model.getDisplayType()) ||
                    (model.getPreset() != null && 5 == model.getPreset())) {
                iconName = null;
            }
        }

        // hackFIX ------------------------------

        viewHolder.icon.setTag(model);
        if (TextUtils.isEmpty(iconName)) {
            viewHolder.icon.setImageResource(R.drawable.color_picker_bg);
        } else {

            iconName = Utils.getIconName(iconName);

            // hackFIX ------------------------------
            if (iconName != null && (iconName.contains("_907_") || iconName.contains("_780_"))) {
                Log.d("qwerty11", "name" + model.getName() + "icon: " + iconName);
                iconName = "icon_cell_731_white";
            }
            // hackFIX ------------------------------

            ResourcesManager.IconLoadListener iconLoadListener = new ResourcesManager.IconLoadListener() {
                @Override
                public void onLoaded(final Drawable image, String src) {
                    // A row recycled for another cell ignores this result.
                    if (viewHolder.icon.getTag() != model) {
                        return;
                    }
                    // On a failed load, a bundled resource is chosen by display type and set on
                    // the calling thread; other types keep whatever image the view already had.
                    if (image == null) {
                        if ("TEMP".equalsIgnoreCase(model.getDisplayType())) {
                            viewHolder.icon.setImageResource(R.drawable.icon_cell_716_white_1);
                        } else if ("PROC".equalsIgnoreCase(model.getDisplayType())) {
                            viewHolder.icon.setImageResource(R.drawable.icon_cell_percentage_white_1);
                        } else if ("BYTE".equalsIgnoreCase(model.getDisplayType()) ||
                                "BIT".equalsIgnoreCase(model.getDisplayType())) {
                            viewHolder.icon.setImageResource(R.drawable.icon_cell_731_white_1);
                        } else if ("RGB".equalsIgnoreCase(model.getDisplayType()) ||
                                (model.getPreset() != null && 5 == model.getPreset())) {
                            viewHolder.icon.setImageResource(R.drawable.color_picker_bg);
                        }
                    } else {
                        // The tag is checked again inside the runnable because the row may be
                        // rebound before it runs.
                        ThreadUtils.executeInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (viewHolder.icon.getTag() == model) {
                                    viewHolder.icon.setImageDrawable(image);
                                }
                            }
                        });
                    }
                }
            };

            Log.d("qwerty1", "name" + model.getName() + "icon: " + iconName);
            // "_1" is appended, e.g. "icon_cell_731_white" becomes "icon_cell_731_white_1", the
            // same name as the bundled fallback.
            DrawableUtils.getIconDrawable(EditorApplication.context(), iconName + "_1", iconLoadListener);
        }

        // The plural form is chosen by usedCount, the number of panels the cell is on.
        if (usedCount > 0) {
            viewHolder.labelCount.setVisibility(View.VISIBLE);
            viewHolder.labelCount.setText(String.format(Locale.getDefault(), EditorApplication.getInstance().getResources().getQuantityString(R.plurals.device_used_count, usedCount), usedCount));
        } else {
            viewHolder.labelCount.setVisibility(View.INVISIBLE);
        }

        // The position tag is only read by the checkbox listener's log line.
        viewHolder.checkBox.setTag(position);

        try {
            // The checkbox state comes from mSelectedItems and is reapplied on every bind, so
            // recycled rows do not keep an old check.
            viewHolder.checkBox.setChecked(mSelectedItems.contains(model));
        } catch (Exception e) {
            Log.e(TAG, "onBindView(), get id of model", e);
        }

        return view;
    }

    /**
     * Selects the cell if it is not selected, otherwise deselects it, then redraws.
     */
    public void toggleSelection(Cell cell) {
        if (mSelectedItems.contains(cell)){
            mSelectedItems.remove(cell);
        } else {
            mSelectedItems.add(cell);
        }
        notifyDataSetChanged();
    }

    public void clearSelections() {
        mSelectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return mSelectedItems.size();
    }

    /**
     * Returns a copy, so callers cannot change the adapter's selection through it.
     */
    public List<Cell> getSelectedItems() {
        Log.d(TAG, "getSelectedItems(), count: " + mSelectedItems.size());
        return new ArrayList<>(mSelectedItems);
    }

    @Override
    public Filter getFilter() {
        // A new Filter each call; performFiltering runs on the filter's worker thread and reads
        // mAllItems there.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults oReturn = new FilterResults();
                List<Cell> results = new ArrayList<>();

                // A null or empty constraint returns a copy of every cell.
                if (constraint != null && constraint.length() > 0) {
                    List<Cell> tempItems = new ArrayList<>(mAllItems);
                    if (tempItems.size() > 0) {
                        String displayText;

                        for (Cell cell : tempItems) {
                            // Matching uses the original name, or the device_number fallback, plus
                            // the custom name, both compared in lowercase; e.g. "lamp" matches
                            // "Desk Lamp".
                            displayText = cell.getOriginalName();
                            if (TextUtils.isEmpty(displayText)) {
                                displayText = String.format(EditorApplication.getInstance().getString(R.string.device_number), cell.getObjectId());
                            }
                            if (displayText.toLowerCase().contains(constraint.toString().toLowerCase())
                                    || (cell.getName() != null
                                    && cell.getName().toLowerCase().contains(constraint.toString().toLowerCase()))) {
                                results.add(cell);
                            }
                        }
                    }

                    oReturn.values = results;
                } else {
                    oReturn.values = new ArrayList<>(mAllItems);
                }

                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mSearchText = constraint.toString();
                mItems = (ArrayList) results.values;
                mSelectedItems.clear();
                // With the unused switch on, the result just published is narrowed further and the
                // list is redrawn again.
                if (!mIsShowAll) {
                    showUnused();
                }
                notifyDataSetChanged();
            }
        };
    }

    /* ViewHolder Class */
    public final class ListItemViewHolder extends RecyclerView.ViewHolder {

        TextView label;
        TextView labelCount;
        CheckBox checkBox;
        ImageView icon;
        ImageView cellPermission;


        public ListItemViewHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(R.id.listCellItemName);
            labelCount = (TextView) view.findViewById(R.id.listCellItemCount);
            checkBox = (CheckBox) view.findViewById(R.id.listCellItemCheckbox);
            icon = (ImageView) view.findViewById(R.id.listCellItemIcon);
            cellPermission = (ImageView) view.findViewById(R.id.cellPermissionView);

            // The listener only logs; the selection changes through toggleSelection.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d(TAG, String.format("onCheckedChanged(), isChecked:  %s, position: %s", isChecked, buttonView.getTag()));
                }
            });
        }
    }
}
