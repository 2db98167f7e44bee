/*
 * Runs at process start to build the database configurator, open the database once and expose
 * static access to the app context and the DAO session. onCreate stores the single instance, and
 * the static accessors read from it, so they work only after onCreate has run. daoSession checks
 * this and throws IllegalStateException otherwise.
 */
package pl.com.fenvovex.fhome.db;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import org.greenrobot.greendao.database.Database;

import pl.com.fenvovex.fhome.db.dao.DaoSession;

public class DbApplication extends MultiDexApplication {

    private final static String TAG = DbApplication.class.getSimpleName();

    private boolean dbIsOpend = false;
    private DbConfigurator configurator;

    private static DbApplication INSTANCE;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the configurator is built, because the static openDatabase below reads
        // INSTANCE.configurator.
        INSTANCE = this;
        configurator = DbConfigurator.Factory.create(this);
        openDatabase();
        // Set only after openDatabase returns, so if the open throws, the flag is never set.
        dbIsOpend = true;
    }

    public static Context context() {
        return INSTANCE.getBaseContext();
    }

    private static Database openDatabase() {
        return INSTANCE.configurator.openDatabase();
    }

    public static synchronized DaoSession daoSession() {
        if (INSTANCE == null || INSTANCE.configurator == null) {
            throw new IllegalStateException("DbApplication instance or DbConfigurator is null. Probably this daoSession was called before onCreate");
        }
        return INSTANCE.configurator.getDaoSession();
    }

    public static boolean isDbIsOpend() {
        return INSTANCE.dbIsOpend;
    }
}
