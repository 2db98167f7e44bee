package pl.com.fenvovex.fhome.db.dao;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Brings the tables of the given DAOs to the current schema and keeps their rows. Each table is
 * copied to a temporary table, dropped, created again by its DAO, and the columns found in both
 * are copied back. Runs inside the transaction the open helper holds around onUpgrade.
 */
public class MigrationHelper {

    private static final String TAG = MigrationHelper.class.getSimpleName();

    private static final String TEMP_SUFFIX = "_TEMP";

    private static final MigrationHelper INSTANCE = new MigrationHelper();

    private MigrationHelper() {
    }

    public static MigrationHelper getInstance() {
        return INSTANCE;
    }

    @SafeVarargs
    public final void migrate(Database db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        List<String> tableNames = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            tableNames.add(new DaoConfig(db, daoClass).tablename);
        }

        // Tables missing in the old database (added by this version) have nothing to keep.
        Set<String> copiedTables = new HashSet<>();
        for (String tableName : tableNames) {
            if (tableExists(db, tableName)) {
                db.execSQL("CREATE TEMPORARY TABLE " + quote(tableName + TEMP_SUFFIX) + " AS SELECT * FROM " + quote(tableName));
                copiedTables.add(tableName);
            }
        }

        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            callTableMethod(daoClass, "dropTable", db, true);
            callTableMethod(daoClass, "createTable", db, false);
        }

        for (String tableName : copiedTables) {
            String tempTableName = tableName + TEMP_SUFFIX;
            Set<String> oldColumns = new HashSet<>();
            Cursor oldInfo = db.rawQuery("PRAGMA table_info(" + quote(tempTableName) + ")", null);
            try {
                while (oldInfo.moveToNext()) {
                    oldColumns.add(oldInfo.getString(oldInfo.getColumnIndex("name")).toUpperCase());
                }
            } finally {
                oldInfo.close();
            }

            List<String> columns = new ArrayList<>();
            List<String> values = new ArrayList<>();
            Cursor newInfo = db.rawQuery("PRAGMA table_info(" + quote(tableName) + ")", null);
            try {
                while (newInfo.moveToNext()) {
                    String column = newInfo.getString(newInfo.getColumnIndex("name"));
                    boolean notNull = newInfo.getInt(newInfo.getColumnIndex("notnull")) != 0;
                    String type = newInfo.getString(newInfo.getColumnIndex("type"));
                    if (oldColumns.contains(column.toUpperCase())) {
                        columns.add(quote(column));
                        values.add(quote(column));
                    } else if (notNull) {
                        // A new NOT NULL column gets the zero value of its type for the old rows.
                        columns.add(quote(column));
                        values.add(type != null && (type.toUpperCase().contains("INT") || type.toUpperCase().contains("REAL")) ? "0" : "''");
                    }
                }
            } finally {
                newInfo.close();
            }

            Log.d(TAG, "restoring " + tableName + " columns " + columns);
            if (!columns.isEmpty()) {
                db.execSQL("INSERT INTO " + quote(tableName) + " (" + TextUtils.join(",", columns) + ") SELECT "
                        + TextUtils.join(",", values) + " FROM " + quote(tempTableName));
            }
            db.execSQL("DROP TABLE " + quote(tempTableName));
        }
    }

    private static boolean tableExists(Database db, String tableName) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{tableName});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Calls the generated static createTable/dropTable(Database, boolean) of a DAO class.
     */
    private static void callTableMethod(Class<? extends AbstractDao<?, ?>> daoClass, String methodName, Database db, boolean flag) {
        try {
            daoClass.getMethod(methodName, Database.class, boolean.class).invoke(null, db, flag);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new DaoException("Cannot call " + daoClass.getSimpleName() + "." + methodName, e);
        } catch (InvocationTargetException e) {
            throw new DaoException("Cannot call " + daoClass.getSimpleName() + "." + methodName, e.getCause());
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
