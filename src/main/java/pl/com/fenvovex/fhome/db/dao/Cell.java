/*
 * Holds one cell's text, range, display and camera fields in greenDAO's entity style. The
 * transient daoSession and myDao attach it to a session, which is needed to load its panels lazily
 * and to refresh, update or delete it. __setDaoSession sets both references; until then, getPanels
 * (when nothing is cached) and the three active operations throw DaoException. getName falls back
 * to originalName when name is empty. Equality and hash use only id and objectId, and toString
 * masks the camera password.
 */
package pl.com.fenvovex.fhome.db.dao;

import android.text.TextUtils;

import java.util.List;

import org.greenrobot.greendao.DaoException;

import pl.com.fenvovex.fhome.db.customtype.CellPermission;

public class Cell {

    /**
     * This is an instance field, not a static one, and it is printed as part of toString.
     */
    private final String TAG = Cell.class.getSimpleName();

    /**
     * This is one half of the equality key, together with objectId.
     */
    private Long id;

    private String name;

    private String text0;

    private String text1;

    private String text2;

    private String text3;

    private String text4;

    private String text5;

    private String text6;

    private String text7;

    private String originalName;

    private String icon;

    /**
     * This is the other half of the equality key, together with id.
     */
    private Long objectId;

    private Long typeNumber;

    private Integer preset;

    private Integer style;

    private Integer minimum;

    private Integer maximum;

    private Integer step;

    private String displayType;

    private Integer protocol;

    private String unit;

    private String value;

    private String cameraName;

    private String cameraUserName;

    private String cameraUserPass;

    private String cameraIp;

    public Cell() {
    }

    /**
     * Sets every field except displayName, panels, daoSession and myDao, which stay null until set
     * separately.
     */
    public Cell(Long id, String name, String text0, String text1, String text2, String text3, String text4,
            String text5, String text6, String text7, String originalName, String icon, Long objectId,
            Long typeNumber, Integer preset, Integer style, Integer minimum, Integer maximum, Integer step,
            String displayType, Integer protocol, String unit, String value, String cameraName,
            String cameraUserName, String cameraUserPass, String cameraIp, Long networkConnectionId,
            String serverPanelId, CellPermission cellPermission) {
        this.id = id;
        this.name = name;
        this.text0 = text0;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.text4 = text4;
        this.text5 = text5;
        this.text6 = text6;
        this.text7 = text7;
        this.originalName = originalName;
        this.icon = icon;
        this.objectId = objectId;
        this.typeNumber = typeNumber;
        this.preset = preset;
        this.style = style;
        this.minimum = minimum;
        this.maximum = maximum;
        this.step = step;
        this.displayType = displayType;
        this.protocol = protocol;
        this.unit = unit;
        this.value = value;
        this.cameraName = cameraName;
        this.cameraUserName = cameraUserName;
        this.cameraUserPass = cameraUserPass;
        this.cameraIp = cameraIp;
        this.networkConnectionId = networkConnectionId;
        this.serverPanelId = serverPanelId;
        this.cellPermission = cellPermission;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Falls back when name is null or empty: name "" with originalName "Lamp" gives "Lamp". The
     * stored name is left unchanged, so setName(null) makes originalName show again.
     */
    public String getName() {
        return TextUtils.isEmpty(this.name) ? originalName : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return this.icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Long getObjectId() {
        return this.objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public Long getTypeNumber() {
        return this.typeNumber;
    }

    public void setTypeNumber(Long typeNumber) {
        this.typeNumber = typeNumber;
    }

    public Integer getPreset() {
        return this.preset;
    }

    public void setPreset(Integer preset) {
        this.preset = preset;
    }

    public Integer getStyle() {
        return this.style;
    }

    public void setStyle(Integer style) {
        this.style = style;
    }

    public Integer getMinimum() {
        return this.minimum;
    }

    public void setMinimum(Integer minimum) {
        this.minimum = minimum;
    }

    public Integer getMaximum() {
        return this.maximum;
    }

    public void setMaximum(Integer maximum) {
        this.maximum = maximum;
    }

    public Integer getStep() {
        return this.step;
    }

    public void setStep(Integer step) {
        this.step = step;
    }

    public String getDisplayType() {
        return this.displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public CellDao getMyDao() {
        return myDao;
    }

    /**
     * Sets only the DAO reference; __setDaoSession instead sets the session and the DAO together,
     * from one session.
     */
    public void setMyDao(CellDao myDao) {
        this.myDao = myDao;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    /**
     * Sets only the session, so myDao keeps its earlier value and refresh, update and delete keep
     * using it.
     */
    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }


    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient CellDao myDao;

    public Integer getProtocol() {
        return protocol;
    }

    public void setProtocol(Integer protocol) {
        this.protocol = protocol;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession newSession) {
        this.daoSession = newSession;
        // Passing null detaches the entity: both references become null, and afterwards refresh,
        // update, delete and an uncached getPanels throw DaoException.
        myDao = newSession != null ? newSession.getCellDao() : null;
    }

    private Long networkConnectionId;

    private String serverPanelId;

    private CellPermission cellPermission;

    /**
     * Holds the cached result of the lazy query; null means it has not been loaded yet or was
     * reset.
     */
    private List<Panel> panels;

    public List<Panel> getPanels() {
        // Without a session, a cached list is still returned, and only the first load needs the
        // session.
        if (panels == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query is keyed by this cell's id and runs outside the lock. Two threads may both
            // query, but only the first result is stored and both then return that list.
            List<Panel> panelsNew = daoSession.getPanelDao()._queryCell_Panels(id);
            synchronized (this) {
                if (panels == null) {
                    panels = panelsNew;
                }
            }
        }
        return panels;
    }

    /**
     * Replaces the cached list in memory only, without writing to the database.
     */
    public void setPanels(List<Panel> panels) {
        this.panels = panels;
    }

    public Long getNetworkConnectionId() {
        return networkConnectionId;
    }

    public void setNetworkConnectionId(Long networkConnectionId) {
        this.networkConnectionId = networkConnectionId;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        // Each of the three active operations requires myDao, which is set by __setDaoSession.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Clears the cache so the next getPanels call queries again. It locks on this, like the store
     * step in getPanels.
     */
    public synchronized void resetPanels() {
        panels = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Cell cell = (Cell) o;

        // Two nulls count as equal here. For example, two cells with id 3 and objectId 10 but
        // different names are equal.
        if (id != null ? !id.equals(cell.id) : cell.id != null)
            return false;

        return objectId != null ? objectId.equals(cell.objectId) : cell.objectId == null;
    }

    @Override
    public int hashCode() {
        // Consistent with equals. For id 3 and objectId 10, Long hashes are 3 and 10, so the
        // result is 31*3+10 = 103.
        int result = id != null ? id.hashCode() : 0;
        return 31 * result + (objectId != null ? objectId.hashCode() : 0);
    }

    public String getServerPanelId() {
        return serverPanelId;
    }

    public void setServerPanelId(String serverPanelId) {
        this.serverPanelId = serverPanelId;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    /**
     * Not set by the full constructor and separate from getName; it holds only what setDisplayName
     * gives it.
     */
    private String displayName;

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public CellPermission getCellPermission() {
        return cellPermission;
    }

    public void setCellPermission(CellPermission cellPermission) {
        this.cellPermission = cellPermission;
    }

    public String getText7() {
        return text7;
    }

    public void setText7(String text7) {
        this.text7 = text7;
    }

    public String getText6() {
        return text6;
    }

    public void setText6(String text6) {
        this.text6 = text6;
    }

    public String getText5() {
        return text5;
    }

    public void setText5(String text5) {
        this.text5 = text5;
    }

    public String getText4() {
        return text4;
    }

    public void setText4(String text4) {
        this.text4 = text4;
    }

    public String getText3() {
        return text3;
    }

    public void setText3(String text3) {
        this.text3 = text3;
    }

    public String getText2() {
        return text2;
    }

    public void setText2(String text2) {
        this.text2 = text2;
    }

    public String getText1() {
        return text1;
    }

    public void setText1(String text1) {
        this.text1 = text1;
    }

    public String getText0() {
        return text0;
    }

    public void setText0(String text0) {
        this.text0 = text0;
    }

    @Override
    public String toString() {
        // Prints '***' for a non-null camera password and null otherwise. It reads the panels
        // field directly, so it never triggers the lazy query and shows null until the panels are
        // loaded.
        return "Cell{" +
                "TAG='" + TAG + '\'' +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", text0='" + text0 + '\'' +
                ", text1='" + text1 + '\'' +
                ", text2='" + text2 + '\'' +
                ", text3='" + text3 + '\'' +
                ", text4='" + text4 + '\'' +
                ", text5='" + text5 + '\'' +
                ", text6='" + text6 + '\'' +
                ", text7='" + text7 + '\'' +
                ", originalName='" + originalName + '\'' +
                ", icon='" + icon + '\'' +
                ", objectId=" + objectId +
                ", typeNumber=" + typeNumber +
                ", preset=" + preset +
                ", style=" + style +
                ", minimum=" + minimum +
                ", maximum=" + maximum +
                ", step=" + step +
                ", displayType='" + displayType + '\'' +
                ", protocol=" + protocol +
                ", unit='" + unit + '\'' +
                ", value='" + value + '\'' +
                ", cameraName='" + cameraName + '\'' +
                ", cameraUserName='" + cameraUserName + '\'' +
                ", cameraUserPass=" + (cameraUserPass != null ? "'***'" : null) +
                ", cameraIp='" + cameraIp + '\'' +
                ", displayName='" + displayName + '\'' +
                ", panels=" + panels +
                ", networkConnectionId=" + networkConnectionId +
                ", serverPanelId='" + serverPanelId + '\'' +
                ", cellPermission=" + cellPermission +
                ", myDao=" + myDao +
                ", daoSession=" + daoSession +
                '}';
    }

    public String getCameraName() {
        return cameraName;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }

    public String getCameraUserName() {
        return cameraUserName;
    }

    public void setCameraUserName(String cameraUserName) {
        this.cameraUserName = cameraUserName;
    }

    /**
     * Returns the stored password unmasked; only toString hides it.
     */
    public String getCameraUserPass() {
        return cameraUserPass;
    }

    public void setCameraUserPass(String cameraUserPass) {
        this.cameraUserPass = cameraUserPass;
    }

    public String getCameraIp() {
        return cameraIp;
    }

    public void setCameraIp(String cameraIp) {
        this.cameraIp = cameraIp;
    }
}
