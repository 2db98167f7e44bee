/*
 * Stand-in for net.sqlcipher.database.SQLiteException of net.zetetic:android-database-sqlcipher
 * (SQLCipher for Android, before 4.x), whose native library cannot load on the JVM. See
 * SQLiteDatabase: this replacement keeps data in plain, unencrypted SQLite.
 */
package net.sqlcipher.database;

/**
 * SQLCipher's error type. This replacement never throws it itself: errors of the plain SQLite
 * below arrive as android.database.sqlite.SQLiteException, which this class extends.
 */
public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException() {
    }

    public SQLiteException(String error) {
        super(error);
    }
}
