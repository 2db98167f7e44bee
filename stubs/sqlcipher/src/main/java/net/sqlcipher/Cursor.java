/*
 * Stand-in for net.sqlcipher.Cursor of net.zetetic:android-database-sqlcipher (SQLCipher for
 * Android), whose native library cannot load on the JVM. See net.sqlcipher.database.SQLiteDatabase:
 * this replacement keeps data in plain, unencrypted SQLite.
 */
package net.sqlcipher;

/**
 * The cursor type SQLCipher's rawQuery returns; here every member comes from
 * android.database.Cursor.
 */
public interface Cursor extends android.database.Cursor {
}
