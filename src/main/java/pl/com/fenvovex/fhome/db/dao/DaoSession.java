/*
 * Holds one DAO instance per entity for one database and identity scope. The constructor clones
 * each registered DaoConfig, gives the clone a scope of the requested type, builds the DAO on it,
 * and registers the DAO under its entity class so the inherited generic insert, load and delete
 * calls can find it. The getters hand out those same instances for the session's life, and clear
 * empties every scope at once.
 */
package pl.com.fenvovex.fhome.db.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Kept as fields, besides being passed to the DAOs, so clear can reach each identity scope.
     */
    private final DaoConfig cellDaoConfig;
    private final DaoConfig networkConnectionDaoConfig;
    private final DaoConfig proxySettingsDaoConfig;
    private final DaoConfig panelDaoConfig;
    private final DaoConfig panelCellDaoConfig;
    private final DaoConfig cellPositionDaoConfig;
    private final DaoConfig cellStatusDaoConfig;

    private final CellDao cellDao;
    private final NetworkConnectionDao networkConnectionDao;
    private final ProxySettingsDao proxySettingsDao;
    private final PanelDao panelDao;
    private final PanelCellDao panelCellDao;
    private final CellPositionDao cellPositionDao;
    private final CellStatusDao cellStatusDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Each session clones the master's configs, so it gets identity scopes of its own.
        cellDaoConfig = daoConfigMap.get(CellDao.class).clone();
        // With IdentityScopeType.None no cache is made; with Session each DAO gets a cache keyed
        // by entity id.
        cellDaoConfig.initIdentityScope(type);

        networkConnectionDaoConfig = daoConfigMap.get(NetworkConnectionDao.class).clone();
        networkConnectionDaoConfig.initIdentityScope(type);

        proxySettingsDaoConfig = daoConfigMap.get(ProxySettingsDao.class).clone();
        proxySettingsDaoConfig.initIdentityScope(type);

        panelDaoConfig = daoConfigMap.get(PanelDao.class).clone();
        panelDaoConfig.initIdentityScope(type);

        panelCellDaoConfig = daoConfigMap.get(PanelCellDao.class).clone();
        panelCellDaoConfig.initIdentityScope(type);

        cellPositionDaoConfig = daoConfigMap.get(CellPositionDao.class).clone();
        cellPositionDaoConfig.initIdentityScope(type);

        cellStatusDaoConfig = daoConfigMap.get(CellStatusDao.class).clone();
        cellStatusDaoConfig.initIdentityScope(type);

        // Each DAO is built after its config's scope is set up, since the DAO takes the scope from
        // the config.
        cellDao = new CellDao(cellDaoConfig, this);
        networkConnectionDao = new NetworkConnectionDao(networkConnectionDaoConfig, this);
        proxySettingsDao = new ProxySettingsDao(proxySettingsDaoConfig, this);
        panelDao = new PanelDao(panelDaoConfig, this);
        panelCellDao = new PanelCellDao(panelCellDaoConfig, this);
        cellPositionDao = new CellPositionDao(cellPositionDaoConfig, this);
        cellStatusDao = new CellStatusDao(cellStatusDaoConfig, this);

        // The entity class is the lookup key for the inherited generic methods, so each class maps
        // to exactly one DAO.
        registerDao(Cell.class, cellDao);
        registerDao(NetworkConnection.class, networkConnectionDao);
        registerDao(ProxySettings.class, proxySettingsDao);
        registerDao(Panel.class, panelDao);
        registerDao(PanelCell.class, panelCellDao);
        registerDao(CellPosition.class, cellPositionDao);
        registerDao(CellStatus.class, cellStatusDao);
    }
    
    /**
     * Empties the identity scopes, so later loads read fresh entities from the database.
     */
    public void clear() {
        // Only the cached objects are dropped; database rows and objects callers still hold are
        // unchanged.
        cellDaoConfig.clearIdentityScope();
        networkConnectionDaoConfig.clearIdentityScope();
        proxySettingsDaoConfig.clearIdentityScope();
        panelDaoConfig.clearIdentityScope();
        panelCellDaoConfig.clearIdentityScope();
        cellPositionDaoConfig.clearIdentityScope();
        cellStatusDaoConfig.clearIdentityScope();
    }

    public CellDao getCellDao() {
        return cellDao;
    }

    public NetworkConnectionDao getNetworkConnectionDao() {
        return networkConnectionDao;
    }

    public ProxySettingsDao getProxySettingsDao() {
        return proxySettingsDao;
    }

    public PanelDao getPanelDao() {
        return panelDao;
    }

    public PanelCellDao getPanelCellDao() {
        return panelCellDao;
    }

    /**
     * Returns the session's single instance, so calls made through it share this session's
     * identity scope.
     */
    public CellPositionDao getCellPositionDao() {
        return cellPositionDao;
    }

    public CellStatusDao getCellStatusDao() {
        return cellStatusDao;
    }

}
