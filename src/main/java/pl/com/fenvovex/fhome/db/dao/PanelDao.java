/*
 * Maps Panel entities to the PANEL table and resolves the two to-many relations that return
 * panels: those of a network connection, matched on NETWORK_CONNECTION_ID, and those of a cell,
 * found through the PanelCell join table. Each Panel loaded or inserted gets the DAO session
 * through attachEntity, which is what lets Panel.getCells, refresh and update work later. The two
 * relation queries are built once under the DAO's lock, then used as per-thread copies with the id
 * set on each call. MigrationHelper uses the static createTable and dropTable, and binds a new
 * Panel through bindValues to get its defaults row.
 */
package pl.com.fenvovex.fhome.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "PANEL".
*/
public class PanelDao extends AbstractDao<Panel, Long> {

    public static final String TABLENAME = "PANEL";

    /**
     * Properties of entity Panel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals give both the table's column order and the cursor index relative to offset;
         * bindValues uses ordinal plus one, so NAME at 1 binds at 2 and SERVER_ID at 8 binds at 9.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Icon = new Property(2, String.class, "icon", false, "ICON");
        public final static Property GridX = new Property(3, Integer.class, "gridX", false, "GRID_X");
        public final static Property GridY = new Property(4, Integer.class, "gridY", false, "GRID_Y");
        public final static Property ColumnCountPortrait = new Property(5, Integer.class, "columnCountPortrait", false, "COLUMN_COUNT_PORTRAIT");
        public final static Property ColumnCountLandscape = new Property(6, Integer.class, "columnCountLandscape", false, "COLUMN_COUNT_LANDSCAPE");
        public final static Property NetworkConnectionId = new Property(7, Long.class, "networkConnectionId", false, "NETWORK_CONNECTION_ID");
        public final static Property ServerId = new Property(8, String.class, "serverId", false, "SERVER_ID");
    }

    /**
     * Null when the DAO is built with the one-argument constructor, as MigrationHelper does; an
     * entity attached then gets a null session and stays detached.
     */
    private DaoSession daoSession;

    /**
     * Built lazily on first use and kept for the DAO's life; access is guarded by synchronizing on
     * this DAO.
     */
    private Query<Panel> networkConnection_PanelsQuery;
    private Query<Panel> cell_PanelsQuery;

    public PanelDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps the session so attachEntity can hand it to each Panel.
     */
    public PanelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No column is NOT NULL, so a Panel with every field null can be inserted and its null
        // fields are stored as NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"PANEL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"ICON\" TEXT," + // 2: icon
                "\"GRID_X\" INTEGER," + // 3: gridX
                "\"GRID_Y\" INTEGER," + // 4: gridY
                "\"COLUMN_COUNT_PORTRAIT\" INTEGER," + // 5: columnCountPortrait
                "\"COLUMN_COUNT_LANDSCAPE\" INTEGER," + // 6: columnCountLandscape
                "\"NETWORK_CONNECTION_ID\" INTEGER," + // 7: networkConnectionId
                "\"SERVER_ID\" TEXT);"); // 8: serverId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PANEL\"";
        db.execSQL(sql);
    }

    /**
     * MigrationHelper finds this overload by reflection with getDeclaredMethod("bindValues",
     * DatabaseStatement, entity class), so its signature must stay as it is. A new Panel() has
     * every field null, so only clearBindings takes effect and the defaults row MigrationHelper
     * stores is all NULL.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Panel entity) {
        // Needed because a null field below binds nothing; without clearing, a reused statement
        // would keep the previous panel's value in that slot.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(3, icon);
        }
 
        Integer gridX = entity.getGridX();
        if (gridX != null) {
            // The Integer widens to long for binding; readEntity reads it back with getInt.
            stmt.bindLong(4, gridX);
        }
 
        Integer gridY = entity.getGridY();
        if (gridY != null) {
            stmt.bindLong(5, gridY);
        }
 
        Integer columnCountPortrait = entity.getColumnCountPortrait();
        if (columnCountPortrait != null) {
            stmt.bindLong(6, columnCountPortrait);
        }
 
        Integer columnCountLandscape = entity.getColumnCountLandscape();
        if (columnCountLandscape != null) {
            stmt.bindLong(7, columnCountLandscape);
        }
 
        Long networkConnectionId = entity.getNetworkConnectionId();
        if (networkConnectionId != null) {
            stmt.bindLong(8, networkConnectionId);
        }
 
        String serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindString(9, serverId);
        }
    }

    /**
     * Mirror of the DatabaseStatement overload for the Android statement type; the two must keep
     * the same positions.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Panel entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(3, icon);
        }
 
        Integer gridX = entity.getGridX();
        if (gridX != null) {
            stmt.bindLong(4, gridX);
        }
 
        Integer gridY = entity.getGridY();
        if (gridY != null) {
            stmt.bindLong(5, gridY);
        }
 
        Integer columnCountPortrait = entity.getColumnCountPortrait();
        if (columnCountPortrait != null) {
            stmt.bindLong(6, columnCountPortrait);
        }
 
        Integer columnCountLandscape = entity.getColumnCountLandscape();
        if (columnCountLandscape != null) {
            stmt.bindLong(7, columnCountLandscape);
        }
 
        Long networkConnectionId = entity.getNetworkConnectionId();
        if (networkConnectionId != null) {
            stmt.bindLong(8, networkConnectionId);
        }
 
        String serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindString(9, serverId);
        }
    }

    @Override
    protected final void attachEntity(Panel entity) {
        // Registers the entity with the base DAO, then gives it the session; without the session
        // Panel.getCells, refresh and update throw DaoException.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Builds a new Panel from nine consecutive columns starting at offset, turning SQL NULL into a
     * null field; with offset 0 the key is column 0 and SERVER_ID is column 8.
     */
    @Override
    public Panel readEntity(Cursor cursor, int offset) {
        Panel entity = new Panel( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // icon
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // gridX
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // gridY
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // columnCountPortrait
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // columnCountLandscape
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // networkConnectionId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // serverId
        );
        return entity;
    }
     
    /**
     * Refills an existing Panel in place with the same column mapping, so an instance already held
     * picks up the current row.
     */
    @Override
    public void readEntity(Cursor cursor, Panel entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIcon(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setGridX(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setGridY(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setColumnCountPortrait(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setColumnCountLandscape(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setNetworkConnectionId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setServerId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Panel entity, long rowId) {
        // Stores the rowid SQLite assigned, so a Panel inserted with a null id gets its new key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Panel entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Panel entity) {
        // A Panel without an id counts as not stored yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "panels" to-many relationship of NetworkConnection. */
    public List<Panel> _queryNetworkConnection_Panels(Long networkConnectionId) {
        // The lock keeps two threads from both building and storing the query at once.
        synchronized (this) {
            if (networkConnection_PanelsQuery == null) {
                QueryBuilder<Panel> queryBuilder = queryBuilder();
                // The built query is cached; setParameter below puts in the id of each call.
                queryBuilder.where(Properties.NetworkConnectionId.eq(null));
                networkConnection_PanelsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy, so setting the parameter does not
        // disturb a call running on another thread.
        Query<Panel> query = networkConnection_PanelsQuery.forCurrentThread();
        query.setParameter(0, networkConnectionId);
        // With a null networkConnectionId the condition compares against NULL, which SQL never
        // counts as equal, so the list is empty.
        return query.list();
    }

    /** Internal query to resolve the "panels" to-many relationship of Cell. */
    public List<Panel> _queryCell_Panels(Long cellId) {
        synchronized (this) {
            if (cell_PanelsQuery == null) {
                QueryBuilder<Panel> queryBuilder = queryBuilder();
                // Joins PanelCell.PanelId against this table's key and keeps the links of the cell.
                queryBuilder.join(PanelCell.class, PanelCellDao.Properties.PanelId)
                        .where(PanelCellDao.Properties.CellId.eq(cellId));
                // The cached query holds the first call's cellId in its condition; every call, the
                // first included, sets its own id as parameter 0 before listing.
                cell_PanelsQuery = queryBuilder.build();
            }
        }
        Query<Panel> query = cell_PanelsQuery.forCurrentThread();
        query.setParameter(0, cellId);
        // Returns the panels that PanelCell rows link to the cell; a cell with no links gives an
        // empty list.
        return query.list();
    }

}
