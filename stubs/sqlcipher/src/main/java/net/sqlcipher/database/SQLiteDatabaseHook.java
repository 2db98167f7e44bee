/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabaseHook of net.zetetic:android-database-sqlcipher
 * (SQLCipher for Android), whose native library cannot load on the JVM. See SQLiteDatabase: this
 * replacement keeps data in plain, unencrypted SQLite.
 */
package net.sqlcipher.database;

/**
 * Called around applying the key when a database is opened with
 * {@link SQLiteDatabase#openOrCreateDatabase(String, String, SQLiteDatabase.CursorFactory, SQLiteDatabaseHook)}.
 */
public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
