/*
 * Maps ProxySettings entities to rows of the PROXY_SETTINGS SQLite table for greenDAO's
 * AbstractDao, keyed by a Long id stored in the _id column. createTable and dropTable manage the
 * table. Both bindValues methods write the entity's eleven fields into statement parameters 1 to
 * 11 in column order, and both readEntity methods read them back from a cursor at the same
 * positions shifted by an offset. The ordinals in Properties, the CREATE TABLE column order, the
 * bind indices and the cursor offsets must all agree, so a column change has to touch all four.
 * updateKeyAfterInsert writes the generated row id back into the entity, and hasKey and getKey
 * report it.
 */
package pl.com.fenvovex.fhome.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class ProxySettingsDao extends AbstractDao<ProxySettings, Long> {

    public static final String TABLENAME = "PROXY_SETTINGS";

    /**
     * Each Property's first argument is its ordinal and equals the cursor offset used in
     * readEntity. The fourth argument is true only for Id, which marks it as the primary key. The
     * last argument is the column name used in SQL.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DeviceUUID = new Property(1, String.class, "deviceUUID", false, "DEVICE_UUID");
        public final static Property Url = new Property(2, String.class, "url", false, "URL");
        public final static Property PrimaryProxyIp = new Property(3, String.class, "primaryProxyIp", false, "PRIMARY_PROXY_IP");
        public final static Property PrimaryProxyPort = new Property(4, Integer.class, "primaryProxyPort", false, "PRIMARY_PROXY_PORT");
        public final static Property SecondaryProxyIp = new Property(5, String.class, "secondaryProxyIp", false, "SECONDARY_PROXY_IP");
        public final static Property SecondaryProxyPort = new Property(6, Integer.class, "secondaryProxyPort", false, "SECONDARY_PROXY_PORT");
        public final static Property ProxyLogin = new Property(7, String.class, "proxyLogin", false, "PROXY_LOGIN");
        public final static Property ProxyPassword = new Property(8, String.class, "proxyPassword", false, "PROXY_PASSWORD");
        public final static Property ProxyAlias = new Property(9, String.class, "proxyAlias", false, "PROXY_ALIAS");
        /**
         * Swapped is a Boolean kept in an INTEGER column as 0 or 1, or as NULL when unset.
         */
        public final static Property Swapped = new Property(10, Boolean.class, "swapped", false, "SWAPPED");
    };


    public ProxySettingsDao(DaoConfig config) {
        super(config);
    }
    
    public ProxySettingsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "PROXY_SETTINGS"
        // (...), so calling it on a database that already has the table does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows. No column is NOT NULL,
        // so every field may be stored as NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"PROXY_SETTINGS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DEVICE_UUID\" TEXT," + // 1: deviceUUID
                "\"URL\" TEXT," + // 2: url
                "\"PRIMARY_PROXY_IP\" TEXT," + // 3: primaryProxyIp
                "\"PRIMARY_PROXY_PORT\" INTEGER," + // 4: primaryProxyPort
                "\"SECONDARY_PROXY_IP\" TEXT," + // 5: secondaryProxyIp
                "\"SECONDARY_PROXY_PORT\" INTEGER," + // 6: secondaryProxyPort
                "\"PROXY_LOGIN\" TEXT," + // 7: proxyLogin
                "\"PROXY_PASSWORD\" TEXT," + // 8: proxyPassword
                "\"PROXY_ALIAS\" TEXT," + // 9: proxyAlias
                "\"SWAPPED\" INTEGER);"); // 10: swapped
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a table that is not there is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PROXY_SETTINGS\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, ProxySettings entity) {
        // Null fields are skipped rather than bound, so the bindings must be cleared first.
        // Otherwise a reused statement would keep the previous entity's value in that slot; a
        // cleared parameter binds as NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id stays NULL, which makes SQLite assign the next row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String deviceUUID = entity.getDeviceUUID();
        if (deviceUUID != null) {
            stmt.bindString(2, deviceUUID);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }
 
        String primaryProxyIp = entity.getPrimaryProxyIp();
        if (primaryProxyIp != null) {
            stmt.bindString(4, primaryProxyIp);
        }
 
        Integer primaryProxyPort = entity.getPrimaryProxyPort();
        // Integer ports are widened to long. A null port leaves the column NULL rather than 0.
        if (primaryProxyPort != null) {
            stmt.bindLong(5, primaryProxyPort);
        }
 
        String secondaryProxyIp = entity.getSecondaryProxyIp();
        if (secondaryProxyIp != null) {
            stmt.bindString(6, secondaryProxyIp);
        }
 
        Integer secondaryProxyPort = entity.getSecondaryProxyPort();
        if (secondaryProxyPort != null) {
            stmt.bindLong(7, secondaryProxyPort);
        }
 
        String proxyLogin = entity.getProxyLogin();
        if (proxyLogin != null) {
            stmt.bindString(8, proxyLogin);
        }
 
        String proxyPassword = entity.getProxyPassword();
        if (proxyPassword != null) {
            stmt.bindString(9, proxyPassword);
        }
 
        String proxyAlias = entity.getProxyAlias();
        if (proxyAlias != null) {
            stmt.bindString(10, proxyAlias);
        }
 
        Boolean swapped = entity.getSwapped();
        if (swapped != null) {
            // true is stored as 1 and false as 0. A null value leaves NULL.
            stmt.bindLong(11, swapped ? 1L: 0L);
        }
    }

    /**
     * Binds exactly as the DatabaseStatement overload does, for Android's own SQLiteStatement. The
     * two methods must stay identical in order and indices.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ProxySettings entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String deviceUUID = entity.getDeviceUUID();
        if (deviceUUID != null) {
            stmt.bindString(2, deviceUUID);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }
 
        String primaryProxyIp = entity.getPrimaryProxyIp();
        if (primaryProxyIp != null) {
            stmt.bindString(4, primaryProxyIp);
        }
 
        Integer primaryProxyPort = entity.getPrimaryProxyPort();
        if (primaryProxyPort != null) {
            stmt.bindLong(5, primaryProxyPort);
        }
 
        String secondaryProxyIp = entity.getSecondaryProxyIp();
        if (secondaryProxyIp != null) {
            stmt.bindString(6, secondaryProxyIp);
        }
 
        Integer secondaryProxyPort = entity.getSecondaryProxyPort();
        if (secondaryProxyPort != null) {
            stmt.bindLong(7, secondaryProxyPort);
        }
 
        String proxyLogin = entity.getProxyLogin();
        if (proxyLogin != null) {
            stmt.bindString(8, proxyLogin);
        }
 
        String proxyPassword = entity.getProxyPassword();
        if (proxyPassword != null) {
            stmt.bindString(9, proxyPassword);
        }
 
        String proxyAlias = entity.getProxyAlias();
        if (proxyAlias != null) {
            stmt.bindString(10, proxyAlias);
        }
 
        Boolean swapped = entity.getSwapped();
        if (swapped != null) {
            stmt.bindLong(11, swapped ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read from the first column of the entity's range, and a NULL there gives a
        // null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ProxySettings readEntity(Cursor cursor, int offset) {
        // All column indices are shifted by offset, so with offset 3 the id comes from column 3
        // and swapped from column 13. Any nonzero value in the swapped column reads as true, 0 as
        // false, and NULL as null.
        ProxySettings entity = new ProxySettings( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // deviceUUID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // url
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // primaryProxyIp
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // primaryProxyPort
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // secondaryProxyIp
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // secondaryProxyPort
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // proxyLogin
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // proxyPassword
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // proxyAlias
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0 // swapped
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ProxySettings entity, int offset) {
        // Fills an existing entity instead of constructing one, using the same column-to-field
        // mapping as the constructor call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeviceUUID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPrimaryProxyIp(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPrimaryProxyPort(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setSecondaryProxyIp(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSecondaryProxyPort(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setProxyLogin(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setProxyPassword(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setProxyAlias(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSwapped(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(ProxySettings entity, long rowId) {
        // rowId is the id SQLite gave the inserted row. Storing it in the entity lets later
        // updates and deletes find that row by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ProxySettings entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(ProxySettings entity) {
        // True once the id has been set, either by the caller or by updateKeyAfterInsert after an
        // insert.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Allows AbstractDao to update existing rows by their key.
        return true;
    }
    
}
