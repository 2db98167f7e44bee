/*
 * Maps CellPosition to the CELL_POSITION table for greenDAO. Properties give each field its column
 * index and name, createTable declares the columns in that order, both bindValues methods copy an
 * entity into statement parameters 1 to 6, and the readEntity methods copy cursor columns offset+0
 * to offset+5 back. One OrientationConverter turns the orientation into text and back. The index
 * order must match across Properties, createTable, binding and reading, so adding a column means
 * changing all four.
 */
package pl.com.fenvovex.fhome.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import pl.com.fenvovex.fhome.db.converter.OrientationConverter;
import pl.com.fenvovex.fhome.db.customtype.Orientation;

/**
 * DAO for table "CELL_POSITION".
*/
public class CellPositionDao extends AbstractDao<CellPosition, Long> {

    public static final String TABLENAME = "CELL_POSITION";

    /**
     * Properties of entity CellPosition.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Index 0 and the true flag mark the primary key, mapped to the SQLite column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CellId = new Property(1, Long.class, "cellId", false, "CELL_ID");
        public final static Property PanelId = new Property(2, Long.class, "panelId", false, "PANEL_ID");
        public final static Property X = new Property(3, Integer.class, "x", false, "X");
        public final static Property Y = new Property(4, Integer.class, "y", false, "Y");
        /**
         * Stored as the constant's name, so queries compare with Orientation.name().
         */
        public final static Property Orientation = new Property(5, String.class, "orientation", false, "ORIENTATION");
    }

    /**
     * One converter for the DAO's lifetime, used in both directions for the ORIENTATION column.
     */
    private final OrientationConverter orientationConverter = new OrientationConverter();

    public CellPositionDao(DaoConfig config) {
        super(config);
    }
    
    public CellPositionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false the statement fails on an existing table instead of skipping it;
        // DaoMaster.OpenHelper.onCreate passes false, since the database is new then.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CELL_POSITION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CELL_ID\" INTEGER," + // 1: cellId
                "\"PANEL_ID\" INTEGER," + // 2: panelId
                "\"X\" INTEGER," + // 3: x
                "\"Y\" INTEGER," + // 4: y
                "\"ORIENTATION\" TEXT);"); // 5: orientation
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CELL_POSITION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CellPosition entity) {
        // Statements may be reused, and a null field below skips its bind; clearing first makes
        // that slot NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // An unset id is left unbound, so the insert stores NULL in _id and SQLite assigns the
            // next row id.
            stmt.bindLong(1, id);
        }
 
        Long cellId = entity.getCellId();
        if (cellId != null) {
            stmt.bindLong(2, cellId);
        }
 
        Long panelId = entity.getPanelId();
        if (panelId != null) {
            stmt.bindLong(3, panelId);
        }
 
        Integer x = entity.getX();
        if (x != null) {
            stmt.bindLong(4, x);
        }
 
        Integer y = entity.getY();
        if (y != null) {
            stmt.bindLong(5, y);
        }
 
        Orientation orientation = entity.getOrientation();
        if (orientation != null) {
            // The enum goes in as text through the converter, matching the TEXT column and the
            // String type of Properties.Orientation.
            stmt.bindString(6, orientationConverter.convertToDatabaseValue(orientation));
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CellPosition entity) {
        // Same bindings as above for the platform SQLiteStatement; the two must stay identical in
        // index and conversion.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long cellId = entity.getCellId();
        if (cellId != null) {
            stmt.bindLong(2, cellId);
        }
 
        Long panelId = entity.getPanelId();
        if (panelId != null) {
            stmt.bindLong(3, panelId);
        }
 
        Integer x = entity.getX();
        if (x != null) {
            stmt.bindLong(4, x);
        }
 
        Integer y = entity.getY();
        if (y != null) {
            stmt.bindLong(5, y);
        }
 
        Orientation orientation = entity.getOrientation();
        if (orientation != null) {
            stmt.bindString(6, orientationConverter.convertToDatabaseValue(orientation));
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 relative to offset, which is where this entity's columns start in
        // the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public CellPosition readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, because getLong and getInt on a NULL column
        // give 0 rather than null; this keeps an unset x apart from column 0.
        CellPosition entity = new CellPosition( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // cellId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // panelId
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // x
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // y
            cursor.isNull(offset + 5) ? null : orientationConverter.convertToEntityProperty(cursor.getString(offset + 5)) // orientation
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, CellPosition entity, int offset) {
        // Fills an existing instance in place, the form greenDAO uses to refresh an entity it
        // already holds.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCellId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setPanelId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setX(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setY(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setOrientation(cursor.isNull(offset + 5) ? null : orientationConverter.convertToEntityProperty(cursor.getString(offset + 5)));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(CellPosition entity, long rowId) {
        // The new row id is written back into the entity, so a later update or delete finds the
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(CellPosition entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CellPosition entity) {
        // An entity with no id counts as not yet inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
