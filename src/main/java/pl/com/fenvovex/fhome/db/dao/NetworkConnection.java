/*
 * Holds one saved server connection: its addresses, login data, version strings, counters and
 * flags. It is a greenDAO entity persisted through NetworkConnectionDao. Its Panel and Cell lists
 * and its ProxySettings record are loaded lazily through the DaoSession that __setDaoSession
 * attaches. Until that call, a relation getter that needs a query throws DaoException, and so do
 * refresh, update and delete. Loaded lists stay cached until reset or replaced. The proxy record
 * stays cached for as long as the key it was loaded with still equals proxySettingId.
 */
package pl.com.fenvovex.fhome.db.dao;

import android.text.TextUtils;

import java.util.List;

import org.greenrobot.greendao.DaoException;

import pl.com.fenvovex.fhome.db.customtype.AddressType;
import pl.com.fenvovex.fhome.db.customtype.NetworkConnectionStatus;
import pl.com.fenvovex.fhome.db.customtype.ServerRemoteAccessMode;
import pl.com.fenvovex.fhome.db.util.Version;

/**
 * Field initializers give the defaults only to the no-argument and id-only constructors. The full
 * constructor overwrites every persisted field, null included.
 */
public class NetworkConnection {

    private Long id;

    private String name;
    private String lanAddress;
    private String wanAddress;
    private String login;
    /**
     * toString never prints this text, only whether it is non-empty.
     */
    private String password; // String value

    private Integer color = 0;

    /**
     * Starts at -1 rather than null, so an entity built with the no-argument constructor has a
     * value here before any setter runs.
     */
    private Long lastConnectionTime = -1L;
    private Boolean upnpEnabled = false;

    private String lastPanelID;
    private String homerVersion;
    private String deviceUUID;

    private Integer projectVersion = 0;
    /**
     * Like lastConnectionTime, this starts at -1 until a setter or the full constructor replaces
     * it.
     */
    private Integer lastInterface = -1;
    private Integer errorCount = 0;
    private Integer triesCount = 0;
    private String associatedWiFi;
    private String lastKnownIP;
    private Boolean autoConnect = false;
    private AddressType lastAddressType = AddressType.UNKNOWN;

    private Boolean importPanelsDialogShown = false;

    private ServerRemoteAccessMode remoteAccessMode = ServerRemoteAccessMode.DISABLED;

    private Boolean proxySupport = false;
    private Boolean mdnsConnection = false;

    private Boolean canUpdateLanAddress = true;

    /**
     * Null means not loaded yet: getPanels queries on first access, while setPanels or resetPanels
     * replace or clear the cached list.
     */
    private List<Panel> panels;

    private List<Cell> cells;

    private String resourcesVersion;

    /**
     * When non-empty, getName returns this instead of name, so no getter exposes name while an
     * alias is set.
     */
    private String alias;

    private String description;

    /**
     * A primitive, so it is false, never null, when not given; it is tracked apart from whether a
     * password string is present.
     */
    private boolean validPassword = false;

    private NetworkConnectionStatus status;

    private String serverPanelIds;

    /**
     * Has no initializer, so it stays null after the no-argument or id-only constructor until set.
     */
    private Boolean isCurrentConnection;

    /**
     * Was downloaded from the server
     */
    private boolean isConfigDownloaded;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient NetworkConnectionDao myDao;

    /**
     * Cached target of the to-one relation; it is only meaningful while proxySettings__resolvedKey
     * matches proxySettingId.
     */
    private ProxySettings proxySettings;

    /**
     * Key that proxySettings was last loaded or set for; getProxySettings compares it with
     * proxySettingId to decide whether to reload.
     */
    private transient Long proxySettings__resolvedKey;

    /**
     * Foreign key of the proxy relation. Changing it with setProxySettingId leaves the cached
     * object alone, so the next getProxySettings call loads the new record.
     */
    private Long proxySettingId;

    @Override
    public String toString() {
        // Prints the raw name field, not getName, and shows the password only as a true/false
        // presence flag. login, color, mdnsConnection, importPanelsDialogShown, validPassword and
        // proxySettingId are left out.
        return "NetworkConnection{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", password: " + (!TextUtils.isEmpty(password)) +
                "', lanAddress='" + lanAddress + '\'' +
                ", wanAddress='" + wanAddress + '\'' +
                ", lastConnectionTime=" + lastConnectionTime +
                ", upnpEnabled=" + upnpEnabled +
                ", lastPanelID='" + lastPanelID + '\'' +
                ", homerVersion='" + homerVersion + '\'' +
                ", deviceUUID='" + deviceUUID + '\'' +
                ", projectVersion=" + projectVersion +
                ", lastInterface=" + lastInterface +
                ", errorCount=" + errorCount +
                ", triesCount=" + triesCount +
                ", associatedWiFi='" + associatedWiFi + '\'' +
                ", lastKnownIP='" + lastKnownIP + '\'' +
                ", autoConnect=" + autoConnect +
                ", lastAddressType=" + lastAddressType +
                ", isConfigDownloaded=" + isConfigDownloaded +
                ", serverPanelIds='" + serverPanelIds + '\'' +
                ", remoteAccessMode=" + remoteAccessMode +
                ", status=" + status +
                ", proxySupport=" + proxySupport +
                ", canUpdateLanAddress=" + canUpdateLanAddress +
                ", resourcesVersion='" + resourcesVersion + '\'' +
                ", alias='" + alias + '\'' +
                ", description='" + description + '\'' +
                ", isCurrentConnection=" + isCurrentConnection +
                '}';
    }



    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLanAddress(String lanAddress) {
        this.lanAddress = lanAddress;
    }

    public void setWanAddress(String wanAddress) {
        this.wanAddress = wanAddress;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public void setLastConnectionTime(Long lastConnectionTime) {
        this.lastConnectionTime = lastConnectionTime;
    }

    public void setUpnpEnabled(Boolean upnpEnabled) {
        this.upnpEnabled = upnpEnabled;
    }

    public void setLastPanelID(String lastPanelID) {
        this.lastPanelID = lastPanelID;
    }

    /**
     * Stores the first version given; after that, only a value for which Version.compareTo returns
     * exactly 1, so this setter cannot lower or clear it. The full constructor assigns the field
     * directly and skips this check.
     */
    public void setHomerVersion(String homerVersion) {
        Version currentVersion = new Version(this.homerVersion);
        Version newVersion = new Version(homerVersion);
        // The null check lets the first value in whatever the comparison says. Once a version is
        // stored, the new string is taken only when compareTo reports Version.HIGHER; every other
        // result leaves the field unchanged.
        if (this.homerVersion == null || newVersion.compareTo(currentVersion) == Version.HIGHER) {
            this.homerVersion = homerVersion;
        }
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public void setProjectVersion(Integer projectVersion) {
        this.projectVersion = projectVersion;
    }

    public void setLastInterface(Integer lastInterface) {
        this.lastInterface = lastInterface;
    }

    public void setErrorCount(Integer errorCount) {
        this.errorCount = errorCount;
    }

    public void setTriesCount(Integer triesCount) {
        this.triesCount = triesCount;
    }

    public void setAssociatedWiFi(String associatedWiFi) {
        this.associatedWiFi = associatedWiFi;
    }

    public void setLastKnownIP(String lastKnownIP) {
        this.lastKnownIP = lastKnownIP;
    }

    public void setAutoConnect(Boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setLastAddressType(AddressType lastAddressType) {
        this.lastAddressType = lastAddressType;
    }

    public void setRemoteAccessMode(ServerRemoteAccessMode remoteAccessMode) {
        this.remoteAccessMode = remoteAccessMode;
    }

    public void setProxySupport(Boolean proxySupport) {
        this.proxySupport = proxySupport;
    }

    public void setMdnsConnection(Boolean mdnsConnection) {
        this.mdnsConnection = mdnsConnection;
    }

    public void setCanUpdateLanAddress(Boolean canUpdateLanAddress) {
        this.canUpdateLanAddress = canUpdateLanAddress;
    }

    public void setResourcesVersion(String resourcesVersion) {
        this.resourcesVersion = resourcesVersion;
    }

    public void setProxySettingId(Long proxySettingId) {
        this.proxySettingId = proxySettingId;
    }

    /**
     * Writes the same field as setIsConfigDownloaded; either setter may be used.
     */
    public void setConfigDownloaded(boolean configDownloaded) {
        isConfigDownloaded = configDownloaded;
    }

    public void setStatus(NetworkConnectionStatus status) {
        this.status = status;
    }

    public void setServerPanelIds(String serverPanelIds) {
        this.serverPanelIds = serverPanelIds;
    }


    /**
     * Same value as getIsCurrentConnection, and can be null, so unboxing it without a check can
     * throw.
     */
    public Boolean getCurrentConnection() {
        return isCurrentConnection;
    }



    /**
     * Leaves daoSession and myDao null, so the entity stays detached until __setDaoSession is
     * called.
     */
    public NetworkConnection() {
    }

    /**
     * password comes before login here, unlike the field order. Both are Strings, so swapped
     * arguments compile and store silently in the wrong fields. Relation caches and the DAO
     * session are not set here.
     */
    public NetworkConnection(Long id, String name, String lanAddress, String wanAddress,
            String password, String login, Integer color, Long lastConnectionTime, Boolean upnpEnabled,
            String lastPanelID, String homerVersion, String deviceUUID, Integer projectVersion,
            Integer lastInterface, Integer errorCount, Integer triesCount, String associatedWiFi,
            String lastKnownIP, Boolean autoConnect, AddressType lastAddressType, boolean isConfigDownloaded,
            String serverPanelIds, Boolean importPanelsDialogShown, ServerRemoteAccessMode remoteAccessMode,
            NetworkConnectionStatus status, Boolean proxySupport, Boolean mdnsConnection,
            Boolean canUpdateLanAddress, String resourcesVersion, Long proxySettingId, String alias,
            String description, Boolean isCurrentConnection, boolean validPassword) {
        this.id = id;
        this.name = name;
        this.lanAddress = lanAddress;
        this.wanAddress = wanAddress;
        this.password = password;
        this.login = login;
        this.color = color;
        this.lastConnectionTime = lastConnectionTime;
        this.upnpEnabled = upnpEnabled;
        this.lastPanelID = lastPanelID;
        this.homerVersion = homerVersion;
        this.deviceUUID = deviceUUID;
        this.projectVersion = projectVersion;
        this.lastInterface = lastInterface;
        this.errorCount = errorCount;
        this.triesCount = triesCount;
        this.associatedWiFi = associatedWiFi;
        this.lastKnownIP = lastKnownIP;
        this.autoConnect = autoConnect;
        this.lastAddressType = lastAddressType;
        this.isConfigDownloaded = isConfigDownloaded;
        this.serverPanelIds = serverPanelIds;
        this.importPanelsDialogShown = importPanelsDialogShown;
        this.remoteAccessMode = remoteAccessMode;
        this.status = status;
        this.proxySupport = proxySupport;
        this.mdnsConnection = mdnsConnection;
        this.canUpdateLanAddress = canUpdateLanAddress;
        this.resourcesVersion = resourcesVersion;
        this.proxySettingId = proxySettingId;
        this.alias = alias;
        this.description = description;
        this.isCurrentConnection = isCurrentConnection;
        this.validPassword = validPassword;
    }

    /**
     * Keeps all field defaults and sets only the key, leaving the entity detached like the
     * no-argument constructor.
     */
    public NetworkConnection(Long id) {
        this.id = id;
    }

    public Long getId() {
        return this.id;
    }

    public String getName() {
        // Example: with name "Home" and alias null or "", this returns "Home"; with alias "Flat",
        // it returns "Flat".
        return TextUtils.isEmpty(alias) ? name : alias;
    }

    public String getLanAddress() {
        return this.lanAddress;
    }

    public String getWanAddress() {
        return this.wanAddress;
    }

    public String getPassword() {
        return this.password;
    }

    public Integer getColor() {
        return this.color;
    }

    public Long getLastConnectionTime() {
        return this.lastConnectionTime;
    }

    public Boolean getUpnpEnabled() {
        return this.upnpEnabled;
    }

    public String getLastPanelID() {
        return this.lastPanelID;
    }

    public String getHomerVersion() {
        return this.homerVersion;
    }

    public String getDeviceUUID() {
        return this.deviceUUID;
    }

    public Integer getProjectVersion() {
        return this.projectVersion;
    }

    public Integer getLastInterface() {
        return this.lastInterface;
    }

    public Integer getErrorCount() {
        return this.errorCount;
    }

    public Integer getTriesCount() {
        return this.triesCount;
    }

    public String getAssociatedWiFi() {
        return this.associatedWiFi;
    }

    public String getLastKnownIP() {
        return this.lastKnownIP;
    }

    public Boolean getAutoConnect() {
        return this.autoConnect;
    }

    public AddressType getLastAddressType() {
        return this.lastAddressType;
    }

    public ServerRemoteAccessMode getRemoteAccessMode() {
        return this.remoteAccessMode;
    }

    public Boolean getProxySupport() {
        return this.proxySupport;
    }

    public Boolean getMdnsConnection() {
        return this.mdnsConnection;
    }

    public Boolean getCanUpdateLanAddress() {
        return this.canUpdateLanAddress;
    }

    public String getResourcesVersion() {
        return this.resourcesVersion;
    }

    public Long getProxySettingId() {
        return this.proxySettingId;
    }

    public boolean isConfigDownloaded() {
        return this.isConfigDownloaded;
    }

    public NetworkConnectionStatus getStatus() {
        return this.status;
    }

    public String getServerPanelIds() {
        return this.serverPanelIds;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<Cell> getCells() {
        // The query runs outside the lock, and the result is stored only if the field is still
        // null. Two threads loading at once may both query, but the first stored list wins and
        // both callers get it.
        if (cells == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CellDao targetDao = daoSession.getCellDao();
            // Loads the cells whose foreign key equals this entity's id.
            List<Cell> cellsNew = targetDao._queryNetworkConnection_Cells(id);
            synchronized (this) {
                if (cells == null) {
                    cells = cellsNew;
                }
            }
        }
        return cells;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetCells() {
        // Only drops the cached reference; lists already returned to callers keep their old
        // contents, and the next getCells queries again.
        cells = null;
    }

    public Boolean getIsCurrentConnection() {
        return this.isCurrentConnection;
    }

    /**
     * Returns the same field as getPassword.
     */
    public String getCurrentPassword() {
        return password;
    }

    /**
     * True only for a non-null, non-empty string; this says nothing about validPassword.
     */
    public boolean hasPasswordSet() {
        return !TextUtils.isEmpty(password);
    }

    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Overwrites this object's fields with the stored row through the attached DAO.
        myDao.refresh(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setProxySettings(ProxySettings proxySettings) {
        // Updates the object, its id and the resolved key together under the lock, so a later
        // getProxySettings sees matching keys and does not reload. Passing null clears
        // proxySettingId as well.
        synchronized (this) {
            this.proxySettings = proxySettings;
            proxySettingId = proxySettings == null ? null : proxySettings.getId();
            proxySettings__resolvedKey = proxySettingId;
        }
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** To-one relationship, resolved on first access. */
    public ProxySettings getProxySettings() {
        // Example: with proxySettingId 5 and resolved key 5, the cached object is returned without
        // touching the session. After setProxySettingId(7), the keys differ and record 7 is
        // loaded. The detached check runs only when a reload is needed.
        Long __key = this.proxySettingId;
        if (proxySettings__resolvedKey == null || !proxySettings__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ProxySettingsDao targetDao = daoSession.getProxySettingsDao();
            ProxySettings proxySettingsNew = targetDao.load(__key);
            // The object and its key are stored together, so another thread never sees a new
            // object paired with the old key.
            synchronized (this) {
                proxySettings = proxySettingsNew;
                proxySettings__resolvedKey = __key;
            }
        }
        return proxySettings;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches the entity: myDao becomes null too, and later DAO calls throw.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getNetworkConnectionDao() : null;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public boolean getIsConfigDownloaded() {
        return this.isConfigDownloaded;
    }

    public void setIsConfigDownloaded(boolean isConfigDownloaded) {
        this.isConfigDownloaded = isConfigDownloaded;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<Panel> getPanels() {
        // Same lazy, double-checked loading as getCells: the query runs outside the lock, and the
        // first stored list wins.
        if (panels == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PanelDao targetDao = daoSession.getPanelDao();
            // Loads the panels whose foreign key equals this entity's id.
            List<Panel> panelsNew = targetDao._queryNetworkConnection_Panels(id);
            synchronized (this) {
                if (panels == null) {
                    panels = panelsNew;
                }
            }
        }
        return panels;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetPanels() {
        // Only drops the cached reference, so the next getPanels runs a fresh query.
        panels = null;
    }

    public String getLogin() {
        return this.login;
    }

    public void setValidPassword(boolean validPassword) {
        this.validPassword = validPassword;
    }

    public boolean isValidPassword() {
        return this.validPassword;
    }

    /**
     * Puts a list in the cache without saving it. getPanels then returns this list as long as it
     * is non-null, with no query.
     */
    public void setPanels(List<Panel> panels) {
        this.panels = panels;
    }

    public void setImportPanelsDialogShown(Boolean importPanelsDialogShown) {
        this.importPanelsDialogShown = importPanelsDialogShown;
    }

    public Boolean getImportPanelsDialogShown() {
        return this.importPanelsDialogShown;
    }

    public void setIsCurrentConnection(Boolean isCurrentConnection) {
        this.isCurrentConnection = isCurrentConnection;
    }

    /**
     * Same value as isValidPassword.
     */
    public boolean getValidPassword() {
        return this.validPassword;
    }

    /**
     * Replaces the cached cell list without saving it. getCells returns it as long as it is
     * non-null, until resetCells clears it.
     */
    public void setCells(List<Cell> cells) {
        this.cells = cells;
    }

}
