/*
 * Generic base for greenDAO-backed services. Each operation fetches the DAO through the abstract
 * getDao on every call and delegates to it, so subclasses supply only getDao and updateDao.
 */
package pl.com.fenvovex.fhome.db.service;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;

public abstract class AbstractDaoService<T, K> {

    public Long save(T entity) {
        // insertOrReplace writes the row whether or not its key exists, and returns the row id.
        return getDao().insertOrReplace(entity);
    }

    public T get(K pk) {
        return getDao().load(pk);
    }

    public List<T> getAll() {
        return getDao().loadAll();
    }

    public void deleteByPk(K pk) {
        getDao().deleteByKey(pk);
    }

    public void delete(T entity) {
        getDao().delete(entity);
    }

    public abstract AbstractDao<T, K> getDao();

    public void deleteAll() {
        getDao().deleteAll();
    }

    public abstract void updateDao();

}
