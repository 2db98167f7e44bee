/*
 * Runs a raw SQLCipher query and returns the first column of its first row, either as a String or
 * as an int. If rawQuery returns null, the defaults "" and 0 are returned. The cursor is closed
 * after its value is read.
 */
package pl.com.fenvovex.fhome.db;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class QueryHelper {
    public static String singleValueFromQuery(SQLiteDatabase database, String query) {
        String result = "";
        Cursor cursor = database.rawQuery(query, new String[]{});
        if (cursor != null) {
            cursor.moveToFirst();
            result = cursor.getString(0);
            cursor.close();
        }
        return result;
    }

    public static int singleIntegerValueFromQuery(SQLiteDatabase database, String query) {
        int result = 0;
        Cursor cursor = database.rawQuery(query, new String[]{});
        if (cursor != null) {
            cursor.moveToFirst();
            result = cursor.getInt(0);
            cursor.close();
        }
        return result;
    }
}
