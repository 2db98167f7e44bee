/*
 * Maps Cell entities to and from the CELL table of an SQLite database through greenDAO's
 * AbstractDao. createTable and dropTable manage the 30-column schema. The two bindValues overloads
 * copy an entity's fields into an insert or update statement, and the readEntity methods build or
 * refill an entity from a cursor row. Column position is the shared contract: Properties ordinal
 * n, cursor offset+n and statement index n+1 all name the same column, so these places must change
 * together. CELL_PERMISSION passes through one CellPermissionConverter in both directions, and two
 * lazily built, cached queries list cells for a network connection or a panel.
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

import pl.com.fenvovex.fhome.db.converter.CellPermissionConverter;
import pl.com.fenvovex.fhome.db.customtype.CellPermission;

/**
 * DAO for table "CELL".
*/
public class CellDao extends AbstractDao<Cell, Long> {

    /**
     * Table name used by the schema and drop statements; it must match the quoted "CELL" literals
     * below.
     */
    public static final String TABLENAME = "CELL";

    /**
     * Properties of entity Cell.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column ordinal, equal to the cursor offset read in readEntity
         * and one less than the bind index in bindValues. For example, Text0 is ordinal 2, read at
         * offset+2 and bound at index 3. Only Id passes true, marking it the primary key, and its
         * column is "_id" rather than an upper-cased field name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Text0 = new Property(2, String.class, "text0", false, "TEXT0");
        public final static Property Text1 = new Property(3, String.class, "text1", false, "TEXT1");
        public final static Property Text2 = new Property(4, String.class, "text2", false, "TEXT2");
        public final static Property Text3 = new Property(5, String.class, "text3", false, "TEXT3");
        public final static Property Text4 = new Property(6, String.class, "text4", false, "TEXT4");
        public final static Property Text5 = new Property(7, String.class, "text5", false, "TEXT5");
        public final static Property Text6 = new Property(8, String.class, "text6", false, "TEXT6");
        public final static Property Text7 = new Property(9, String.class, "text7", false, "TEXT7");
        public final static Property OriginalName = new Property(10, String.class, "originalName", false, "ORIGINAL_NAME");
        public final static Property Icon = new Property(11, String.class, "icon", false, "ICON");
        /**
         * ObjectId and TypeNumber are Long and read with getLong, while the Integer properties
         * below are read with getInt; both kinds are stored as INTEGER columns.
         */
        public final static Property ObjectId = new Property(12, Long.class, "objectId", false, "OBJECT_ID");
        public final static Property TypeNumber = new Property(13, Long.class, "typeNumber", false, "TYPE_NUMBER");
        public final static Property Preset = new Property(14, Integer.class, "preset", false, "PRESET");
        public final static Property Style = new Property(15, Integer.class, "style", false, "STYLE");
        public final static Property Minimum = new Property(16, Integer.class, "minimum", false, "MINIMUM");
        public final static Property Maximum = new Property(17, Integer.class, "maximum", false, "MAXIMUM");
        public final static Property Step = new Property(18, Integer.class, "step", false, "STEP");
        public final static Property DisplayType = new Property(19, String.class, "displayType", false, "DISPLAY_TYPE");
        public final static Property Protocol = new Property(20, Integer.class, "protocol", false, "PROTOCOL");
        public final static Property Unit = new Property(21, String.class, "unit", false, "UNIT");
        public final static Property Value = new Property(22, String.class, "value", false, "VALUE");
        public final static Property CameraName = new Property(23, String.class, "cameraName", false, "CAMERA_NAME");
        public final static Property CameraUserName = new Property(24, String.class, "cameraUserName", false, "CAMERA_USER_NAME");
        public final static Property CameraUserPass = new Property(25, String.class, "cameraUserPass", false, "CAMERA_USER_PASS");
        public final static Property CameraIp = new Property(26, String.class, "cameraIp", false, "CAMERA_IP");
        /**
         * NetworkConnectionId is the column the to-many query for a network connection filters on,
         * and the schema makes it NOT NULL.
         */
        public final static Property NetworkConnectionId = new Property(27, Long.class, "networkConnectionId", false, "NETWORK_CONNECTION_ID");
        public final static Property ServerPanelId = new Property(28, String.class, "serverPanelId", false, "SERVER_PANEL_ID");
        /**
         * Declared as String because that is the stored form; the entity holds a CellPermission,
         * and cellPermissionConverter converts between the two.
         */
        public final static Property CellPermission = new Property(29, String.class, "cellPermission", false, "CELL_PERMISSION");
    }

    /**
     * Set only by the two-argument constructor, then handed to every entity in attachEntity; with
     * the one-argument constructor it stays null.
     */
    private DaoSession daoSession;

    /**
     * One converter instance shared by both bindValues overloads and both readEntity methods, so
     * the written and read forms of CELL_PERMISSION always match.
     */
    private final CellPermissionConverter cellPermissionConverter = new CellPermissionConverter();

    /**
     * Each cached query is built once on first use inside a synchronized block, then reused for
     * every later call with a new parameter value.
     */
    private Query<Cell> networkConnection_CellsQuery;
    private Query<Cell> panel_CellsQuery;

    public CellDao(DaoConfig config) {
        // Builds the DAO without a session, so attachEntity gives entities a null session.
        super(config);
    }
    
    public CellDao(DaoConfig config, DaoSession daoSession) {
        // Keeps the session so attachEntity can give it to each entity it attaches.
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it on
        // an existing table is a no-op instead of an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here fixes the cursor offsets used in readEntity and the bind indices in
        // bindValues. ORIGINAL_NAME and NETWORK_CONNECTION_ID are the only NOT NULL columns
        // besides the key, which matches the unchecked binds and reads for those two fields.
        // AUTOINCREMENT on _id lets SQLite assign the key when an insert leaves it unbound.
        db.execSQL("CREATE TABLE " + constraint + "\"CELL\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"TEXT0\" TEXT," + // 2: text0
                "\"TEXT1\" TEXT," + // 3: text1
                "\"TEXT2\" TEXT," + // 4: text2
                "\"TEXT3\" TEXT," + // 5: text3
                "\"TEXT4\" TEXT," + // 6: text4
                "\"TEXT5\" TEXT," + // 7: text5
                "\"TEXT6\" TEXT," + // 8: text6
                "\"TEXT7\" TEXT," + // 9: text7
                "\"ORIGINAL_NAME\" TEXT NOT NULL ," + // 10: originalName
                "\"ICON\" TEXT," + // 11: icon
                "\"OBJECT_ID\" INTEGER," + // 12: objectId
                "\"TYPE_NUMBER\" INTEGER," + // 13: typeNumber
                "\"PRESET\" INTEGER," + // 14: preset
                "\"STYLE\" INTEGER," + // 15: style
                "\"MINIMUM\" INTEGER," + // 16: minimum
                "\"MAXIMUM\" INTEGER," + // 17: maximum
                "\"STEP\" INTEGER," + // 18: step
                "\"DISPLAY_TYPE\" TEXT," + // 19: displayType
                "\"PROTOCOL\" INTEGER," + // 20: protocol
                "\"UNIT\" TEXT," + // 21: unit
                "\"VALUE\" TEXT," + // 22: value
                "\"CAMERA_NAME\" TEXT," + // 23: cameraName
                "\"CAMERA_USER_NAME\" TEXT," + // 24: cameraUserName
                "\"CAMERA_USER_PASS\" TEXT," + // 25: cameraUserPass
                "\"CAMERA_IP\" TEXT," + // 26: cameraIp
                "\"NETWORK_CONNECTION_ID\" INTEGER NOT NULL ," + // 27: networkConnectionId
                "\"SERVER_PANEL_ID\" TEXT," + // 28: serverPanelId
                "\"CELL_PERMISSION\" TEXT);"); // 29: cellPermission
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true a missing table is not an error; with false, dropping a missing table
        // makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CELL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Cell entity) {
        // Clearing first makes every field that is null, and so skipped below, go to the database
        // as SQL NULL rather than a value left from an earlier bind on the same reused statement.
        stmt.clearBindings();
 
        // Bind indices are 1-based, so each field goes to its Properties ordinal plus one; id,
        // ordinal 0, goes to index 1. A null id leaves index 1 unbound, and SQLite then assigns a
        // new key on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String text0 = entity.getText0();
        if (text0 != null) {
            stmt.bindString(3, text0);
        }
 
        String text1 = entity.getText1();
        if (text1 != null) {
            stmt.bindString(4, text1);
        }
 
        String text2 = entity.getText2();
        if (text2 != null) {
            stmt.bindString(5, text2);
        }
 
        String text3 = entity.getText3();
        if (text3 != null) {
            stmt.bindString(6, text3);
        }
 
        String text4 = entity.getText4();
        if (text4 != null) {
            stmt.bindString(7, text4);
        }
 
        String text5 = entity.getText5();
        if (text5 != null) {
            stmt.bindString(8, text5);
        }
 
        String text6 = entity.getText6();
        if (text6 != null) {
            stmt.bindString(9, text6);
        }
 
        String text7 = entity.getText7();
        if (text7 != null) {
            stmt.bindString(10, text7);
        }
        // Bound without a null check, matching the NOT NULL ORIGINAL_NAME column, so every stored
        // Cell must carry an original name.
        stmt.bindString(11, entity.getOriginalName());
 
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(12, icon);
        }
 
        Long objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindLong(13, objectId);
        }
 
        Long typeNumber = entity.getTypeNumber();
        if (typeNumber != null) {
            stmt.bindLong(14, typeNumber);
        }
 
        Integer preset = entity.getPreset();
        if (preset != null) {
            // Integer fields are widened to long for bindLong; SQLite keeps them in the same
            // INTEGER column type as the Long fields.
            stmt.bindLong(15, preset);
        }
 
        Integer style = entity.getStyle();
        if (style != null) {
            stmt.bindLong(16, style);
        }
 
        Integer minimum = entity.getMinimum();
        if (minimum != null) {
            stmt.bindLong(17, minimum);
        }
 
        Integer maximum = entity.getMaximum();
        if (maximum != null) {
            stmt.bindLong(18, maximum);
        }
 
        Integer step = entity.getStep();
        if (step != null) {
            stmt.bindLong(19, step);
        }
 
        String displayType = entity.getDisplayType();
        if (displayType != null) {
            stmt.bindString(20, displayType);
        }
 
        Integer protocol = entity.getProtocol();
        if (protocol != null) {
            stmt.bindLong(21, protocol);
        }
 
        String unit = entity.getUnit();
        if (unit != null) {
            stmt.bindString(22, unit);
        }
 
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(23, value);
        }
 
        String cameraName = entity.getCameraName();
        if (cameraName != null) {
            stmt.bindString(24, cameraName);
        }
 
        String cameraUserName = entity.getCameraUserName();
        if (cameraUserName != null) {
            stmt.bindString(25, cameraUserName);
        }
 
        String cameraUserPass = entity.getCameraUserPass();
        if (cameraUserPass != null) {
            stmt.bindString(26, cameraUserPass);
        }
 
        String cameraIp = entity.getCameraIp();
        if (cameraIp != null) {
            stmt.bindString(27, cameraIp);
        }
        // Bound without a null check because NETWORK_CONNECTION_ID is NOT NULL; this is the value
        // the network-connection query matches against.
        stmt.bindLong(28, entity.getNetworkConnectionId());
 
        String serverPanelId = entity.getServerPanelId();
        if (serverPanelId != null) {
            stmt.bindString(29, serverPanelId);
        }
 
        CellPermission cellPermission = entity.getCellPermission();
        if (cellPermission != null) {
            // The converter runs only for a non-null permission; a null permission leaves index 30
            // as NULL, which readEntity turns back into null without calling the converter.
            stmt.bindString(30, cellPermissionConverter.convertToDatabaseValue(cellPermission));
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Cell entity) {
        // Same bindings as the DatabaseStatement overload, for a raw Android SQLiteStatement; any
        // change to columns or indices must be made in both overloads.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String text0 = entity.getText0();
        if (text0 != null) {
            stmt.bindString(3, text0);
        }
 
        String text1 = entity.getText1();
        if (text1 != null) {
            stmt.bindString(4, text1);
        }
 
        String text2 = entity.getText2();
        if (text2 != null) {
            stmt.bindString(5, text2);
        }
 
        String text3 = entity.getText3();
        if (text3 != null) {
            stmt.bindString(6, text3);
        }
 
        String text4 = entity.getText4();
        if (text4 != null) {
            stmt.bindString(7, text4);
        }
 
        String text5 = entity.getText5();
        if (text5 != null) {
            stmt.bindString(8, text5);
        }
 
        String text6 = entity.getText6();
        if (text6 != null) {
            stmt.bindString(9, text6);
        }
 
        String text7 = entity.getText7();
        if (text7 != null) {
            stmt.bindString(10, text7);
        }
        // As in the other overload, ORIGINAL_NAME is bound unchecked to match its NOT NULL column,
        // and Android's SQLiteStatement.bindString rejects a null with IllegalArgumentException.
        stmt.bindString(11, entity.getOriginalName());
 
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(12, icon);
        }
 
        Long objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindLong(13, objectId);
        }
 
        Long typeNumber = entity.getTypeNumber();
        if (typeNumber != null) {
            stmt.bindLong(14, typeNumber);
        }
 
        Integer preset = entity.getPreset();
        if (preset != null) {
            stmt.bindLong(15, preset);
        }
 
        Integer style = entity.getStyle();
        if (style != null) {
            stmt.bindLong(16, style);
        }
 
        Integer minimum = entity.getMinimum();
        if (minimum != null) {
            stmt.bindLong(17, minimum);
        }
 
        Integer maximum = entity.getMaximum();
        if (maximum != null) {
            stmt.bindLong(18, maximum);
        }
 
        Integer step = entity.getStep();
        if (step != null) {
            stmt.bindLong(19, step);
        }
 
        String displayType = entity.getDisplayType();
        if (displayType != null) {
            stmt.bindString(20, displayType);
        }
 
        Integer protocol = entity.getProtocol();
        if (protocol != null) {
            stmt.bindLong(21, protocol);
        }
 
        String unit = entity.getUnit();
        if (unit != null) {
            stmt.bindString(22, unit);
        }
 
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(23, value);
        }
 
        String cameraName = entity.getCameraName();
        if (cameraName != null) {
            stmt.bindString(24, cameraName);
        }
 
        String cameraUserName = entity.getCameraUserName();
        if (cameraUserName != null) {
            stmt.bindString(25, cameraUserName);
        }
 
        String cameraUserPass = entity.getCameraUserPass();
        if (cameraUserPass != null) {
            stmt.bindString(26, cameraUserPass);
        }
 
        String cameraIp = entity.getCameraIp();
        if (cameraIp != null) {
            stmt.bindString(27, cameraIp);
        }
        // NETWORK_CONNECTION_ID is bound without a null check here too, because the column is NOT
        // NULL.
        stmt.bindLong(28, entity.getNetworkConnectionId());
 
        String serverPanelId = entity.getServerPanelId();
        if (serverPanelId != null) {
            stmt.bindString(29, serverPanelId);
        }
 
        CellPermission cellPermission = entity.getCellPermission();
        if (cellPermission != null) {
            // Stored form of the permission comes from the shared converter, the same one
            // readEntity uses to read it back.
            stmt.bindString(30, cellPermissionConverter.convertToDatabaseValue(cellPermission));
        }
    }

    @Override
    protected final void attachEntity(Cell entity) {
        // Lets the base class do its own attaching first, then stores this DAO's session in the
        // entity.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset+0, so a row whose _id is NULL gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Cell readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal, which lets this reader start at any
        // position in a cursor row. With offset 0, id is column 0 and cellPermission column 29;
        // with offset 5, id is column 5 and cellPermission column 34. Every nullable column is
        // checked with isNull first so SQL NULL becomes a Java null instead of a 0 or an empty
        // value. The constructor arguments follow the ordinal order, so they must stay in step
        // with Properties.
        Cell entity = new Cell(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // text0
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // text1
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // text2
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // text3
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // text4
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // text5
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // text6
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // text7
            cursor.getString(offset + 10), // originalName
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // icon
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // objectId
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // typeNumber
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // preset
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // style
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // minimum
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // maximum
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // step
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // displayType
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // protocol
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // unit
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // value
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // cameraName
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // cameraUserName
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // cameraUserPass
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // cameraIp
            cursor.getLong(offset + 27), // networkConnectionId
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // serverPanelId
            cursor.isNull(offset + 29) ? null : cellPermissionConverter.convertToEntityProperty(cursor.getString(offset + 29)) // cellPermission
        );
        // Returns a fresh entity; attaching it to the session is left to the caller.
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Cell entity, int offset) {
        // Refills an existing entity in place using the same offsets and null rules as the
        // constructor-based readEntity, so both readers must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setText0(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setText1(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setText2(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setText3(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setText4(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setText5(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setText6(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setText7(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // No isNull check here, in line with the NOT NULL ORIGINAL_NAME column.
        entity.setOriginalName(cursor.getString(offset + 10));
        entity.setIcon(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setObjectId(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setTypeNumber(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setPreset(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setStyle(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setMinimum(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setMaximum(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setStep(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setDisplayType(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setProtocol(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setUnit(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setValue(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setCameraName(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setCameraUserName(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setCameraUserPass(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setCameraIp(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        // Read with a plain getLong because the column is NOT NULL; a stored value always exists
        // for this field.
        entity.setNetworkConnectionId(cursor.getLong(offset + 27));
        entity.setServerPanelId(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        // The converter is skipped for NULL, so it only ever sees stored non-null strings.
        entity.setCellPermission(cursor.isNull(offset + 29) ? null : cellPermissionConverter.convertToEntityProperty(cursor.getString(offset + 29)));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Cell entity, long rowId) {
        // For a table with an INTEGER PRIMARY KEY column, SQLite's row id is that column's value,
        // so the entity gets the _id SQLite just assigned. For example, if the insert produced row
        // id 42, the entity's id becomes 42 and 42 is returned as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Cell entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Cell entity) {
        // Unlike getKey, this reads the id without a null check, so the entity passed in must not
        // be null. A Cell that has never been inserted and has no id reports false.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows the base class to run updates on existing CELL rows, using the
        // bindValues overloads above.
        return true;
    }
    
    /** Internal query to resolve the "cells" to-many relationship of NetworkConnection. */
    public List<Cell> _queryNetworkConnection_Cells(Long networkConnectionId) {
        // Synchronizing on the DAO means only one thread builds and stores the query; later calls
        // find it already built and skip the block.
        synchronized (this) {
            if (networkConnection_CellsQuery == null) {
                QueryBuilder<Cell> queryBuilder = queryBuilder();
                // The value given to eq at build time does not stay in use, because setParameter
                // at index 0 sets the filter on every call.
                queryBuilder.where(Properties.NetworkConnectionId.eq(null));
                // T is the alias the query builder gives the CELL table, so results come back
                // ordered by NAME ascending.
                queryBuilder.orderRaw("T.'NAME' ASC");
                networkConnection_CellsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query instance for the calling thread, so setting its
        // parameter here does not change the parameter seen by a call running on another thread.
        Query<Cell> query = networkConnection_CellsQuery.forCurrentThread();
        // Parameter 0 is the NETWORK_CONNECTION_ID condition, so each call lists only cells whose
        // NETWORK_CONNECTION_ID equals networkConnectionId.
        query.setParameter(0, networkConnectionId);
        return query.list();
    }

    /** Internal query to resolve the "cells" to-many relationship of Panel. */
    public List<Cell> _queryPanel_Cells(Long panelId) {
        // Built once under the DAO's lock, like the network-connection query, and shared
        // afterwards.
        synchronized (this) {
            if (panel_CellsQuery == null) {
                QueryBuilder<Cell> queryBuilder = queryBuilder();
                // Joins the PanelCell link rows to cells on their CellId and keeps links with a
                // matching PanelId; no order is set, so results come back in whatever order the
                // database returns.
                queryBuilder.join(PanelCell.class, PanelCellDao.Properties.CellId)
                        .where(PanelCellDao.Properties.PanelId.eq(panelId));
                panel_CellsQuery = queryBuilder.build();
            }
        }
        // Takes the calling thread's query instance so the parameter set next applies only to this
        // call.
        Query<Cell> query = panel_CellsQuery.forCurrentThread();
        // Index 0 is the PanelId condition of the join, since the main query has no where clause;
        // setting it on every call makes each call filter by its own panelId.
        query.setParameter(0, panelId);
        return query.list();
    }

}
