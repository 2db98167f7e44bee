/*
 * Maps PanelCell rows to the PANEL_CELL table, whose three INTEGER columns follow the ordinals in
 * Properties. createTable and dropTable are static so MigrationHelper can call them on the class.
 * bindValues writes an entity into an insert statement, and the readEntity methods build or refill
 * one from a cursor row. The DDL declares no foreign key on PANEL_ID or CELL_ID.
 */
package pl.com.fenvovex.fhome.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "PANEL_CELL".
*/
public class PanelCellDao extends AbstractDao<PanelCell, Long> {

    public static final String TABLENAME = "PANEL_CELL";

    /**
     * Properties of entity PanelCell.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinal is the column's place in the table and in a cursor row read from offset;
         * bind positions are one higher, so CELL_ID at ordinal 2 binds at 3.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PanelId = new Property(1, Long.class, "panelId", false, "PANEL_ID");
        public final static Property CellId = new Property(2, Long.class, "cellId", false, "CELL_ID");
    }


    /**
     * MigrationHelper builds the DAO through this one-argument constructor to reach bindValues.
     */
    public PanelCellDao(DaoConfig config) {
        super(config);
    }
    
    public PanelCellDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "PANEL_CELL"
        // (...), and a call on an existing table does nothing; MigrationHelper passes false right
        // after dropping, when the table must be absent.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PANEL_CELL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PANEL_ID\" INTEGER," + // 1: panelId
                "\"CELL_ID\" INTEGER);"); // 2: cellId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PANEL_CELL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PanelCell entity) {
        // Clearing first matters because a statement can be reused: a null field is skipped below,
        // so without this it would keep the previous entity's value instead of NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // With a null id nothing is bound here, and the AUTOINCREMENT key takes the next
            // rowid.
            stmt.bindLong(1, id);
        }
 
        Long panelId = entity.getPanelId();
        if (panelId != null) {
            stmt.bindLong(2, panelId);
        }
 
        Long cellId = entity.getCellId();
        if (cellId != null) {
            stmt.bindLong(3, cellId);
        }
    }

    /**
     * Same bindings as the DatabaseStatement overload, for the Android statement type; both must
     * keep the same positions.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, PanelCell entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long panelId = entity.getPanelId();
        if (panelId != null) {
            stmt.bindLong(2, panelId);
        }
 
        Long cellId = entity.getCellId();
        if (cellId != null) {
            stmt.bindLong(3, cellId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the row; with offset 3 the key is
        // read from column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public PanelCell readEntity(Cursor cursor, int offset) {
        PanelCell entity = new PanelCell( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // panelId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // cellId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, PanelCell entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPanelId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setCellId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(PanelCell entity, long rowId) {
        // Copies the rowid SQLite assigned into the entity, so after an insert getKey and hasKey
        // see the new key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(PanelCell entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(PanelCell entity) {
        // An entity without an id counts as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the update methods run on this entity type.
        return true;
    }
    
}
