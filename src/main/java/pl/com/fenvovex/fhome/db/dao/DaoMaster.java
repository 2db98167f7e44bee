/*
 * Entry point of the greenDAO schema at version 47. The constructor registers one config per DAO,
 * newSession hands those configs to a DaoSession, and the static helpers create or drop the seven
 * tables through each DAO's own SQL. OpenHelper builds all tables when a database file is created;
 * upgrades are left to its subclasses.
 */
package pl.com.fenvovex.fhome.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 47): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {

    /**
     * Databases from before the encrypted one (below 47) are migrated and copied over by
     * UnencryptedUpdateOpenHelper.
     */
    public static final int SCHEMA_VERSION = 47;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        CellDao.createTable(db, ifNotExists);
        NetworkConnectionDao.createTable(db, ifNotExists);
        ProxySettingsDao.createTable(db, ifNotExists);
        PanelDao.createTable(db, ifNotExists);
        PanelCellDao.createTable(db, ifNotExists);
        CellPositionDao.createTable(db, ifNotExists);
        CellStatusDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        CellDao.dropTable(db, ifExists);
        NetworkConnectionDao.dropTable(db, ifExists);
        ProxySettingsDao.dropTable(db, ifExists);
        PanelDao.dropTable(db, ifExists);
        PanelCellDao.dropTable(db, ifExists);
        CellPositionDao.dropTable(db, ifExists);
        CellStatusDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Each registration adds a DaoConfig for that DAO class to daoConfigMap; a DAO left out
        // here makes DaoSession's constructor fail when it clones that config.
        registerDaoClass(CellDao.class);
        registerDaoClass(NetworkConnectionDao.class);
        registerDaoClass(ProxySettingsDao.class);
        registerDaoClass(PanelDao.class);
        registerDaoClass(PanelCellDao.class);
        registerDaoClass(CellPositionDao.class);
        registerDaoClass(CellStatusDao.class);
    }

    public DaoSession newSession() {
        // Defaults to a session identity scope, so within one session loading the same key twice
        // returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    /**
     * Passing IdentityScopeType.None gives fresh objects on every load.
     */
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)} -
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passes false because onCreate runs only for a new database, where no table exists
            // yet.
            createAllTables(db, false);
        }
    }

}
