/*
 * Keeps a panel list sorted by grid row and then column, builds one grid data provider per panel
 * and screen orientation, caches cell statuses, and drives a periodic status refresh. autoRefresh
 * is the refresh loop: it asks the subclass to update cells or load panels, then calls
 * RefreshHandler.sleep, which posts a delayed message whose handler calls autoRefresh again.
 * Status lists from the constructor's background loader and from handleStatusResponse both pass
 * through updateStatus, which stores changed statuses under "connectionId_objectId" keys and posts
 * them on the EventBus. Panel edits save through the database services, then call refresh, which
 * empties the panel cache so the next getPanels reloads and re-sorts. Cell clicks send a hex event
 * from a new thread, after pending REST requests are cancelled.
 */
package pl.fenvovex.fhome.radio.grid.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.fenvovex.fhomeradio.common.CommonApplication;
import com.fenvovex.fhomeradio.common.utils.SimpleStatusListener;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.greenrobot.eventbus.EventBus;

import pl.com.fenvovex.fhome.db.customtype.CellPermission;
import pl.com.fenvovex.fhome.db.customtype.Orientation;
import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.CellPosition;
import pl.com.fenvovex.fhome.db.dao.CellStatus;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.Panel;
import pl.com.fenvovex.fhome.db.service.CellPositionService;
import pl.com.fenvovex.fhome.db.service.CellService;
import pl.com.fenvovex.fhome.db.service.CellStatusService;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.db.service.PanelService;
import pl.com.fenvovex.fhome.db.util.ConfigurationUtils;
import pl.com.fenvovex.fhome.db.util.OperationFinishedListener;
import pl.com.fenvovex.fhome.rest.RestApplication;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.model.cell.CellConfig;
import pl.com.fenvovex.fhome.rest.model.panel.allpanels.AllPanels;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.R;
import pl.fenvovex.fhome.radio.grid.events.CellStatusChangeEvent;
import pl.fenvovex.fhome.radio.grid.models.CellGridCell;
import pl.fenvovex.fhome.radio.grid.models.EmptyGridCell;
import pl.fenvovex.fhome.radio.grid.models.EmptyGridPanel;
import pl.fenvovex.fhome.radio.grid.models.GridModel;
import pl.fenvovex.fhome.radio.grid.models.PanelGridCell;
import pl.fenvovex.fhome.radio.grid.models.TextGridCell;
import pl.fenvovex.fhome.radio.grid.providers.DataProviderImpl;
import pl.fenvovex.fhome.radio.grid.utils.AlphaUtils;
import pl.fenvovex.fhome.radio.grid.utils.Configuration;
import pl.fenvovex.fhome.radio.grid.utils.Utils;

/**
 * Subclasses supply the server-specific steps: fetching cell updates, loading panels, panel
 * config, the all-panels result, version, local address and panel import.
 */
public abstract class PanelManager {

    /**
     * Period in milliseconds passed to sendMessageDelayed, used for both the fast and the slow
     * interval until a subclass changes them.
     */
    private static final int REFRESH_TIME_DEFAULT_VALUE = 2000;
    private final String TAG = PanelManager.class.getSimpleName();
    protected long mFastRefreshTime = REFRESH_TIME_DEFAULT_VALUE;
    protected long mSlowRefreshTime = REFRESH_TIME_DEFAULT_VALUE;
    /**
     * When true, the fast interval is used, and each autoRefresh call counts mFastRefreshCounter
     * down before it falls back to slow mode.
     */
    protected boolean isFastRefreshMode;
    /**
     * Starts true, so autoRefresh only keeps rescheduling itself and fetches nothing until resume
     * is called.
     */
    protected boolean isPaused = true;
    protected boolean isPausedAll = false;
    protected long mFastRefreshCounter;
    /**
     * When set, fast mode stays on after mFastRefreshCounter reaches zero.
     */
    protected boolean slowRefreshDisabled;
    /**
     * Built with Handler's no-argument constructor, so its messages run on the Looper of the
     * thread that constructs the manager.
     */
    protected final RefreshHandler mRefreshHandler = new RefreshHandler();
    protected final NetworkConnectionManager mNetworkConnectionManager = NetworkConnectionManager.instance();
    /**
     * While true, autoRefresh only reschedules itself and does not start another fetch.
     */
    protected boolean mPanelsDownloading;
    // Concurrent: loadAllPanelsProvider fills it from its own thread while the UI thread reads
    // and patches it.
    private volatile Map<String, DataProviderImpl> mDataProviderMap = new ConcurrentHashMap<>();
    /**
     * clearCache resets this flag to false.
     */
    protected boolean mAllPanelsRefreshTriggered = false;
    /**
     * Keys are the connection id, "_" and the object id, e.g. connection 5 and object "12" give
     * "5_12", so statuses of different connections never collide.
     */
    protected final Map<String, CellStatus> mCellStatusesMap = new ConcurrentHashMap<>();

    /**
     * Stays null until getPanels runs with a current connection. addPanel, removePanel and
     * removePanelFromCache use it without a null check, so getPanels must have run before them. An
     * empty list counts as "not cached" and makes getPanels reload.
     */
    private List<Panel> mCachedPanels;

    protected PanelManager() {
        // Starts the background status load as soon as the manager is constructed.
        initCellStatusCache();
    }

    private void initCellStatusCache() {
        // The stored statuses are read off the main thread. They are posted and stored under the
        // current connection id.
        Thread statusLoader = new Thread(new Runnable() {
            @Override
            public void run() {
                // With no current connection nothing is loaded, and no status is posted.
                NetworkConnection networkConnection = mNetworkConnectionManager.getCurrentConnection();
                if (networkConnection != null) {
                    Long networkConnectionId = networkConnection.getId();
                    List<CellStatus> cellStatuses = CellStatusService.instance().getStatusesForConnection(networkConnectionId);
                    if (CollectionUtils.isNotEmpty(cellStatuses)) {
                        // If no status has been stored yet, updateStatus treats every loaded
                        // status as changed and posts all of them.
                        updateStatus(cellStatuses, networkConnectionId);
                    }
                }
            }
        });
        statusLoader.start();
    }

    /**
     * Resolves the connection's last panel before refreshing. The stored id is a local database id
     * held as text, which may be the literal "null", and it is mapped to the panel's server id.
     * When the panel is missing, the refresh still runs with a null panel id.
     */
    protected void autoRefresh() {
        if (!isAutoRefreshEnable()) {
            return;
        }
        Log.d(TAG, "autoRefresh()");
        NetworkConnection activeConnection = NetworkConnectionManager.instance().getCurrentConnection();
        String lastPanelId = null;
        if (activeConnection != null
                && !TextUtils.isEmpty(activeConnection.getLastPanelID())
                && !"null".equalsIgnoreCase(activeConnection.getLastPanelID())) {
            Panel panel = PanelService.instance().get(Long.valueOf(activeConnection.getLastPanelID()));
            lastPanelId = panel != null ? panel.getServerId() : null;
            autoRefresh(lastPanelId);
        } else {
            autoRefresh(null);
        }
    }

    /**
     * One tick of the refresh loop. In fast mode with mFastRefreshTime at 2000, setFastRefreshMode
     * sets the counter to 15, so fast ticks last about 30 s before the mode drops back to slow,
     * unless slowRefreshDisabled is set.
     */
    public void autoRefresh(final String panelId) {
        Log.d(TAG, "autoRefresh(String serverPanelId) serverPanelId=" + panelId + ", handler slept: " + mRefreshHandler.isSlept() + ", mPanelsDownloading: " + mPanelsDownloading + " isPaused: " + isPaused + "  isPausedAll: " + isPausedAll);
        if (!isAutoRefreshEnable()) {
            return;
        }

        Log.d(TAG, "autoRefresh() running");

        if (isFastRefreshMode && mFastRefreshCounter > 0) {
            mFastRefreshCounter--;
        } else if (isFastRefreshMode && !slowRefreshDisabled) {
            isFastRefreshMode = false;
        }

        // When a tick is already pending, sleep does nothing, so repeated calls never queue a
        // second timer. When downloading or paused, the loop idles by scheduling the next tick
        // without fetching.
        if (mRefreshHandler.isSlept() || mPanelsDownloading || isPaused || isPausedAll) {
            mRefreshHandler.sleep(isFastRefreshMode ? mFastRefreshTime : mSlowRefreshTime);
            return;
        }

        Log.d(TAG, "autoRefresh() running");

        final NetworkConnection networkConnection = mNetworkConnectionManager.getCurrentConnection();

        // Returns without scheduling a tick, so the loop stops until something calls autoRefresh
        // again.
        if (networkConnection == null) {
            return;
        }
        if (networkConnection.isConfigDownloaded()) {
            // The next tick is scheduled only from the completion callback, so a slow updateCells
            // delays the following refresh rather than overlapping with it.
            updateCells(panelId, new OperationFinishedListener() {
                @Override
                public void onFinished() {
                    mRefreshHandler.sleep(isFastRefreshMode ? mFastRefreshTime : mSlowRefreshTime);
                }
            });
        } else {
            // The tick is scheduled before loadPanels starts, so the loop keeps running while the
            // configuration downloads.
            mRefreshHandler.sleep(isFastRefreshMode ? mFastRefreshTime : mSlowRefreshTime);
            loadPanels();
        }
    }

    /**
     * Drops the cached panels and providers, rearms the all-panels flag, then calls refresh, which
     * also clears the database session and resets the connection's panels and cells.
     */
    public void clearCache() {
        if (CollectionUtils.isNotEmpty(mCachedPanels)) {
            mCachedPanels.clear();
        }
        clearProviders();
        mAllPanelsRefreshTriggered = false;
        refresh();
    }

    /**
     * Matches panels by server id, not local id. Matches are collected first and removed
     * afterwards, because removing from the list while iterating it with for-each would throw
     * ConcurrentModificationException.
     */
    public void removePanelFromCache(String[] mClearedPanels) {
        List<String> listIds = Arrays.asList(mClearedPanels);
        List<Panel> listToRemove = new ArrayList<>();

        for (Panel panel : mCachedPanels) {
            if (listIds.contains(panel.getServerId())) {
                listToRemove.add(panel);
            }
        }
        mCachedPanels.removeAll(listToRemove);
    }

    /**
     * Drops every cached provider in both orientations, so the next request for any panel rebuilds
     * it.
     */
    public void clearProvidersAfterRefresh() {
        if (MapUtils.isNotEmpty(mDataProviderMap)) {
            mDataProviderMap.clear();
        }
    }

    /**
     * Requires a current connection. A null or empty cell list becomes Collections.emptyList(),
     * which callers cannot add to.
     */
    public List<Cell> getAllCells() {
        List<Cell> cells = mNetworkConnectionManager.getCurrentConnection().getCells();
        if (!CollectionUtils.isNotEmpty(cells)) {
            cells = Collections.emptyList();
        }
        return cells;
    }

    /**
     * Returns the cached list itself, not a copy, so callers that sort or edit the result change
     * the cache. A connection with no panels leaves the cache empty, so every later call queries
     * the connection again.
     */
    public List<Panel> getPanels() {
        List<Panel> result;

        if (CollectionUtils.isNotEmpty(mCachedPanels)) {
            return mCachedPanels;
        }

        final NetworkConnection networkConnection = NetworkConnectionManager.instance().getCurrentConnection();

        if (networkConnection != null) {
            // The copy is sorted, so the connection's own list keeps its order.
            List<Panel> panels = new ArrayList<>(networkConnection.getPanels());
            if (panels != null && panels.size() == 0) {
                networkConnection.resetPanels();
                mCachedPanels = new ArrayList<>();
                Log.e(TAG, "getPanels() panels != null && panels.size() == 0");
                return new ArrayList<>();
            }

            Comparator<Panel> panelComparator = new Comparator<Panel>() {
                @Override
                public int compare(Panel panel1, Panel panel2) {
                    // Row first, then column: a panel at (x=2, y=0) comes before one at (x=0,
                    // y=1).
                    int result = Double.compare(panel1.getGridY(), panel2.getGridY());
                    if (result == 0) {
                        return Double.compare(panel1.getGridX(), panel2.getGridX());
                    }
                    return result;
                }
            };

            Collections.sort(panels, panelComparator);
            mCachedPanels = panels;
            result = CollectionUtils.isNotEmpty(mCachedPanels) ? mCachedPanels : new ArrayList<Panel>();
        } else {
            Log.e(TAG, "getPanels() current connection is null");
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Re-sorts the cached list in place, by row and then column, after panel grid coordinates
     * change. It does nothing while the cache is null.
     */
    public void updatePanelsCached() {
        Comparator<Panel> panelComparator = new Comparator<Panel>() {
            @Override
            public int compare(Panel panel1, Panel panel2) {
                int result = Double.compare(panel1.getGridY(), panel2.getGridY());
                if (result == 0) {
                    return Double.compare(panel1.getGridX(), panel2.getGridX());
                }
                return result;
            }
        };
        if (mCachedPanels != null) {
            Collections.sort(mCachedPanels, panelComparator);
        }
    }

    /**
     * Requires a current connection and an initialised cache. It returns the new database id, and
     * refresh then empties the cache, so the next getPanels reloads the list from storage with the
     * new panel included.
     */
    public long addPanel(Panel panel) {
        NetworkConnection activeConnection = mNetworkConnectionManager.getCurrentConnection();
        panel.setNetworkConnectionId(activeConnection.getId());
        long id = PanelService.instance().save(panel);
        panel.setId(id);
        mCachedPanels.add(panel);
        refresh();
        return id;
    }

    /**
     * Keeps the panel at its old index in the cache: a panel found at index 3 is removed, saved
     * and put back at index 3, while one not found (-1) is appended. The match relies on
     * Panel.equals.
     */
    public void updatePanel(Panel panel) {
        int position = 0;
        if (mCachedPanels != null) {
            position = mCachedPanels.indexOf(panel);
            mCachedPanels.remove(panel);
        }

        PanelService.instance().save(panel);
        panel.resetCells();

        if (mCachedPanels != null && position == -1) {
            mCachedPanels.add(panel);
        } else if (mCachedPanels != null) {
            mCachedPanels.add(position, panel);
        }
        clearProviders();
        refresh();
    }

    /**
     * Removes only the provider for the current orientation, so the next request rebuilds it with
     * the new column count. The other orientation's provider stays cached.
     */
    public void updateColumnCount(Panel panel) {
        updatePanel(panel);
        mDataProviderMap.remove(getDataProviderMapKey(panel.getId()));
    }

    /**
     * A failure to clear the session is only logged, and the reset continues. Emptying the cache
     * here makes the next getPanels reload from the connection and sort again.
     */
    public void refresh() {
        try {
            EditorApplication.daoSession().clear();
        } catch (Exception e) {
            Log.e(TAG, "refresh() clear error", e);
        }
        NetworkConnection networkConnection = mNetworkConnectionManager.getCurrentConnection();
        if (networkConnection != null) {
            networkConnection.resetPanels();
            networkConnection.resetCells();
            networkConnection.refresh();
        }
        clearProviders();
        if (CollectionUtils.isNotEmpty(mCachedPanels)) {
            mCachedPanels.clear();
        }
    }

    /**
     * Deletes the panel's cell links for the current orientation before it deletes the panel
     * itself, then resets all caches through refresh.
     */
    public void removePanel(Panel panel) {
        if (panel == null) {
            Log.e(TAG, "removePanel() panel is null");
            return;
        }
        Log.d(TAG, "removePanel() removing panel. id=" + panel.getId() + " name=" + panel.getName());

        mCachedPanels.remove(panel);
        PanelService panelService = PanelService.instance();

        panelService.deleteCells(panel.getId(), panel.getCells(), getCurrentOrientation());
        panelService.delete(panel);
        refresh();
    }

    /**
     * The panel is looked up by server id within the given connection, so the same server id on
     * another connection is left untouched.
     */
    public void removeWithServerId(String panelId, NetworkConnection networkConnection) {
        if (networkConnection == null) {
            Log.e(TAG, "removeWithServerId()  networkConnection is null");
            return;
        }
        Panel panel = PanelService.instance().getByServerIdAndConnection(panelId, networkConnection);
        if (panel != null) {
            removePanel(panel);
        } else {
            Log.e(TAG, "removeWithServerId() Panel with serverId=" + panelId + " and networkConnectionId=" + networkConnection.getId() + " not found");
        }
    }

    /**
     * Returns the index in the sorted panel list. A missing id also gives 0, which looks the same
     * as the first panel: ids [7, 3, 9] give 2 for 9 and 0 for 4.
     */
    public int getPanelPositionById(Long panelId) {
        List<Panel> existingPanelList = getPanels();
        int position = 0;
        for (int i = 0; i < existingPanelList.size(); i++) {
            if (existingPanelList.get(i).getId().equals(panelId)) {
                position = i;
                break;
            }
        }
        Log.d(TAG, String.format("getPanelPositionById(), id: %s pos: %s ", panelId, position));
        return position;
    }

    /**
     * The long panelId is boxed to Long, so equals compares it correctly with getId(). Only the
     * first match is updated, and refresh runs even when no panel matches.
     */
    public void updatePanelIconName(String iconName, long panelId) {
        List<Panel> existingPanelList = getPanels();
        for (int i = 0; i < existingPanelList.size(); i++) {
            if (existingPanelList.get(i).getId().equals(panelId)) {
                existingPanelList.get(i).setIcon(iconName);
                updatePanel(existingPanelList.get(i));
                break;
            }
        }
        refresh();
    }

    /**
     * Each panel holding the cell is saved again, and a loaded provider gets its item replaced in
     * place, so an open grid shows the new icon without being rebuilt.
     */
    public void updateCellIconName(String iconName, long cellId) {
        Cell tmp = CellService.instance().updateIcon(cellId, iconName);

        if (tmp != null) {
            List<Panel> panels = tmp.getPanels();
            if (panels != null) {
                for (Panel p : panels) {
                    updatePanel(p);
                    if (mDataProviderMap.containsKey(getDataProviderMapKey(p.getId()))) {
                        mDataProviderMap.get(getDataProviderMapKey(p.getId())).updateItem(new CellGridCell(tmp, p.getId()));
                    }
                }

                if (CollectionUtils.isNotEmpty(mCachedPanels)) {
                    mCachedPanels.clear();
                }
                clearProviders();
            }
        }
    }

    /**
     * Cell and panel are reloaded from the database when they have ids, so the membership check
     * sees stored state. A cell already on the panel is left as it is.
     */
    public void addCellToPanel(Cell cell, Panel panel) {
        if (cell.getId() != null) {
            cell = CellService.instance().get(cell.getId());
        }
        if (panel.getId() != null) {
            panel = PanelService.instance().get(panel.getId());
        }
        if (cell.getPanels().contains(panel)) {
            return;
        }
        final long panelId = panel.getId();
        final CellPosition cellPositionNew = PanelService.instance().saveCellPosition(cell, panel, getCurrentOrientation());
        List<CellPosition> positions = CellPositionService.instance().get(cell.getId(), panelId);
        if (positions == null) {
            positions = new ArrayList<>();
        }
        // The new position is added to the positions already stored for this cell and panel, and
        // the whole list is saved back.
        if (cellPositionNew != null) {
            positions.add(cellPositionNew);
        }
        CellPositionService.instance().save(positions);
        cell.update();
        PanelService.instance().addCell(panelId, cell, getCurrentOrientation());
        // A provider that is already loaded gets the cell inserted at its linear index. Otherwise
        // the provider is built later with the cell in place.
        if (mDataProviderMap.containsKey(getDataProviderMapKey(panel.getId()))) {
            int position = CellPositionService.instance().getPositionLinear(cell.getId(), panel.getId(), panel.getColumnCount(getCurrentOrientation()), getCurrentOrientation());
            mDataProviderMap.get(getDataProviderMapKey(panel.getId())).addItem(position, new CellGridCell(cell, panelId));
        }
    }

    /**
     * Only the destination provider is patched, at each moved cell's linear index. The source
     * panel's provider is not changed here.
     */
    public void moveCells(Panel sourcePanel, Panel destinationPanel, List<Cell> cells) {
        PanelService.instance().moveCells(sourcePanel.getId(), destinationPanel.getId(), cells, getCurrentOrientation());
        updatePanel(sourcePanel);
        updatePanel(destinationPanel);
        if (mDataProviderMap.containsKey(getDataProviderMapKey(destinationPanel.getId()))) {
            for (Cell cell : cells) {
                int position = CellPositionService.instance().getPositionLinear(cell.getId(), destinationPanel.getId(), destinationPanel.getColumnCount(getCurrentOrientation()), getCurrentOrientation());
                mDataProviderMap.get(getDataProviderMapKey(destinationPanel.getId())).putItem(position, new CellGridCell(cell, destinationPanel.getId()));
            }
        }
    }

    /**
     * Each copied cell is written into the loaded provider at its linear index, replacing the item
     * in that slot.
     */
    public void copyCells(Panel panel, List<Cell> selectedCells) {
        PanelService.instance().copyCells(panel.getId(), selectedCells, getCurrentOrientation());
        updatePanel(panel); // reset cells, reload cells positions
        if (mDataProviderMap.containsKey(getDataProviderMapKey(panel.getId()))) {
            for (Cell cell : selectedCells) {
                int position = CellPositionService.instance().getPositionLinear(cell.getId(), panel.getId(), panel.getColumnCount(getCurrentOrientation()), getCurrentOrientation());
                mDataProviderMap.get(getDataProviderMapKey(panel.getId())).putItem(position, new CellGridCell(cell, panel.getId()));
            }
        }
    }

    /**
     * Requires a current connection. Loaded providers are not patched, so the removed cells stay
     * visible until the provider is rebuilt.
     */
    public void deleteCells(Panel panel, List<Cell> cells) {
        PanelService.instance().deleteCells(panel.getId(), cells, getCurrentOrientation());
        panel.resetCells();
        updatePanel(panel);
        NetworkConnection networkConnection = mNetworkConnectionManager.getCurrentConnection();
        networkConnection.resetCells();
    }

    /**
     * With no connection the key starts with "null_". updateStatus never stores such a key, so the
     * result is null.
     */
    public CellStatus getStatus(String veObjectId) {
        NetworkConnection networkConnection = mNetworkConnectionManager.getCurrentConnection();
        Long networkConnectionId = networkConnection != null ? networkConnection.getId() : null;
        return mCellStatusesMap.get(networkConnectionId + "_" + veObjectId);
    }

    /**
     * Defaults to false. Subclasses return true when they use a WebSocket connection.
     */
    public boolean isWebSocket() {
        return false;
    }

    public abstract void importServerPanelsIntoApp(Activity activity, ImportServerPanelIntoAppStatusListener simpleStatusListener);

    /**
     * No-op by default, for subclasses that hold open connections.
     */
    public void disconnectAll() {
    }

    /**
     * The timer keeps firing while paused, and each tick only reschedules the next one.
     */
    public void pause() {
        Log.d(TAG, "pause()");
        isPaused = true;
    }

    /**
     * Independent of isPaused: a fetch runs only when both flags are false.
     */
    public void pauseAll(boolean isPausedAll) {
        Log.d(TAG, "pause()");
        this.isPausedAll = isPausedAll;
    }

    /**
     * A forced resume clears the pause and triggers a tick even when not paused. A duplicate call
     * cannot start a second timer, because sleep ignores calls while a tick is pending.
     */
    public void resume(boolean force) {
        if (force) {
            isPaused = false;
            autoRefresh();
        } else {
            resume();
        }
    }

    /**
     * Triggers a tick only on the change from paused to running.
     */
    public void resume() {
        Log.d(TAG, "resume() isPaused=" + isPaused);
        if (isPaused) {
            isPaused = false;
            autoRefresh();
        }
    }

    /**
     * Builds the panel-overview grid: a header cell with the connection title and subtitle, an
     * empty tile, one cell per panel, then empty tiles to fill the last row. With 4 columns and 3
     * panels the count is 5, so 3 tiles are added, for 8 items.
     */
    public DataProviderImpl getPanelProvider(Context context, boolean editable) {
        List<Panel> existingPanelList = EditorApplication.getPanelManager().getPanels();
        List<GridModel> eventAllPanelCells = new ArrayList<>();
        if (existingPanelList == null) {
            existingPanelList = new ArrayList<>();
        }
        Comparator<Panel> panelComparator = new Comparator<Panel>() {
            @Override
            public int compare(Panel panel1, Panel panel2) {
                int result = Double.compare(panel1.getGridY(), panel2.getGridY());
                if (result == 0) {
                    return Double.compare(panel1.getGridX(), panel2.getGridX());
                }
                return result;
            }
        };

        // Sorts the list that getPanels returned, which is the cached list itself.
        Collections.sort(existingPanelList, panelComparator);
        NetworkConnection networkConnection = mNetworkConnectionManager.getCurrentConnection();
        String nowTitle = "";
        String nowSubtitle = "";
        if (networkConnection != null) {
            nowTitle = networkConnection.getName();
            nowSubtitle = networkConnection.getDescription();
            String version = networkConnection.getHomerVersion();

            // For servers that PanelManagerFactory reports as WebSocket-capable, the title gets
            // the login in front, e.g. "admin ( Home )", unless the login is null or contains
            // "null".
            if (PanelManagerFactory.isServerWithWebSocket(version)
                    && !"null".equalsIgnoreCase(networkConnection.getLogin())
                    && networkConnection.getLogin() != null
                    && !networkConnection.getLogin().contains("null")) {

                nowTitle = networkConnection.getLogin() + " ( " + nowTitle + " )";
            }
        }

        TextGridCell clock = new TextGridCell(2, nowTitle, nowSubtitle,
                AlphaUtils.getIntAlphaValueFromPercent(0.5F),
                ContextCompat.getColor(EditorApplication.context(), R.color.server_background));
        eventAllPanelCells.add(clock);

        TextGridCell addPanel = new TextGridCell(1, "", "",
                AlphaUtils.getIntAlphaValueFromPercent(0.5F),
                ContextCompat.getColor(EditorApplication.context(), R.color.server_background));
        eventAllPanelCells.add(addPanel);

        int columnCount = context.getResources().getInteger(R.integer.panel_grid_column_count);
        // Padding ids continue after the panels: with 3 panels, linearID reaches 5, so the padding
        // tiles get ids 5, 6 and 7.
        long linearID = 2;
        for (int i = 0; i < existingPanelList.size(); i++) {
            Panel panel = existingPanelList.get(i);
            PanelGridCell cellModel = new PanelGridCell(panel);
            eventAllPanelCells.add(cellModel);
            linearID += 1;
        }

        DataProviderImpl panelProvider = new DataProviderImpl(context, columnCount, eventAllPanelCells, false, editable);
        panelProvider.setEmptyCellInPanel(true);

        int count = panelProvider.getCount();
        int r = count % columnCount;
        if (r > 0) {
            for (int i = 0; i < columnCount - r; i++) {
                panelProvider.addItem(new EmptyGridPanel(linearID,
                        AlphaUtils.getIntAlphaValueFromPercent(0.5F),
                        ContextCompat.getColor(EditorApplication.context(), R.color.black), 1, false));
                linearID += 1;
            }
        }
        return panelProvider;
    }

    /**
     * currentItem is an index into the sorted panel list, and an index past the end gives null.
     * With 3 panels and currentItem 3 the first check passes, but size > 3 is false, so panel
     * stays null.
     */
    public DataProviderImpl getCellProviderForCell(Context context, int currentItem, boolean editable) {
        List<Panel> panelList = EditorApplication.getPanelManager().getPanels();

        if (CollectionUtils.isEmpty(panelList) || CollectionUtils.size(panelList) < currentItem) {
            return null;
        }

        Panel panel = null;
        if (panelList.size() > currentItem) {
            try {
                panel = panelList.get(currentItem);
            } catch (Exception e) {
                Log.e(TAG, String.format("getCellProviderForCell(), error get panel %s", e));
            }
        }

        if (panel == null) {
            return null;
        }

        return dataProviderForPanel(panel, context, editable);
    }

    /**
     * Rebuilds every panel's provider, read-only, on a new thread. The Context passed in is used
     * there after this method returns.
     */
    public void loadAllPanelsProvider(final Context context) {
        Thread loadAllThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (MapUtils.isNotEmpty(mDataProviderMap)) {
                    mDataProviderMap.clear();
                }
                long startTime = System.currentTimeMillis();

                List<Panel> existingPanelList = EditorApplication.getPanelManager().getPanels();

                if (CollectionUtils.isEmpty(existingPanelList)) {
                    return;
                }

                for (int i = 0; i < existingPanelList.size(); i++) {
                    Panel panel = existingPanelList.get(i);
                    if (panel != null) {
                        dataProviderForPanel(panel, context, false);
                    }
                }

                long runTime = System.currentTimeMillis() - startTime;
                Log.d(TAG, "end load all: " + runTime + " item added: " + mDataProviderMap.size());
            }
        });
        loadAllThread.start();
    }

    /**
     * A cached provider is reused, and only its edit flags are updated. A panel with no column
     * count for the current orientation gets no provider and returns null.
     */
    private DataProviderImpl dataProviderForPanel(final Panel panel, Context context, boolean editable) {
        if (mDataProviderMap.containsKey(getDataProviderMapKey(panel.getId()))) {
            DataProviderImpl provider = mDataProviderMap.get(getDataProviderMapKey(panel.getId()));
            provider.setCanEdit(editable, editable);
            return provider;
        }
        if (panel.getColumnCount(getCurrentOrientation()) == null) {
            return null;
        }

        EditorApplication.clearFontSizeForPanel(panel.getId(), panel.getColumnCount(getCurrentOrientation()));

        List<Cell> cells = new ArrayList<>();
        // Only cells that have a position in the current orientation are placed on the grid.
        for (int j = 0; j < panel.getCells().size(); j++) {
            Cell cell = panel.getCells().get(j);
            CellPosition cellPosition
                    = CellPositionService.instance().getCellPositionForCellAndPanel(cell.getId(), panel.getId(), getCurrentOrientation());
            if (cellPosition != null) {
                cells.add(cell);
            }
        }

        // Cells without a position sort last, and the rest sort by row and then column. Each
        // comparison queries both positions again.
        Comparator<Cell> cellComparator = new Comparator<Cell>() {
            @Override
            public int compare(Cell cell1, Cell cell2) {
                CellPosition position1 = CellPositionService.instance().getCellPositionForCellAndPanel(cell1.getId(), panel.getId(), getCurrentOrientation());
                CellPosition position2 = CellPositionService.instance().getCellPositionForCellAndPanel(cell2.getId(), panel.getId(), getCurrentOrientation());
                if (cell1 == null || position1 == null) {
                    return (cell2 == null || position2 == null) ? 0 : 1;
                }
                if (cell2 == null || position2 == null) {
                    return -1;
                }

                int result = Double.compare(position1.getY(), position2.getY());
                if (result == 0) {
                    return Double.compare(position1.getX(), position2.getX());
                }
                return result;
            }
        };
        Collections.sort(cells, cellComparator);

        List<GridModel> allPanelCells = new ArrayList<>();
        int currentPosition = 0;
        long start = System.currentTimeMillis();
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = cells.get(i);
            Integer columnCount = panel.getColumnCount(getCurrentOrientation());
            int position = 0;

            // With a zero column count the linear position stays 0, so no gaps are inserted and
            // cells keep their sorted order.
            if (columnCount != null && columnCount > 0) {
                position = CellPositionService.instance().getPositionLinear(cell.getId(), Long.valueOf(panel.getId()), columnCount, getCurrentOrientation());
            }
            Log.d(TAG, String.format("cell name: %s position: %d", cell.getName(), position));
            // fill gaps before the cell's linear position with empty cells
            if (position > currentPosition) {
                int emptyCount = position - currentPosition;
                for (int i1 = 0; i1 < emptyCount; i1++) {
                    EmptyGridCell emptyCell = new EmptyGridCell(-currentPosition, ContextCompat.getColor(context, R.color.cell_background));
                    allPanelCells.add(emptyCell);
                    currentPosition += 1;
                }
                Log.d(TAG, String.format("empty count: %d linear: %d position: %d", emptyCount, position, currentPosition));
            }
            CellGridCell cellModel = new CellGridCell(cell, Long.valueOf(panel.getId()));
            // A cell that is already in the list, by CellGridCell.equals, is skipped and takes no
            // slot.
            if (!allPanelCells.contains(cellModel)) {
                allPanelCells.add(cellModel);
                currentPosition += 1;
            }
        }

        long elapsedTime = System.currentTimeMillis() - start;
        Log.d(TAG, "cell list elapsedTime=" + elapsedTime + "ms");
        panel.refresh();

        Integer columnCount = panel.getColumnCount(getCurrentOrientation());
        DataProviderImpl dataProviderForPanel = new DataProviderImpl(context, columnCount == null ? 1 : columnCount, allPanelCells, editable);
        dataProviderForPanel.setEmptyCellInPanel(false);
        // The last row is padded to a full row: 5 items with 3 columns leaves a remainder of 2, so
        // 1 empty cell is added, with id -5.
        int count = dataProviderForPanel.getCount();
        int r = count % panel.getColumnCount(getCurrentOrientation());
        if (r > 0) {
            for (int i = 0; i < panel.getColumnCount(getCurrentOrientation()) - r; i++) {
                EmptyGridCell emptyCell = new EmptyGridCell(-currentPosition, ContextCompat.getColor(context, R.color.cell_background));
                dataProviderForPanel.addItem(emptyCell);
                currentPosition += 1;
            }
        }
        // Stored under the panel id and the current orientation, so the portrait and landscape
        // grids of one panel are cached separately.
        mDataProviderMap.put(getDataProviderMapKey(panel.getId()), dataProviderForPanel);
        return dataProviderForPanel;
    }

    /**
     * Every provider key, column count and cell position in this class depends on this value.
     */
    private Orientation getCurrentOrientation() {
        return ConfigurationUtils.getCurrentOrientation(EditorApplication.context());
    }

    public void setSlowRefreshDisabled(boolean disabled) {
        this.slowRefreshDisabled = disabled;
    }

    /**
     * mFastRefreshTime must be non-zero, because the counter is integer division of 30 000 by it.
     * That gives the number of fast ticks in roughly 30 seconds.
     */
    @Deprecated
    public void setFastRefreshMode(String panelId, boolean refreshNow) {
        Log.d(TAG, "setFastRefreshMode(String panelId, boolean refreshNow), panelId=" + panelId + " refreshNow=" + refreshNow);
        isFastRefreshMode = true;
        mFastRefreshCounter = 30 * 1000 / mFastRefreshTime;
        if (refreshNow) {
            autoRefresh(panelId);
        }
    }

    @Deprecated
    public void setFastRefreshMode(boolean refreshNow) {
        Log.d(TAG, "setFastRefreshMode(boolean refreshNow) refreshNow=" + refreshNow);
        setFastRefreshMode(null, refreshNow);
    }

    /**
     * The value to send is chosen on a new thread. Click and none presets always send "0x4001".
     * RGB sends "0x" followed by the display value as it is. Any other preset converts the display
     * value to hex, so a value that getIntegerValue turns into 255 is sent as "0xff". cellStatus
     * must be non-null for presets other than click and none.
     */
    public void cellClicked(final Cell cell, final CellStatus cellStatus, final boolean continuousMode) {
        Thread cellSender = new Thread(new Runnable() {
            @Override
            public void run() {
                final String val;
                switch (cell.getPreset()) {
                    case Configuration.PRESET_CLICK:
                    case Configuration.PRESET_NONE:
                        val = "0x4001";
                        break;
                    case Configuration.PRESET_RGB:
                        val = "0x" + cellStatus.getDisplayValue();
                        break;
                    default:
                        val = "0x" + Integer.toHexString(Utils.getIntegerValue(cellStatus.getDisplayValue()));
                        break;
                }

                sendXEvent(cell, val, continuousMode);
            }
        });

        cellSender.start();

    }

    /**
     * The event is posted from the cancellation callback, so it goes out only after pending
     * requests are cancelled. In continuous mode the cell's panel then switches to fast refresh
     * and is refreshed at once.
     */
    protected void sendXEvent(final Cell cell, final String val, final boolean continuousMode) {
        RestApplication.getRestClient().cancelAllRequests(new OperationFinishedListener() {
            @Override
            public void onFinished() {
                CommonApplication.getRestResourceManager().eventResource().postEvent(String.valueOf(cell.getObjectId()), val, "HEX", null, HttpRequestAdditionalParameters.Builder.empty());
                if (continuousMode) {
                    setFastRefreshMode(String.valueOf(cell.getServerPanelId()), true);
                }
            }
        });
    }

    /**
     * The CellManager is chosen from the connection's server version.
     */
    public void refreshCells(NetworkConnection networkConnection, SimpleStatusListener statusListener) {
        CellManager cellManager = CellManagerFactory.get(networkConnection.getHomerVersion());
        cellManager.refresh(networkConnection, statusListener);
    }

    /**
     * Logging hooks: they do nothing here, and subclasses may override them.
     */
    public void addLog(String msg) {
    }

    public void addLog(String msg, Throwable throwable) {
    }

    /**
     * Empty here, so the calls to it in this class leave mDataProviderMap untouched unless a
     * subclass overrides it.
     */
    public void clearProviders() {
    }

    /**
     * Implementations must call listener.onFinished, because autoRefresh schedules its next tick
     * only from that callback.
     */
    protected abstract void updateCells(String panelId, OperationFinishedListener listener);

    public abstract void loadPanels();

    protected abstract void panelConfig();

    protected abstract void allPanelsResult(AllPanels allPanels);

    public abstract String getVersion();

    public abstract URI getLocalAddress(String gsonPanelId);

    /**
     * Returning false stops autoRefresh completely, including its rescheduling.
     */
    protected boolean isAutoRefreshEnable() {
        return true;
    }

    /**
     * A field counts as changed only when the new value is non-null and differs from the old one,
     * ignoring case. "ON" against "on" is unchanged, and a new null against an old "5" is also
     * unchanged. oldCellStatusState must be non-null.
     */
    protected boolean compareCellState(CellStatus newCellStatus, CellStatus oldCellStatusState) {
        if (newCellStatus.getDisplayValue() != null && !newCellStatus.getDisplayValue().equalsIgnoreCase(oldCellStatusState.getDisplayValue())) {
            return true;
        }

        if (newCellStatus.getIconIndex() != null && !newCellStatus.getIconIndex().equalsIgnoreCase(oldCellStatusState.getIconIndex())) {
            return true;
        }

        if (newCellStatus.getDisplayType() != null && !newCellStatus.getDisplayType().equalsIgnoreCase(oldCellStatusState.getDisplayType())) {
            return true;
        }

        if (newCellStatus.getDisplayValueString() != null && !newCellStatus.getDisplayValueString().equalsIgnoreCase(oldCellStatusState.getDisplayValueString())) {
            return true;
        }

        if (newCellStatus.getValue() != null && !newCellStatus.getValue().equalsIgnoreCase(oldCellStatusState.getValue())) {
            return true;
        }

        return false;
    }

    /**
     * Builds an unsaved Cell from a server cell config and links it to the current connection when
     * there is one.
     */
    protected Cell getCell(String serverPanelId, CellConfig cellConfig) {
        Cell cell = new Cell();
        cell.setServerPanelId(serverPanelId);
        cell.setDisplayType(cellConfig.getDisplayType());
        cell.setText0(cellConfig.getText0());
        cell.setText1(cellConfig.getText1());
        cell.setText2(cellConfig.getText2());
        cell.setText3(cellConfig.getText3());
        cell.setText4(cellConfig.getText4());
        cell.setText5(cellConfig.getText5());
        cell.setText6(cellConfig.getText6());
        cell.setText7(cellConfig.getText7());

        cell.setCameraIp(cellConfig.getCameraIp());
        cell.setCameraName(cellConfig.getCameraName());
        cell.setCameraUserName(cellConfig.getCameraUserName());
        cell.setCameraUserPass(cellConfig.getCameraUserPass());

        if (cellConfig.getMaximum() != null) {
            // Integer.decode accepts decimal, "0x" or "#" hex, and a leading-0 octal form: "0x10"
            // gives 16 and "010" gives 8. Text it cannot parse throws NumberFormatException.
            cell.setMaximum(Integer.decode(cellConfig.getMaximum()));
        }
        if (cellConfig.getMinimum() != null) {
            cell.setMinimum(Integer.decode(cellConfig.getMinimum()));
        }

        if (TextUtils.isEmpty(cellConfig.getCellDescription())) {
            cell.setOriginalName("");
        } else {
            cell.setOriginalName(cellConfig.getCellDescription());
        }
        if (cellConfig.getProtocol() != null) {
            // Unlike the fields above, the protocol is parsed with Integer.valueOf, so only
            // decimal text is accepted.
            cell.setProtocol(Integer.valueOf(cellConfig.getProtocol()));
        }
        cell.setUnit(cellConfig.getUnit());
        cell.setValue(cellConfig.getValue());
        cell.setObjectId(cellConfig.getObjectId());
        cell.setPreset(cellConfig.getPreset());
        if (cellConfig.getStep() != null) {
            cell.setStep(Integer.decode(cellConfig.getStep()));
        }
        cell.setStyle(cellConfig.getStyle());
        // Style 2 is used when the config has none.
        if (cell.getStyle() == null) {
            cell.setStyle(2);
        }

        cell.setTypeNumber(cellConfig.getTypeNumber());

        if (cell.getTypeNumber() != null) {
            // The icon name comes from the type number: type 7 gives "icon_7".
            cell.setIcon(String.format(Locale.getDefault(), "icon_%1$s", cell.getTypeNumber()));
        }

        // A missing permission, or the text "null", grants full control.
        if (cellConfig.getCellPermission() == null || "null".equalsIgnoreCase(cellConfig.getCellPermission())) {
            cell.setCellPermission(CellPermission.FullControl);
        } else {
            cell.setCellPermission(CellPermission.get(cellConfig.getCellPermission()));
        }

        NetworkConnection connection = NetworkConnectionManager.instance().getCurrentConnection();

        if (connection != null) {
            cell.setNetworkConnectionId(connection.getId());
        }

        return cell;
    }

    /**
     * The listener is called on both paths, so an empty response still lets autoRefresh schedule
     * its next tick.
     */
    protected void handleStatusResponse(List<CellStatus> cellStatuses, OperationFinishedListener listener) {
        if (CollectionUtils.isEmpty(cellStatuses)) {
            Log.w(TAG, "handleStatusResponse() | empty cellStatuses");
            if (listener != null) {
                listener.onFinished();
            }
            return;
        }

        NetworkConnection networkConnection = mNetworkConnectionManager.getCurrentConnection();
        Long networkConnectionId = networkConnection != null ? networkConnection.getId() : null;
        updateStatus(cellStatuses, networkConnectionId);

        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * Synchronized so that the constructor's loader thread and response handling do not diff and
     * write the map at the same time. New statuses are compared with a snapshot taken before any
     * writes, so two entries with the same object id in one batch are both counted as changed, and
     * the later one is stored.
     */
    private void updateStatus(List<CellStatus> cellStatuses, Long connectionId) {
        synchronized (mCellStatusesMap) {
            List<CellStatus> changedList = new ArrayList<>();
            // If nothing has been stored yet, every status in the batch counts as changed.
            if (mCellStatusesMap.isEmpty()) {
                changedList.addAll(cellStatuses);
            } else {
                Map<String, CellStatus> oldCellStatusCopy = new ConcurrentHashMap<>(mCellStatusesMap);

                for (CellStatus cellStatus : cellStatuses) {
                    CellStatus oldCellStatusState = oldCellStatusCopy.get(connectionId + "_" + cellStatus.getVeObjectId());
                    if (oldCellStatusState != null) {
                        boolean changed = compareCellState(cellStatus, oldCellStatusState);
                        Log.d(TAG, "oldCellStatusState not null old: " + oldCellStatusState.toString());
                        Log.d(TAG, "oldCellStatusState not null new : " + cellStatus.toString());
                        Log.d(TAG, "oldCellStatusState not null compare : " + changed);
                        if (changed) {
                            changedList.add(cellStatus);
                        }
                    } else {
                        Log.d(TAG, "oldCellStatusState null " + cellStatus.toString());
                        changedList.add(cellStatus);
                    }
                }
            }

            // With a null connection id nothing is stored, but the changed statuses are still
            // posted below.
            if (connectionId != null) {
                for (CellStatus cellStatus : changedList) {
                    cellStatus.setConnectionId(connectionId);
                    mCellStatusesMap.put(connectionId + "_" + cellStatus.getVeObjectId(), cellStatus);
                }
            }

            // The event is posted only when a subscriber exists, and it is posted even when no
            // status changed, with an empty list.
            if (EventBus.getDefault().hasSubscriberForEvent(CellStatusChangeEvent.class)) {
                EventBus.getDefault().post(new CellStatusChangeEvent(changedList));
            }
        }
    }

    /**
     * Callers pass the local panel id, not a server id. The key joins that id and the orientation
     * with "_".
     */
    private String getDataProviderMapKey(Long panelServerID) {
        return String.format(Locale.getDefault(), "%1$d_%2$s", panelServerID, getCurrentOrientation());
    }

    /**
     * Gets the provider for the panel at index currentItem, building it if needed, changes its
     * column count, and stores it again under the current orientation key. The index checks repeat
     * those in getCellProviderForCell.
     */
    public void updateCellProviderColumnCount(Context context, boolean editable, int currentItem, int columnValue) {
        DataProviderImpl provider = getCellProviderForCell(context, currentItem, editable);
        if (provider == null) {
            return;
        }
        provider.setColumnCount(context, columnValue);

        List<Panel> panelList = EditorApplication.getPanelManager().getPanels();
        if (CollectionUtils.isEmpty(panelList) || CollectionUtils.size(panelList) < currentItem) {
            return;
        }

        Panel panel = null;

        if (panelList.size() > currentItem) {
            try {
                panel = panelList.get(currentItem);
            } catch (Exception e) {
                Log.e(TAG, String.format("getCellProviderForCell(), error get panel %s", e));
            }
        }

        if (panel == null) {
            return;
        }
        String key = getDataProviderMapKey(panel.getId());
        mDataProviderMap.put(key, provider);
    }

    /**
     * A one-shot timer: mIsSlept stays true while a tick message is queued. Each tick calls the
     * no-argument autoRefresh, so it refreshes the connection's last panel rather than a panel id
     * passed earlier.
     */
    protected class RefreshHandler extends Handler {
        private boolean mIsSlept = false;

        @Override
        public void handleMessage(Message msg) {
            // The flag is cleared before autoRefresh runs, so that call can schedule the next
            // tick.
            mIsSlept = false;
            autoRefresh();
        }

        public void sleep(long millis) {
            if (!isSlept()) {
                mIsSlept = true;
                // Any queued tick is removed before the new one is posted, so only one tick is
                // ever queued.
                removeMessages(0);
                sendMessageDelayed(obtainMessage(0), millis);
            }
        }

        public boolean isSlept() {
            return mIsSlept;
        }
    }

    /**
     * Result callbacks for importServerPanelsIntoApp.
     */
    public interface ImportServerPanelIntoAppStatusListener {
        public void onServersNotFound();

        public void onPanelsImportSuccess();

        public void onPanelImportError();
    }
}
