package pl.com.fenvovex.fhome.db;

import android.content.Context;
import android.util.Log;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;

import org.greenrobot.greendao.database.Database;

import pl.com.fenvovex.fhome.db.dao.DaoMaster;
import pl.com.fenvovex.fhome.db.dao.DaoSession;
import pl.com.fenvovex.fhome.db.dao.EncryptedUpdateOpenHelper;
import pl.com.fenvovex.fhome.db.dao.UnencryptedUpdateOpenHelper;
import pl.com.fenvovex.fhome.db.util.properties.AssetsPropertiesFile;
import pl.com.fenvovex.fhome.db.util.properties.AssetsPropertyReader;
import pl.fenvovex.fhome.configuration.NativeConfiguration;

public class DbConfigurator {
    private final static String TAG = DbConfigurator.class.getSimpleName();

    private Context context;
    private Database db;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private EncryptedUpdateOpenHelper helper;

    private static DbConfigurator INSTANCE;

    public static DbConfigurator instance() {
        return INSTANCE;
    }

    private DbConfigurator(Context context) {
        // The constructor registers itself as the static instance, so each Factory.create call
        // replaces what instance() returns.
        INSTANCE = this;
        this.context = context;
    }

    public Database openDatabase() {

        String dbName = AssetsPropertyReader.instance(context).getProperty(AssetsPropertiesFile.DB, "db.name");
        String encryptedDbName = AssetsPropertyReader.instance(context).getProperty(AssetsPropertiesFile.DB, "db.name.encrypted");

        File dbFile = context.getDatabasePath(encryptedDbName);
        String dbPassword = NativeConfiguration.getDbKey();

        // The SQLCipher native libraries must be loaded before any of the database calls below.
        SQLiteDatabase.loadLibs(context);

        Log.d(TAG, String.format("openDatabase() name=%s", encryptedDbName));

        // Second and later calls stop here, so the DaoMaster and DaoSession below are built only
        // once.
        if (db != null) {
            Log.d(TAG, "openDatabase() db already opened");
            return db;
        }

        // This is opened with an empty key and closed at once, so only what the helper does while
        // opening matters here; it is given the encrypted file's absolute path and the key.
        UnencryptedUpdateOpenHelper unencryptedUpdateOpenHelper = new UnencryptedUpdateOpenHelper(context, dbName, null, dbFile.getAbsolutePath(), dbPassword);
        unencryptedUpdateOpenHelper.getEncryptedWritableDb("").close();

        try {
            helper = new EncryptedUpdateOpenHelper(context, encryptedDbName, null);
            db = helper.getEncryptedWritableDb(dbPassword);
        } catch (SQLiteException exception) {
            Log.e(TAG, "error create db", exception);

            SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
                @Override
                public void preKey(SQLiteDatabase database) {

                }

                @Override
                public void postKey(SQLiteDatabase database) {
                    // migrate the database to the current SQLCipher format
                    boolean uberResut = Integer.valueOf(QueryHelper.singleValueFromQuery(database, "PRAGMA cipher_migrate")).intValue() == 0;
                    Log.d(TAG, "result postKey " + uberResut);
                }
            };
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(dbFile.getAbsolutePath(), dbPassword, null, hook);
            // This handle is opened only so that the hook runs, and it is closed before the helper
            // reopens the same file.
            if (old != null) {
                old.close();
            }
            helper = new EncryptedUpdateOpenHelper(context, encryptedDbName, null);
            db = helper.getEncryptedWritableDb(dbPassword);
        }

        // Reached from either path, and both set db before this point.
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();

        return db;
    }

    /**
     * Returns null before the first successful openDatabase.
     */
    public synchronized DaoSession getDaoSession() {
        return daoSession;
    }


    public static class Factory {
        public static DbConfigurator create(Context context) {
            return new DbConfigurator(context);
        }
    }
}
