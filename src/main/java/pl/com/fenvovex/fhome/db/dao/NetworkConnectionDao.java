/*
 * Maps NetworkConnection entities to and from the SQLite table NETWORK_CONNECTION on top of
 * greenDAO's AbstractDao, which calls the overrides below during inserts, updates and loads.
 * Writes go through bindValues, which fills a prepared statement's 34 parameters in column order.
 * Reads go through readKey and readEntity, which pull the same columns from a cursor starting at a
 * caller-given offset. The column order in createTable, the Properties ordinals, the bind indices
 * (ordinal + 1) and the cursor positions (offset + ordinal) must stay in step. The "deep" methods
 * extend a plain load with a LEFT JOIN on PROXY_SETTINGS, so they need the DaoSession passed to
 * the two-argument constructor.
 */
package pl.com.fenvovex.fhome.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.internal.SqlUtils;

import pl.com.fenvovex.fhome.db.converter.AddressTypeConverter;
import pl.com.fenvovex.fhome.db.converter.NetworkConnectionStatusConverter;
import pl.com.fenvovex.fhome.db.converter.ServerRemoteAccessModeConverter;
import pl.com.fenvovex.fhome.db.customtype.AddressType;
import pl.com.fenvovex.fhome.db.customtype.NetworkConnectionStatus;
import pl.com.fenvovex.fhome.db.customtype.ServerRemoteAccessMode;

/**
 * DAO for table "NETWORK_CONNECTION".
*/
public class NetworkConnectionDao extends AbstractDao<NetworkConnection, Long> {

    /**
     * Table name as used in the CREATE, DROP and deep SELECT statements; the quoted name in those
     * SQL strings is written out separately, so renaming the table means changing every one of
     * them.
     */
    public static final String TABLENAME = "NETWORK_CONNECTION";

    /**
     * Properties of entity NetworkConnection.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's first argument is its column ordinal, which fixes three positions at
         * once: the column's place in the CREATE statement, its bind index (ordinal + 1, so Id
         * binds at 1) and its cursor position (offset + ordinal). The last argument is the real
         * column name; Id uses "_id" and is the only one flagged as primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Name, Password and DeviceUUID are the only String columns declared NOT NULL; bindValues
         * binds them without a null check and readEntity reads them without isNull.
         */
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property LanAddress = new Property(2, String.class, "lanAddress", false, "LAN_ADDRESS");
        public final static Property WanAddress = new Property(3, String.class, "wanAddress", false, "WAN_ADDRESS");
        public final static Property Password = new Property(4, String.class, "password", false, "PASSWORD");
        public final static Property Login = new Property(5, String.class, "login", false, "LOGIN");
        public final static Property Color = new Property(6, Integer.class, "color", false, "COLOR");
        public final static Property LastConnectionTime = new Property(7, Long.class, "lastConnectionTime", false, "LAST_CONNECTION_TIME");
        public final static Property UpnpEnabled = new Property(8, Boolean.class, "upnpEnabled", false, "UPNP_ENABLED");
        public final static Property LastPanelID = new Property(9, String.class, "lastPanelID", false, "LAST_PANEL_ID");
        public final static Property HomerVersion = new Property(10, String.class, "homerVersion", false, "HOMER_VERSION");
        /**
         * DEVICE_UUID is NOT NULL UNIQUE in createTable, so inserting a second connection with an
         * existing device UUID fails with a constraint error instead of adding a row.
         */
        public final static Property DeviceUUID = new Property(11, String.class, "deviceUUID", false, "DEVICE_UUID");
        public final static Property ProjectVersion = new Property(12, Integer.class, "projectVersion", false, "PROJECT_VERSION");
        public final static Property LastInterface = new Property(13, Integer.class, "lastInterface", false, "LAST_INTERFACE");
        public final static Property ErrorCount = new Property(14, Integer.class, "errorCount", false, "ERROR_COUNT");
        public final static Property TriesCount = new Property(15, Integer.class, "triesCount", false, "TRIES_COUNT");
        public final static Property AssociatedWiFi = new Property(16, String.class, "associatedWiFi", false, "ASSOCIATED_WI_FI");
        public final static Property LastKnownIP = new Property(17, String.class, "lastKnownIP", false, "LAST_KNOWN_IP");
        public final static Property AutoConnect = new Property(18, Boolean.class, "autoConnect", false, "AUTO_CONNECT");
        /**
         * Held in the entity as an AddressType but stored as TEXT; lastAddressTypeConverter
         * translates in both directions.
         */
        public final static Property LastAddressType = new Property(19, String.class, "lastAddressType", false, "LAST_ADDRESS_TYPE");
        /**
         * Declared with primitive boolean.class, unlike the Boolean.class flags around it; with
         * ValidPassword these are the two flags whose columns are INTEGER NOT NULL and which are
         * always bound and always read as 0 or 1 with no null case.
         */
        public final static Property IsConfigDownloaded = new Property(20, boolean.class, "isConfigDownloaded", false, "IS_CONFIG_DOWNLOADED");
        public final static Property ServerPanelIds = new Property(21, String.class, "serverPanelIds", false, "SERVER_PANEL_IDS");
        public final static Property ImportPanelsDialogShown = new Property(22, Boolean.class, "importPanelsDialogShown", false, "IMPORT_PANELS_DIALOG_SHOWN");
        /**
         * Stored as INTEGER through remoteAccessModeConverter, while LastAddressType and Status
         * are stored as TEXT through their converters.
         */
        public final static Property RemoteAccessMode = new Property(23, Integer.class, "remoteAccessMode", false, "REMOTE_ACCESS_MODE");
        public final static Property Status = new Property(24, String.class, "status", false, "STATUS");
        public final static Property ProxySupport = new Property(25, Boolean.class, "proxySupport", false, "PROXY_SUPPORT");
        public final static Property MdnsConnection = new Property(26, Boolean.class, "mdnsConnection", false, "MDNS_CONNECTION");
        public final static Property CanUpdateLanAddress = new Property(27, Boolean.class, "canUpdateLanAddress", false, "CAN_UPDATE_LAN_ADDRESS");
        public final static Property ResourcesVersion = new Property(28, String.class, "resourcesVersion", false, "RESOURCES_VERSION");
        /**
         * This column is the foreign key that getSelectDeep joins to PROXY_SETTINGS."_id";
         * loadCurrentDeep fills the entity's ProxySettings from the joined columns.
         */
        public final static Property ProxySettingId = new Property(29, Long.class, "proxySettingId", false, "PROXY_SETTING_ID");
        public final static Property Alias = new Property(30, String.class, "alias", false, "ALIAS");
        public final static Property Description = new Property(31, String.class, "description", false, "DESCRIPTION");
        public final static Property IsCurrentConnection = new Property(32, Boolean.class, "isCurrentConnection", false, "IS_CURRENT_CONNECTION");
        public final static Property ValidPassword = new Property(33, boolean.class, "validPassword", false, "VALID_PASSWORD");
    }

    /**
     * One converter instance per enum-typed field, created with the DAO and reused for every bind
     * and every read.
     */
    private final AddressTypeConverter lastAddressTypeConverter = new AddressTypeConverter();
    private final ServerRemoteAccessModeConverter remoteAccessModeConverter = new ServerRemoteAccessModeConverter();
    private final NetworkConnectionStatusConverter statusConverter = new NetworkConnectionStatusConverter();

    /**
     * Stays null when the one-argument constructor is used; attachEntity then hands null to each
     * entity, and getSelectDeep and loadCurrentDeep dereference it, so deep queries need the
     * two-argument constructor.
     */
    private DaoSession daoSession;

    /**
     * Cached text of the deep SELECT; built on first use by getSelectDeep and reused afterwards.
     */
    private String selectDeep;

    public NetworkConnectionDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Stores the session locally as well as passing it up, because attachEntity and the deep-load
     * methods read it from this field.
     */
    public NetworkConnectionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties ordinals; the trailing // n markers give
        // each column's ordinal. _id is INTEGER PRIMARY KEY AUTOINCREMENT, so an insert with no
        // bound id gets a new row id from SQLite.
        db.execSQL("CREATE TABLE " + constraint + "\"NETWORK_CONNECTION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT NOT NULL ," + // 1: name
                "\"LAN_ADDRESS\" TEXT," + // 2: lanAddress
                "\"WAN_ADDRESS\" TEXT," + // 3: wanAddress
                "\"PASSWORD\" TEXT NOT NULL ," + // 4: password
                "\"LOGIN\" TEXT," + // 5: login
                "\"COLOR\" INTEGER," + // 6: color
                "\"LAST_CONNECTION_TIME\" INTEGER," + // 7: lastConnectionTime
                "\"UPNP_ENABLED\" INTEGER," + // 8: upnpEnabled
                "\"LAST_PANEL_ID\" TEXT," + // 9: lastPanelID
                "\"HOMER_VERSION\" TEXT," + // 10: homerVersion
                "\"DEVICE_UUID\" TEXT NOT NULL UNIQUE ," + // 11: deviceUUID
                "\"PROJECT_VERSION\" INTEGER," + // 12: projectVersion
                "\"LAST_INTERFACE\" INTEGER," + // 13: lastInterface
                "\"ERROR_COUNT\" INTEGER," + // 14: errorCount
                "\"TRIES_COUNT\" INTEGER," + // 15: triesCount
                "\"ASSOCIATED_WI_FI\" TEXT," + // 16: associatedWiFi
                "\"LAST_KNOWN_IP\" TEXT," + // 17: lastKnownIP
                "\"AUTO_CONNECT\" INTEGER," + // 18: autoConnect
                "\"LAST_ADDRESS_TYPE\" TEXT," + // 19: lastAddressType
                "\"IS_CONFIG_DOWNLOADED\" INTEGER NOT NULL ," + // 20: isConfigDownloaded
                "\"SERVER_PANEL_IDS\" TEXT," + // 21: serverPanelIds
                "\"IMPORT_PANELS_DIALOG_SHOWN\" INTEGER," + // 22: importPanelsDialogShown
                "\"REMOTE_ACCESS_MODE\" INTEGER," + // 23: remoteAccessMode
                "\"STATUS\" TEXT," + // 24: status
                "\"PROXY_SUPPORT\" INTEGER," + // 25: proxySupport
                "\"MDNS_CONNECTION\" INTEGER," + // 26: mdnsConnection
                "\"CAN_UPDATE_LAN_ADDRESS\" INTEGER," + // 27: canUpdateLanAddress
                "\"RESOURCES_VERSION\" TEXT," + // 28: resourcesVersion
                "\"PROXY_SETTING_ID\" INTEGER," + // 29: proxySettingId
                "\"ALIAS\" TEXT," + // 30: alias
                "\"DESCRIPTION\" TEXT," + // 31: description
                "\"IS_CURRENT_CONNECTION\" INTEGER," + // 32: isCurrentConnection
                "\"VALID_PASSWORD\" INTEGER NOT NULL );"); // 33: validPassword
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true the statement becomes DROP TABLE IF EXISTS, so dropping a missing
        // table does not fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NETWORK_CONNECTION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, NetworkConnection entity) {
        // Statements are reused across entities, and nullable fields below are simply left unbound
        // when null; clearing first makes every unbound parameter NULL instead of a value left
        // from the previous entity.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 as NULL, which lets the AUTOINCREMENT primary key assign
        // the row id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound without a null check because NAME is NOT NULL; the entity must carry a name, as
        // with password and deviceUUID below.
        stmt.bindString(2, entity.getName());
 
        String lanAddress = entity.getLanAddress();
        if (lanAddress != null) {
            stmt.bindString(3, lanAddress);
        }
 
        String wanAddress = entity.getWanAddress();
        if (wanAddress != null) {
            stmt.bindString(4, wanAddress);
        }
        stmt.bindString(5, entity.getPassword());
 
        String login = entity.getLogin();
        if (login != null) {
            stmt.bindString(6, login);
        }
 
        Integer color = entity.getColor();
        if (color != null) {
            stmt.bindLong(7, color);
        }
 
        Long lastConnectionTime = entity.getLastConnectionTime();
        if (lastConnectionTime != null) {
            stmt.bindLong(8, lastConnectionTime);
        }
 
        Boolean upnpEnabled = entity.getUpnpEnabled();
        if (upnpEnabled != null) {
            // Boolean flags are written as 1 or 0 and read back in readEntity as getShort(...) !=
            // 0, so any non-zero stored value reads as true.
            stmt.bindLong(9, upnpEnabled ? 1L: 0L);
        }
 
        String lastPanelID = entity.getLastPanelID();
        if (lastPanelID != null) {
            stmt.bindString(10, lastPanelID);
        }
 
        String homerVersion = entity.getHomerVersion();
        if (homerVersion != null) {
            stmt.bindString(11, homerVersion);
        }
        stmt.bindString(12, entity.getDeviceUUID());
 
        Integer projectVersion = entity.getProjectVersion();
        if (projectVersion != null) {
            stmt.bindLong(13, projectVersion);
        }
 
        Integer lastInterface = entity.getLastInterface();
        if (lastInterface != null) {
            stmt.bindLong(14, lastInterface);
        }
 
        Integer errorCount = entity.getErrorCount();
        if (errorCount != null) {
            stmt.bindLong(15, errorCount);
        }
 
        Integer triesCount = entity.getTriesCount();
        if (triesCount != null) {
            stmt.bindLong(16, triesCount);
        }
 
        String associatedWiFi = entity.getAssociatedWiFi();
        if (associatedWiFi != null) {
            stmt.bindString(17, associatedWiFi);
        }
 
        String lastKnownIP = entity.getLastKnownIP();
        if (lastKnownIP != null) {
            stmt.bindString(18, lastKnownIP);
        }
 
        Boolean autoConnect = entity.getAutoConnect();
        if (autoConnect != null) {
            stmt.bindLong(19, autoConnect ? 1L: 0L);
        }
 
        AddressType lastAddressType = entity.getLastAddressType();
        if (lastAddressType != null) {
            // The enum goes through the converter and is bound as a string, matching the TEXT
            // column LAST_ADDRESS_TYPE.
            stmt.bindString(20, lastAddressTypeConverter.convertToDatabaseValue(lastAddressType));
        }
        // Primitive boolean, so there is no null case: the column always receives 1 or 0, as NOT
        // NULL requires.
        stmt.bindLong(21, entity.getIsConfigDownloaded() ? 1L: 0L);
 
        String serverPanelIds = entity.getServerPanelIds();
        if (serverPanelIds != null) {
            stmt.bindString(22, serverPanelIds);
        }
 
        Boolean importPanelsDialogShown = entity.getImportPanelsDialogShown();
        if (importPanelsDialogShown != null) {
            stmt.bindLong(23, importPanelsDialogShown ? 1L: 0L);
        }
 
        ServerRemoteAccessMode remoteAccessMode = entity.getRemoteAccessMode();
        if (remoteAccessMode != null) {
            // The remote access mode is converted to a number and bound with bindLong, matching
            // the INTEGER column REMOTE_ACCESS_MODE.
            stmt.bindLong(24, remoteAccessModeConverter.convertToDatabaseValue(remoteAccessMode));
        }
 
        NetworkConnectionStatus status = entity.getStatus();
        if (status != null) {
            // Status uses its converter's string form for the TEXT column STATUS; for example
            // status has ordinal 24, so it binds at index 25 and is read from offset + 24.
            stmt.bindString(25, statusConverter.convertToDatabaseValue(status));
        }
 
        Boolean proxySupport = entity.getProxySupport();
        if (proxySupport != null) {
            stmt.bindLong(26, proxySupport ? 1L: 0L);
        }
 
        Boolean mdnsConnection = entity.getMdnsConnection();
        if (mdnsConnection != null) {
            stmt.bindLong(27, mdnsConnection ? 1L: 0L);
        }
 
        Boolean canUpdateLanAddress = entity.getCanUpdateLanAddress();
        if (canUpdateLanAddress != null) {
            stmt.bindLong(28, canUpdateLanAddress ? 1L: 0L);
        }
 
        String resourcesVersion = entity.getResourcesVersion();
        if (resourcesVersion != null) {
            stmt.bindString(29, resourcesVersion);
        }
 
        Long proxySettingId = entity.getProxySettingId();
        if (proxySettingId != null) {
            stmt.bindLong(30, proxySettingId);
        }
 
        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(31, alias);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(32, description);
        }
 
        Boolean isCurrentConnection = entity.getIsCurrentConnection();
        if (isCurrentConnection != null) {
            stmt.bindLong(33, isCurrentConnection ? 1L: 0L);
        }
        // Last parameter, index 34, matching the 34 columns (ordinals 0 to 33); like
        // isConfigDownloaded it is a primitive boolean and always bound.
        stmt.bindLong(34, entity.getValidPassword() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, NetworkConnection entity) {
        // Same binding as the DatabaseStatement overload above, but on Android's own
        // SQLiteStatement; both must be changed together whenever a column is added or reordered.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Android's SQLiteStatement.bindString rejects a null value, so a null name, password or
        // deviceUUID makes this call throw before anything is written.
        stmt.bindString(2, entity.getName());
 
        String lanAddress = entity.getLanAddress();
        if (lanAddress != null) {
            stmt.bindString(3, lanAddress);
        }
 
        String wanAddress = entity.getWanAddress();
        if (wanAddress != null) {
            stmt.bindString(4, wanAddress);
        }
        stmt.bindString(5, entity.getPassword());
 
        String login = entity.getLogin();
        if (login != null) {
            stmt.bindString(6, login);
        }
 
        Integer color = entity.getColor();
        if (color != null) {
            stmt.bindLong(7, color);
        }
 
        Long lastConnectionTime = entity.getLastConnectionTime();
        if (lastConnectionTime != null) {
            stmt.bindLong(8, lastConnectionTime);
        }
 
        Boolean upnpEnabled = entity.getUpnpEnabled();
        if (upnpEnabled != null) {
            stmt.bindLong(9, upnpEnabled ? 1L: 0L);
        }
 
        String lastPanelID = entity.getLastPanelID();
        if (lastPanelID != null) {
            stmt.bindString(10, lastPanelID);
        }
 
        String homerVersion = entity.getHomerVersion();
        if (homerVersion != null) {
            stmt.bindString(11, homerVersion);
        }
        stmt.bindString(12, entity.getDeviceUUID());
 
        Integer projectVersion = entity.getProjectVersion();
        if (projectVersion != null) {
            stmt.bindLong(13, projectVersion);
        }
 
        Integer lastInterface = entity.getLastInterface();
        if (lastInterface != null) {
            stmt.bindLong(14, lastInterface);
        }
 
        Integer errorCount = entity.getErrorCount();
        if (errorCount != null) {
            stmt.bindLong(15, errorCount);
        }
 
        Integer triesCount = entity.getTriesCount();
        if (triesCount != null) {
            stmt.bindLong(16, triesCount);
        }
 
        String associatedWiFi = entity.getAssociatedWiFi();
        if (associatedWiFi != null) {
            stmt.bindString(17, associatedWiFi);
        }
 
        String lastKnownIP = entity.getLastKnownIP();
        if (lastKnownIP != null) {
            stmt.bindString(18, lastKnownIP);
        }
 
        Boolean autoConnect = entity.getAutoConnect();
        if (autoConnect != null) {
            stmt.bindLong(19, autoConnect ? 1L: 0L);
        }
 
        AddressType lastAddressType = entity.getLastAddressType();
        if (lastAddressType != null) {
            stmt.bindString(20, lastAddressTypeConverter.convertToDatabaseValue(lastAddressType));
        }
        stmt.bindLong(21, entity.getIsConfigDownloaded() ? 1L: 0L);
 
        String serverPanelIds = entity.getServerPanelIds();
        if (serverPanelIds != null) {
            stmt.bindString(22, serverPanelIds);
        }
 
        Boolean importPanelsDialogShown = entity.getImportPanelsDialogShown();
        if (importPanelsDialogShown != null) {
            stmt.bindLong(23, importPanelsDialogShown ? 1L: 0L);
        }
 
        ServerRemoteAccessMode remoteAccessMode = entity.getRemoteAccessMode();
        if (remoteAccessMode != null) {
            stmt.bindLong(24, remoteAccessModeConverter.convertToDatabaseValue(remoteAccessMode));
        }
 
        NetworkConnectionStatus status = entity.getStatus();
        if (status != null) {
            stmt.bindString(25, statusConverter.convertToDatabaseValue(status));
        }
 
        Boolean proxySupport = entity.getProxySupport();
        if (proxySupport != null) {
            stmt.bindLong(26, proxySupport ? 1L: 0L);
        }
 
        Boolean mdnsConnection = entity.getMdnsConnection();
        if (mdnsConnection != null) {
            stmt.bindLong(27, mdnsConnection ? 1L: 0L);
        }
 
        Boolean canUpdateLanAddress = entity.getCanUpdateLanAddress();
        if (canUpdateLanAddress != null) {
            stmt.bindLong(28, canUpdateLanAddress ? 1L: 0L);
        }
 
        String resourcesVersion = entity.getResourcesVersion();
        if (resourcesVersion != null) {
            stmt.bindString(29, resourcesVersion);
        }
 
        Long proxySettingId = entity.getProxySettingId();
        if (proxySettingId != null) {
            stmt.bindLong(30, proxySettingId);
        }
 
        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(31, alias);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(32, description);
        }
 
        Boolean isCurrentConnection = entity.getIsCurrentConnection();
        if (isCurrentConnection != null) {
            stmt.bindLong(33, isCurrentConnection ? 1L: 0L);
        }
        // Final bind at index 34, mirroring the other overload.
        stmt.bindLong(34, entity.getValidPassword() ? 1L: 0L);
    }

    @Override
    protected final void attachEntity(NetworkConnection entity) {
        // Lets the base class do its own attach handling first, then hands the entity this DAO's
        // session so the entity can reach other DAOs; with the one-argument constructor the
        // session passed is null.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the _id column at the row's first position; a NULL _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public NetworkConnection readEntity(Cursor cursor, int offset) {
        // Arguments follow the column ordinals, each read from offset + ordinal; offset is
        // non-zero when these columns sit after others in a joined row. Nullable columns are
        // checked with isNull so they come back as null rather than 0 or false.
        NetworkConnection entity = new NetworkConnection( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // lanAddress
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // wanAddress
            cursor.getString(offset + 4), // password
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // login
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // color
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // lastConnectionTime
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // upnpEnabled
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // lastPanelID
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // homerVersion
            cursor.getString(offset + 11), // deviceUUID
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // projectVersion
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // lastInterface
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // errorCount
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // triesCount
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // associatedWiFi
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // lastKnownIP
            cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0, // autoConnect
            cursor.isNull(offset + 19) ? null : lastAddressTypeConverter.convertToEntityProperty(cursor.getString(offset + 19)), // lastAddressType
            cursor.getShort(offset + 20) != 0, // isConfigDownloaded
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // serverPanelIds
            cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0, // importPanelsDialogShown
            cursor.isNull(offset + 23) ? null : remoteAccessModeConverter.convertToEntityProperty(cursor.getInt(offset + 23)), // remoteAccessMode
            cursor.isNull(offset + 24) ? null : statusConverter.convertToEntityProperty(cursor.getString(offset + 24)), // status
            cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0, // proxySupport
            cursor.isNull(offset + 26) ? null : cursor.getShort(offset + 26) != 0, // mdnsConnection
            cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0, // canUpdateLanAddress
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // resourcesVersion
            cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29), // proxySettingId
            cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30), // alias
            cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31), // description
            cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0, // isCurrentConnection
            cursor.getShort(offset + 33) != 0 // validPassword
        );
        // A new entity built from the current cursor row only; the cursor's position is not moved.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NetworkConnection entity, int offset) {
        // Refreshes an existing entity in place from the current row, applying the same per-column
        // null checks and conversions as the constructor-based readEntity so both read paths give
        // equal results.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setLanAddress(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setWanAddress(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPassword(cursor.getString(offset + 4));
        entity.setLogin(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setColor(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setLastConnectionTime(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setUpnpEnabled(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setLastPanelID(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setHomerVersion(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setDeviceUUID(cursor.getString(offset + 11));
        entity.setProjectVersion(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setLastInterface(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setErrorCount(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setTriesCount(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setAssociatedWiFi(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setLastKnownIP(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setAutoConnect(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0);
        entity.setLastAddressType(cursor.isNull(offset + 19) ? null : lastAddressTypeConverter.convertToEntityProperty(cursor.getString(offset + 19)));
        // Read without isNull because IS_CONFIG_DOWNLOADED is NOT NULL; a stored 0 gives false and
        // any other number gives true.
        entity.setIsConfigDownloaded(cursor.getShort(offset + 20) != 0);
        entity.setServerPanelIds(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setImportPanelsDialogShown(cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0);
        entity.setRemoteAccessMode(cursor.isNull(offset + 23) ? null : remoteAccessModeConverter.convertToEntityProperty(cursor.getInt(offset + 23)));
        entity.setStatus(cursor.isNull(offset + 24) ? null : statusConverter.convertToEntityProperty(cursor.getString(offset + 24)));
        entity.setProxySupport(cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0);
        entity.setMdnsConnection(cursor.isNull(offset + 26) ? null : cursor.getShort(offset + 26) != 0);
        entity.setCanUpdateLanAddress(cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0);
        entity.setResourcesVersion(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setProxySettingId(cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29));
        entity.setAlias(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
        entity.setDescription(cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31));
        entity.setIsCurrentConnection(cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0);
        // The last column, ordinal 33, read as a non-null flag like isConfigDownloaded.
        entity.setValidPassword(cursor.getShort(offset + 33) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(NetworkConnection entity, long rowId) {
        // After an insert, the row id chosen by SQLite is written back into the entity, so a
        // connection inserted with a null id comes back holding its new key; the same value is
        // returned to the base class.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(NetworkConnection entity) {
        // Tolerates a null entity by returning a null key, unlike hasKey below.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(NetworkConnection entity) {
        // Dereferences the entity directly, so the caller must pass a non-null entity; true only
        // once an id has been set, for example after updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Reporting true lets the base class run UPDATE statements for this entity, with
        // bindValues supplying the values.
        return true;
    }
    
    protected String getSelectDeep() {
        // Built once and then cached in selectDeep; this needs daoSession to be non-null to look
        // up the ProxySettings DAO's columns.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Lists every NETWORK_CONNECTION column under alias T first, then every PROXY_SETTINGS
            // column under alias T0, so in each result row the connection's columns come first and
            // the proxy's columns follow them; loadCurrentDeep depends on this order.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getProxySettingsDao().getAllColumns());
            builder.append(" FROM NETWORK_CONNECTION T");
            // LEFT JOIN keeps connections whose PROXY_SETTING_ID is NULL or matches no proxy row;
            // such rows come back with NULL proxy columns.
            builder.append(" LEFT JOIN PROXY_SETTINGS T0 ON T.\"PROXY_SETTING_ID\"=T0.\"_id\"");
            // The trailing space lets callers append "WHERE ..." directly, as loadDeep and
            // queryDeep do.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected NetworkConnection loadCurrentDeep(Cursor cursor, boolean lock) {
        // Reads the connection from position 0 of the joined row; lock tells the base class
        // whether to take the identity scope's lock for this single read.
        NetworkConnection entity = loadCurrent(cursor, 0, lock);
        // The proxy's columns start right after the connection's: with 34 connection columns at
        // positions 0 to 33, the proxy settings are read from position 34 onward.
        int offset = getAllColumns().length;

        // The ProxySettings DAO reads its own entity from the same cursor row at that offset, and
        // the result is attached to the connection.
        ProxySettings proxySettings = loadCurrentOther(daoSession.getProxySettingsDao(), cursor, offset);
        entity.setProxySettings(proxySettings);

        return entity;    
    }

    public NetworkConnection loadDeep(Long key) {
        // The base class check requires a single-column primary key, since the WHERE clause below
        // compares one key column.
        assertSinglePk();
        // A null key returns null without touching the database.
        if (key == null) {
            return null;
        }
    
        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends the primary key comparison with a placeholder under alias T, so the SQL ends
        // with a condition on T."_id" and the key is bound as a query argument.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as a string argument to the placeholder; for key 5 the argument array
        // is {"5"}.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No matching row returns null; more than one row throws IllegalStateException with
            // the row count, since a primary key lookup must match at most one row.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because this single read is not already inside a locked identity scope,
            // unlike the batch loop in loadAllDeepFromCursor.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the null return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new NetworkConnection objects. */
    public List<NetworkConnection> loadAllDeepFromCursor(Cursor cursor) {
        // The list is sized to the row count up front; an empty cursor skips the loop and returns
        // an empty list without locking the identity scope.
        int count = cursor.getCount();
        List<NetworkConnection> list = new ArrayList<NetworkConnection>(count);
        
        if (cursor.moveToFirst()) {
            // With an identity scope, it is locked once for the whole batch and made ready for
            // count entries, which is why each row is then read with lock set to false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    // Each row becomes a connection with its joined ProxySettings; rows are read
                    // in cursor order.
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally releases the scope even if reading a row throws. This
                // method leaves the cursor open; closing it is the caller's job.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * Owns the cursor: it is closed after reading, even when reading throws.
     */
    protected List<NetworkConnection> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<NetworkConnection> queryDeep(String where, String... selectionArg) {
        // The where text is appended straight after the deep SELECT's trailing space, so it must
        // begin with its own keyword and use the aliases T and T0; for example queryDeep("WHERE
        // T.\"NAME\"=?", "Home") returns connections named Home with their proxy settings.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
