/*
 * Supplies a ViewPager with one fragment per panel, and titles and ids come from a private copy of
 * the panel list. Fragments are made on demand, in editor or view mode depending on a flag fixed
 * at construction. They are kept in a cache keyed by position until the pager destroys them.
 */
package pl.fenvovex.fhome.radio.grid.adapters;

import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import pl.com.fenvovex.fhome.db.dao.Panel;
import pl.fenvovex.fhome.radio.grid.fragments.BasePagerFragment;
import pl.fenvovex.fhome.radio.grid.fragments.EditorPanelFragment;
import pl.fenvovex.fhome.radio.grid.fragments.PanelFragment;

public class PanelsPagerAdapter  extends FragmentStatePagerAdapter {

    private final String TAG = PanelsPagerAdapter.class.getSimpleName();
    /**
     * Set only in the constructor, so every page this adapter creates uses the same mode.
     */
    private boolean mCanEdit;
    /**
     * Caches fragments by page position. Entries are removed in destroyItem, so a page built again
     * after destruction gets a new fragment.
     */
    private SparseArray<BasePagerFragment> mFragmentSparseArray = new SparseArray<>();
    private List<Panel> mPanels;

    public PanelsPagerAdapter(FragmentManager fm, boolean initWithEdit, List<Panel> panels) {
        super(fm);
        this.mCanEdit = initWithEdit;
        // The list is copied, so later changes to the caller's list do not change the count or
        // titles until updatePanelsList is called.
        mPanels = new ArrayList<>(panels);
    }

    public void updatePanelsList(List<Panel> panels) {
        Log.d(TAG, String.format("updatePanelsList(), size: %s", panels != null? panels.size() : -1));
        mPanels = new ArrayList<>(panels);
        notifyDataSetChanged();
    }

    @Override
    public BasePagerFragment getItem(int position) {
        Log.d(TAG, String.format("getItem(), position: %d", position));
        // The fragment is found by position only and is given nothing but that position, so after
        // the panel list changes a cached fragment keeps the index it was made with.
        BasePagerFragment basePagerFragment = mFragmentSparseArray.get(position);
        if (basePagerFragment == null) {
            if (mCanEdit) {
                basePagerFragment = EditorPanelFragment.getInstance(position);
                mFragmentSparseArray.append(position, basePagerFragment);
            } else {
                basePagerFragment = PanelFragment.getInstance(position);
                mFragmentSparseArray.append(position, basePagerFragment);
            }
        }
        return basePagerFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // super runs first so the state adapter can save and remove the fragment before the cache
        // entry is dropped.
        mFragmentSparseArray.remove(position);
    }

    @Override
    public int getCount() {
        return mPanels.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Guards only the empty list. Any other position is expected to be within the list.
        if (mPanels.size() > 0) {
            return mPanels.get(position).getName();
        } else {
            return "";
        }
    }

    /**
     * Zwraca PanelServerID dla danego indeksu.
     * Jeśli w liście paneli nie ma takiego indeksu zwracana jest wartość null.
     */
    public Long getPanelServerID(int position) {
        // Returns null for any index at or past the end. For example, with 3 panels, position 3
        // gives null and position 2 gives the third panel's id.
        if (mPanels.size() > position) {
            return mPanels.get(position).getId();
        } else {
            return null;
        }
    }
}
