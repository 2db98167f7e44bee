package pl.com.fenvovex.fhome.db.dao;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Brings the tables of the given DAOs to the current schema and keeps their rows. Each table is
 * copied to a temporary table, dropped, created again by its DAO, and the columns found in both
 * are copied back; the columns the old table lacks take the values of a new entity. Runs inside
 * the transaction the open helper holds around onUpgrade.
 */
public class MigrationHelper {

    private static final String TAG = MigrationHelper.class.getSimpleName();

    private static final String TEMP_SUFFIX = "_TEMP";

    private static final String DEFAULTS_SUFFIX = "_DEFAULTS";

    private static final MigrationHelper INSTANCE = new MigrationHelper();

    private MigrationHelper() {
    }

    public static MigrationHelper getInstance() {
        return INSTANCE;
    }

    @SafeVarargs
    public final void migrate(Database db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        List<DaoConfig> configs = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            configs.add(new DaoConfig(db, daoClass));
        }

        // Tables missing in the old database (added by this version) have nothing to keep.
        Set<String> copiedTables = new HashSet<>();
        for (DaoConfig config : configs) {
            String tableName = config.tablename;
            if (tableExists(db, tableName)) {
                db.execSQL("CREATE TEMPORARY TABLE " + quote(tableName + TEMP_SUFFIX) + " AS SELECT * FROM " + quote(tableName));
                copiedTables.add(tableName);
            }
        }

        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            callTableMethod(daoClass, "dropTable", db, true);
            callTableMethod(daoClass, "createTable", db, false);
        }

        for (int i = 0; i < daoClasses.length; i++) {
            String tableName = configs.get(i).tablename;
            if (!copiedTables.contains(tableName)) {
                continue;
            }
            String tempTableName = tableName + TEMP_SUFFIX;
            String defaultsTableName = storeNewEntity(db, daoClasses[i], configs.get(i));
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
                        values.add("o." + quote(column));
                    } else {
                        // A column the old table lacks gets the value a new entity has; a NOT NULL
                        // one that a new entity leaves empty gets the zero value of its type.
                        columns.add(quote(column));
                        String zero = type != null && (type.toUpperCase().contains("INT") || type.toUpperCase().contains("REAL")) ? "0" : "''";
                        values.add(notNull ? "COALESCE(d." + quote(column) + ", " + zero + ")" : "d." + quote(column));
                    }
                }
            } finally {
                newInfo.close();
            }

            Log.d(TAG, "restoring " + tableName + " columns " + columns);
            if (!columns.isEmpty()) {
                db.execSQL("INSERT INTO " + quote(tableName) + " (" + TextUtils.join(",", columns) + ") SELECT "
                        + TextUtils.join(",", values) + " FROM " + quote(tempTableName) + " o, " + quote(defaultsTableName) + " d");
            }
            db.execSQL("DROP TABLE " + quote(tempTableName));
            db.execSQL("DROP TABLE " + quote(defaultsTableName));
        }
    }

    /**
     * A temporary table of the new table's columns holding one row: a new entity as its DAO binds it
     * (the entity's field defaults, through the DAO's converters). Returns its name.
     */
    private static String storeNewEntity(Database db, Class<? extends AbstractDao<?, ?>> daoClass, DaoConfig config) {
        String defaultsTableName = config.tablename + DEFAULTS_SUFFIX;
        db.execSQL("CREATE TEMPORARY TABLE " + quote(defaultsTableName) + " AS SELECT * FROM " + quote(config.tablename) + " WHERE 0");
        List<String> columns = new ArrayList<>();
        List<String> parameters = new ArrayList<>();
        for (String column : config.allColumns) {
            columns.add(quote(column));
            parameters.add("?");
        }
        final DatabaseStatement statement = db.compileStatement("INSERT INTO " + quote(defaultsTableName) + " ("
                + TextUtils.join(",", columns) + ") VALUES (" + TextUtils.join(",", parameters) + ")");
        // The DAO binds its NOT NULL columns without a check; a new entity leaves them null.
        DatabaseStatement nullable = (DatabaseStatement) Proxy.newProxyInstance(DatabaseStatement.class.getClassLoader(),
                new Class<?>[]{DatabaseStatement.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (args != null && args.length == 2 && args[1] == null) {
                            statement.bindNull((Integer) args[0]);
                            return null;
                        }
                        return method.invoke(statement, args);
                    }
                });
        try {
            Class<?> entityClass = (Class<?>) ((ParameterizedType) daoClass.getGenericSuperclass()).getActualTypeArguments()[0];
            Method bindValues = daoClass.getDeclaredMethod("bindValues", DatabaseStatement.class, entityClass);
            bindValues.setAccessible(true);
            bindValues.invoke(daoClass.getConstructor(DaoConfig.class).newInstance(config), nullable, entityClass.getConstructor().newInstance());
            statement.executeInsert();
        } catch (ReflectiveOperationException e) {
            throw new DaoException("Cannot bind a new entity of " + daoClass.getSimpleName(), e);
        } finally {
            statement.close();
        }
        return defaultsTableName;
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
