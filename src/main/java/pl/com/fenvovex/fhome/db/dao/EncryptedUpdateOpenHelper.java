package pl.com.fenvovex.fhome.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.database.Database;

/**
 * Open helper of the encrypted database, opened with getEncryptedWritableDb(key).
 */
public class EncryptedUpdateOpenHelper extends UpdateOpenHelper {

    public EncryptedUpdateOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory) {
        super(context, name, cursorFactory);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // A version below the threshold means this file was just filled by sqlcipher_export from
        // the unencrypted database, which carries its version along. Its tables were migrated
        // there before the copy, so they already have the current schema.
        if (oldVersion < ENCRYPTED_DATABASE_FROM_VERSION) {
            Log.i("greenDAO", "Encrypted Db - schema version " + oldVersion + " copied from the unencrypted db, nothing to migrate");
            return;
        }

        Log.i("greenDAO", "Encrypted Db - Upgrading schema from version " + oldVersion + " to " + newVersion);
        MigrationHelper.getInstance().migrate(db,
                CellStatusDao.class,
                ProxySettingsDao.class,
                NetworkConnectionDao.class,
                PanelCellDao.class,
                PanelDao.class,
                CellPositionDao.class,
                CellDao.class
        );
    }
}
