/*
 * Upgrades the unencrypted database from versions below 47. It runs the migration helper over
 * seven DAOs, copies the whole database into a SQLCipher database at encryptedDbPath under
 * dbPassword, and then drops every table locally.
 */
package pl.com.fenvovex.fhome.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.database.Database;

public class UnencryptedUpdateOpenHelper extends DaoMaster.OpenHelper {

    /**
     * Versions 47 and above already use the encrypted database, so old version 46 is upgraded and
     * 47 returns at once.
     */
    private static final int ENCRYPTED_DATABASE_FROM_VERSION = 47;

    private final String encryptedDbPath;
    private final String dbPassword;

    public UnencryptedUpdateOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, String encryptedDbPath, String dbPassword) {
        super(context, name, cursorFactory);
        this.encryptedDbPath = encryptedDbPath;
        this.dbPassword = dbPassword;
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        if (oldVersion >= ENCRYPTED_DATABASE_FROM_VERSION) {
            return;
        }

        Log.i("greenDAO", "Unencrypted Db - Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
        MigrationHelper.getInstance().migrate(db,
                CellStatusDao.class,
                ProxySettingsDao.class,
                NetworkConnectionDao.class,
                PanelCellDao.class,
                PanelDao.class,
                CellPositionDao.class,
                CellDao.class
        );
        // SQLite cannot ATTACH inside a transaction. The transaction the open helper runs
        // onUpgrade in is therefore committed here, and a new one is begun at the end so the
        // helper still has one to close.
        db.setTransactionSuccessful();
        db.endTransaction();

        Log.i("greenDAO", "Unencrypted Db - copy database to encrypted DB");
        // The cast requires a SQLCipher-backed database. String.valueOf turns a null path or
        // password into the text null.
        net.sqlcipher.database.SQLiteDatabase sqlCipherDb = (net.sqlcipher.database.SQLiteDatabase) db.getRawDatabase();
        // Single quotes are doubled so the values stay inside the SQL string literals
        sqlCipherDb.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'",
                String.valueOf(this.encryptedDbPath).replace("'", "''"),
                String.valueOf(this.dbPassword).replace("'", "''")));
        // sqlcipher_export copies the schema and data of the main database into the attached
        // encrypted one.
        sqlCipherDb.rawExecSQL("SELECT sqlcipher_export('encrypted')");
        sqlCipherDb.rawExecSQL("DETACH DATABASE encrypted");

        db.beginTransaction();
        // Runs only after the export, so the data already exists in the encrypted copy before its
        // tables are removed here.
        DaoMaster.dropAllTables(db, true);
    }
}
