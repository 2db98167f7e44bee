/*
 * Maps CellStatus to CELL_STATUS for greenDAO in the same pattern as CellPositionDao. Properties
 * fix each field's index and column, createTable declares the columns in that order, bindValues
 * copies the eight fields to parameters 1 to 8, and readEntity copies cursor columns offset+0 to
 * offset+7 back. Status fields are stored as text with no converter, so a display value keeps
 * exactly the characters the JSON carried.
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
 * DAO for table "CELL_STATUS".
*/
public class CellStatusDao extends AbstractDao<CellStatus, Long> {

    public static final String TABLENAME = "CELL_STATUS";

    /**
     * Properties of entity CellStatus.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Column _id is the primary key; statement parameter 1 and cursor column offset+0 refer to
         * it.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Stored as INTEGER, unlike the TEXT status columns after it.
         */
        public final static Property ConnectionId = new Property(1, Long.class, "connectionId", false, "CONNECTION_ID");
        public final static Property VeObjectId = new Property(2, String.class, "veObjectId", false, "VE_OBJECT_ID");
        public final static Property IconIndex = new Property(3, String.class, "iconIndex", false, "ICON_INDEX");
        public final static Property DisplayType = new Property(4, String.class, "displayType", false, "DISPLAY_TYPE");
        public final static Property DisplayValue = new Property(5, String.class, "displayValue", false, "DISPLAY_VALUE");
        public final static Property DisplayValueString = new Property(6, String.class, "displayValueString", false, "DISPLAY_VALUE_STRING");
        /**
         * Holds the JSON field V; its Property name value differs from the SQL column VALUE only
         * in case.
         */
        public final static Property Value = new Property(7, String.class, "value", false, "VALUE");
    }


    public CellStatusDao(DaoConfig config) {
        super(config);
    }
    
    public CellStatusDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Empty prefix when ifNotExists is false, so the CREATE fails on an existing table instead
        // of skipping it.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CELL_STATUS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CONNECTION_ID\" INTEGER," + // 1: connectionId
                "\"VE_OBJECT_ID\" TEXT," + // 2: veObjectId
                "\"ICON_INDEX\" TEXT," + // 3: iconIndex
                "\"DISPLAY_TYPE\" TEXT," + // 4: displayType
                "\"DISPLAY_VALUE\" TEXT," + // 5: displayValue
                "\"DISPLAY_VALUE_STRING\" TEXT," + // 6: displayValueString
                "\"VALUE\" TEXT);"); // 7: value
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table throws from execSQL.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CELL_STATUS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CellStatus entity) {
        // Clears the previous row's parameters so a null field here stores NULL instead of a stale
        // value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Leaving id unbound stores NULL in _id on insert, so SQLite assigns a new row id,
            // which updateKeyAfterInsert copies back.
            stmt.bindLong(1, id);
        }
 
        Long connectionId = entity.getConnectionId();
        if (connectionId != null) {
            stmt.bindLong(2, connectionId);
        }
 
        String veObjectId = entity.getVeObjectId();
        if (veObjectId != null) {
            // Strings bind as they are; each skipped null leaves its parameter NULL after the
            // clear above.
            stmt.bindString(3, veObjectId);
        }
 
        String iconIndex = entity.getIconIndex();
        if (iconIndex != null) {
            stmt.bindString(4, iconIndex);
        }
 
        String displayType = entity.getDisplayType();
        if (displayType != null) {
            stmt.bindString(5, displayType);
        }
 
        String displayValue = entity.getDisplayValue();
        if (displayValue != null) {
            stmt.bindString(6, displayValue);
        }
 
        String displayValueString = entity.getDisplayValueString();
        if (displayValueString != null) {
            stmt.bindString(7, displayValueString);
        }
 
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(8, value);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CellStatus entity) {
        // Duplicate of the DatabaseStatement binding for the platform statement type; keep the two
        // in step when columns change.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long connectionId = entity.getConnectionId();
        if (connectionId != null) {
            stmt.bindLong(2, connectionId);
        }
 
        String veObjectId = entity.getVeObjectId();
        if (veObjectId != null) {
            stmt.bindString(3, veObjectId);
        }
 
        String iconIndex = entity.getIconIndex();
        if (iconIndex != null) {
            stmt.bindString(4, iconIndex);
        }
 
        String displayType = entity.getDisplayType();
        if (displayType != null) {
            stmt.bindString(5, displayType);
        }
 
        String displayValue = entity.getDisplayValue();
        if (displayValue != null) {
            stmt.bindString(6, displayValue);
        }
 
        String displayValueString = entity.getDisplayValueString();
        if (displayValueString != null) {
            stmt.bindString(7, displayValueString);
        }
 
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(8, value);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column, at offset because this entity's columns may follow others in
        // the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public CellStatus readEntity(Cursor cursor, int offset) {
        // isNull is checked per column so a NULL connection id comes back as null rather than 0;
        // the arguments follow the constructor's parameter order, which must match the column
        // order.
        CellStatus entity = new CellStatus( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // connectionId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // veObjectId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // iconIndex
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // displayType
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // displayValue
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // displayValueString
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // value
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, CellStatus entity, int offset) {
        // Overwrites every field of the given instance, including id, so a refreshed entity
        // mirrors the row completely.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setConnectionId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setVeObjectId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIconIndex(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDisplayType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDisplayValue(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDisplayValueString(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setValue(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(CellStatus entity, long rowId) {
        // Writes the database row id into the entity so hasKey is true after the insert.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(CellStatus entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CellStatus entity) {
        // Expects a non-null entity, unlike getKey; a null id means the status has not been
        // inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets greenDAO update existing rows of this table, not only insert and delete them.
        return true;
    }
    
}
