/*
 * Reads and writes NetworkConnection rows through greenDAO as a single shared instance. Its save
 * and delete wrap the base service: save trims addresses and then posts an AddNewConnectionEvent,
 * and both deletes first post an image-delete event and clear related cells and panels. Which
 * connection is current is a boolean column: getCurrent reads it, and setAsCurrentConnection
 * clears it on all rows before setting it on one. getDao resolves the DAO from the application
 * session on each call and gives null on failure, so the query methods return null or 0 instead of
 * throwing.
 */
package pl.com.fenvovex.fhome.db.service;

import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.greendao.AbstractDao;

import pl.com.fenvovex.fhome.db.DbApplication;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.NetworkConnectionDao;
import pl.com.fenvovex.fhome.db.event.AddNewConnectionEvent;
import pl.com.fenvovex.fhome.db.event.DeleteNetworkConnectionImageEvent;

/**
 * Package-private, so code outside this package reaches it only through NetworkConnectionManager.
 */
class NetworkConnectionService extends AbstractDaoService<NetworkConnection, Long>{

    private final String TAG = NetworkConnectionService.class.getSimpleName();
    private static final NetworkConnectionService INSTANCE = new NetworkConnectionService();
    private PanelService panelService = PanelService.instance();
    private CellService cellService = CellService.instance();

    private NetworkConnectionService(){
    }

    public static NetworkConnectionService instance(){
        return INSTANCE;
    }

    @Override
    public Long save(NetworkConnection entity) {
        // Only non-empty addresses are trimmed, so a null address stays null and is never
        // dereferenced.
        if(!TextUtils.isEmpty(entity.getLanAddress())){
            entity.setLanAddress(entity.getLanAddress().trim());
        }

        if(!TextUtils.isEmpty(entity.getWanAddress())){
            entity.setWanAddress(entity.getWanAddress().trim());
        }

        Long id = super.save(entity);

        // Posted on every save, flag-only changes included. setAsCurrentConnection with two rows
        // already flagged posts three events.
        EventBus.getDefault().post(new AddNewConnectionEvent(entity));


        return id;
    }

    @Override
    public void deleteByPk(Long primaryKey) {
        // The entity is loaded first because relationship cleanup needs it. A missing id is only
        // logged.
        NetworkConnection connection = get(primaryKey);
        if(connection == null){
            Log.e(TAG, String.format("network connection with id %d does not exists", primaryKey));
            return;
        }

        deleteRelationships(connection);
        super.deleteByPk(primaryKey);
    }

    @Override
    public void delete(NetworkConnection entity) {
        deleteRelationships(entity);
        super.delete(entity);
    }

    private void deleteRelationships(NetworkConnection connection) {
        // The event is posted before any related rows are cleared or the row is removed.
        EventBus.getDefault().post(new DeleteNetworkConnectionImageEvent(connection));

        // Cells are only reset in the cached list and are not deleted. Panels are reset, reloaded
        // through getPanels and passed to the panel service for deletion.
        if(CollectionUtils.isNotEmpty(connection.getCells())){
            connection.resetCells();
        }

        if(CollectionUtils.isNotEmpty(connection.getPanels())){
            connection.resetPanels();
            panelService.delete(connection.getPanels());
        }
    }

    public NetworkConnection getByUUID(String deviceUUID){
        if(getDao() != null){
            // greenDAO unique() returns null for no match and throws when more than one row
            // matches.
            return getDao().queryBuilder()
                    .where(NetworkConnectionDao.Properties.DeviceUUID.eq(deviceUUID)).unique();
        }
        return null;
    }


    public NetworkConnection getCurrent(){
        if(getDao() != null){
            List<NetworkConnection> result = getDao().queryBuilder()
                    .where(NetworkConnectionDao.Properties.IsCurrentConnection.eq(true))
                    .list();
            // If several rows are flagged, the last one in query order wins.
            if(result != null && result.size() > 0){
                return result.get(result.size() - 1);
            }
        }
        return null;
    }

    /**
     * Synchronized on this singleton so that two concurrent calls cannot interleave their reset
     * and flag steps.
     */
    public synchronized void setAsCurrentConnection(NetworkConnection connection){
        resetCurrentConnection();
        connection.setIsCurrentConnection(true);
        save(connection);
    }

    public void resetCurrentConnection(){
        if(getDao() != null){
            List<NetworkConnection> connections = getDao().queryBuilder()
                    .where(NetworkConnectionDao.Properties.IsCurrentConnection.eq(true))
                    .list();
            if(CollectionUtils.isNotEmpty(connections)){
                for(NetworkConnection connection: connections){
                    connection.setIsCurrentConnection(false);
                    save(connection);
                }
            }
        }
    }

    public NetworkConnection getByName(String name) {
        if(getDao() != null){
            return getDao().queryBuilder()
                    .where(NetworkConnectionDao.Properties.Name.eq(name)).unique();
        }
        return null;
    }

    public List<NetworkConnection> findDuplicates(NetworkConnection connection){
        if(getDao() != null){
            return getDao().queryBuilder()
                    .where(NetworkConnectionDao.Properties.LanAddress.eq(TextUtils.isEmpty(connection.getLanAddress()) ? connection.getLanAddress() : connection.getLanAddress().trim()),
                            NetworkConnectionDao.Properties.Name.eq(connection.getName()))
                    .list();
        }
        return null;
    }

    public long countUPnPConnections(){
        if(getDao() != null){
            return getDao().queryBuilder()
                    .where(NetworkConnectionDao.Properties.UpnpEnabled.eq(true))
                    .buildCount().count();
        }
        return 0;
    }

    public long countByUUID(String uuid){
        if(getDao() != null){
            return getDao().queryBuilder()
                    .where(NetworkConnectionDao.Properties.DeviceUUID.eq(uuid))
                    .buildCount().count();
        }
        return 0;
    }

    public long countAll(){
        if(getDao() != null){
            return getDao().queryBuilder().buildCount().count();
        }
        return 0;
    }

    public NetworkConnection getLastUsedConnection(){
        NetworkConnection lastUsedConnection = null;
        if(getDao() != null){
            // For example, rows with times null, 300 and 100 give the row at 300. If every time is
            // null, the first row loaded is kept.
            List<NetworkConnection> connections = getDao().loadAll();
            for(NetworkConnection networkConnection: connections){
                if(lastUsedConnection == null || usedLater(networkConnection, lastUsedConnection)){
                    lastUsedConnection = networkConnection;
                }
            }
        }
        return lastUsedConnection;
    }

    /**
     * True when candidate was connected later than current. A row without a connection time never
     * counts as later, and any time counts as later than none.
     */
    static boolean usedLater(NetworkConnection candidate, NetworkConnection current) {
        // For example, candidate 200 against current 100 is true, candidate null is false, and
        // candidate 50 against current null is true.
        return candidate.getLastConnectionTime() != null
                && (current.getLastConnectionTime() == null
                || current.getLastConnectionTime() < candidate.getLastConnectionTime());
    }

    @Override
    public List<NetworkConnection> getAll() {
        if(getDao() != null){
            return super.getAll();
        }
        return null;
    }

    @Override
    public AbstractDao<NetworkConnection, Long> getDao() {
        // The DAO is fetched from the application's session on each call, not cached, and any
        // failure is logged and returned as null.
        try {
            return DbApplication.daoSession().getNetworkConnectionDao();
        }catch(Exception e){
            Log.e(TAG, "error getDao()", e);
            return null;
        }
    }

    @Override
    public void updateDao() {
        // Refreshes the panel and cell services, the two services this class uses when deleting
        // related rows.
        panelService.updateDao();
        cellService.updateDao();
    }
}
