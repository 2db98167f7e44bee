/*
 * Base DaoMaster open helper that only passes its arguments up and shares version threshold 47
 * with subclasses.
 */
package pl.com.fenvovex.fhome.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class UpdateOpenHelper extends DaoMaster.OpenHelper {

    protected static final int ENCRYPTED_DATABASE_FROM_VERSION = 47;

    public UpdateOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory) {
        super(context, name, cursorFactory);
    }
}
