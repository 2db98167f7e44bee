/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabase of net.zetetic:android-database-sqlcipher
 * (SQLCipher for Android), whose native library cannot load on the JVM.
 *
 * NO ENCRYPTION: every call is handed on to android.database.sqlite.SQLiteDatabase, so the data is
 * stored in plain SQLite and passwords and keys are ignored. The statements only SQLCipher knows
 * are handled in plain SQLite terms:
 *  - "ATTACH ... KEY '...'" (rawExecSQL) attaches the file without the KEY clause;
 *  - "SELECT sqlcipher_export('name')" (rawExecSQL) copies tables, indexes, sqlite_sequence and
 *    user_version of main into the attached database (greenDAO schemas have no views or triggers);
 *  - "PRAGMA cipher_migrate" (rawQuery) returns 0, SQLCipher's "done" answer.
 * Only the members the app and greenDAO 3.3.0 (EncryptedDatabase, SqlCipherEncryptedHelper) call
 * are here.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    /**
     * Taken for signature compatibility only; this replacement always uses Android's cursors.
     */
    public interface CursorFactory {
    }

    private static final Pattern ATTACH_WITH_KEY =
            Pattern.compile("(?is)^\\s*(ATTACH\\s.*?)\\s+KEY\\s+'(?:[^']|'')*'\\s*;?\\s*$");

    private static final Pattern EXPORT =
            Pattern.compile("(?is)^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'((?:[^']|'')*)'\\s*\\)\\s*;?\\s*$");

    private static final Pattern CIPHER_MIGRATE =
            Pattern.compile("(?is)^\\s*PRAGMA\\s+(?:\\w+\\.)?cipher_migrate\\s*;?\\s*$");

    private static final Pattern QUERY = Pattern.compile("(?is)^\\s*(SELECT|PRAGMA)\\b.*");

    private final android.database.sqlite.SQLiteDatabase delegate;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase delegate) {
        this.delegate = delegate;
    }

    boolean wraps(android.database.sqlite.SQLiteDatabase db) {
        return delegate == db;
    }

    /**
     * Nothing to load: plain SQLite comes with the Android framework.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * Opens or creates the file at path. The password is ignored; the hook is still called before
     * and after the point where SQLCipher would apply the key.
     */
    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory,
            SQLiteDatabaseHook hook) {
        SQLiteDatabase database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
        if (hook != null) {
            hook.preKey(database);
            hook.postKey(database);
        }
        return database;
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        if (CIPHER_MIGRATE.matcher(sql).matches()) {
            // A plain database never needs a cipher migration; 0 is SQLCipher's success value.
            MatrixCursor result = new MatrixCursor(new String[]{"cipher_migrate"});
            result.addRow(new Object[]{"0"});
            return new CursorWrapper(result);
        }
        return new CursorWrapper(delegate.rawQuery(sql, selectionArgs));
    }

    public void execSQL(String sql) {
        delegate.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        delegate.execSQL(sql, bindArgs);
    }

    /**
     * Runs any statement, including ones that return rows, whose rows are dropped.
     */
    public void rawExecSQL(String sql) {
        Matcher attach = ATTACH_WITH_KEY.matcher(sql);
        if (attach.matches()) {
            delegate.execSQL(attach.group(1));
            return;
        }
        Matcher export = EXPORT.matcher(sql);
        if (export.matches()) {
            export(export.group(1).replace("''", "'"));
            return;
        }
        if (QUERY.matcher(sql).matches()) {
            android.database.Cursor cursor = delegate.rawQuery(sql, null);
            try {
                cursor.moveToFirst();
            } finally {
                cursor.close();
            }
            return;
        }
        delegate.execSQL(sql);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(delegate.compileStatement(sql));
    }

    public void beginTransaction() {
        delegate.beginTransaction();
    }

    public void endTransaction() {
        delegate.endTransaction();
    }

    public void setTransactionSuccessful() {
        delegate.setTransactionSuccessful();
    }

    public boolean inTransaction() {
        return delegate.inTransaction();
    }

    public boolean isDbLockedByCurrentThread() {
        return delegate.isDbLockedByCurrentThread();
    }

    public boolean isOpen() {
        return delegate.isOpen();
    }

    public void close() {
        delegate.close();
    }

    /**
     * Plain-SQLite version of sqlcipher_export(target): creates the tables and indexes of main in
     * the attached database target, copies all rows and the AUTOINCREMENT counters, and sets the
     * target's user_version to main's, as SQLCipher 4 does.
     */
    private void export(String target) {
        String schema = quote(target);
        delegate.beginTransaction();
        try {
            List<String> tables = new ArrayList<>();
            android.database.Cursor cursor = delegate.rawQuery("SELECT name, sql FROM main.sqlite_master"
                    + " WHERE type = 'table' AND name != 'sqlite_sequence' AND rootpage > 0 AND sql IS NOT NULL", null);
            try {
                while (cursor.moveToNext()) {
                    tables.add(cursor.getString(0));
                    // The stored text always starts with "CREATE TABLE " followed by the name.
                    delegate.execSQL("CREATE TABLE " + schema + "." + cursor.getString(1).substring("CREATE TABLE ".length()));
                }
            } finally {
                cursor.close();
            }

            cursor = delegate.rawQuery("SELECT sql FROM main.sqlite_master WHERE type = 'index' AND sql IS NOT NULL", null);
            try {
                while (cursor.moveToNext()) {
                    String sql = cursor.getString(0);
                    // "CREATE INDEX name ..." or "CREATE UNIQUE INDEX name ...": the schema goes
                    // in front of the name.
                    int nameStart = sql.toUpperCase(Locale.ROOT).indexOf("INDEX ") + "INDEX ".length();
                    delegate.execSQL(sql.substring(0, nameStart) + schema + "." + sql.substring(nameStart));
                }
            } finally {
                cursor.close();
            }

            for (String table : tables) {
                delegate.execSQL("INSERT INTO " + schema + "." + quote(table) + " SELECT * FROM main." + quote(table));
            }

            if (DatabaseUtils.longForQuery(delegate,
                    "SELECT COUNT(*) FROM main.sqlite_master WHERE type = 'table' AND name = 'sqlite_sequence'", null) > 0) {
                delegate.execSQL("DELETE FROM " + schema + ".sqlite_sequence");
                delegate.execSQL("INSERT INTO " + schema + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
            }

            // PRAGMA takes no parameters; the value is the integer just read from main.
            long userVersion = DatabaseUtils.longForQuery(delegate, "PRAGMA main.user_version", null);
            delegate.execSQL("PRAGMA " + schema + ".user_version = " + userVersion);

            delegate.setTransactionSuccessful();
        } finally {
            delegate.endTransaction();
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Gives an Android cursor the SQLCipher cursor type.
     */
    private static final class CursorWrapper extends android.database.CursorWrapper implements net.sqlcipher.Cursor {

        CursorWrapper(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
