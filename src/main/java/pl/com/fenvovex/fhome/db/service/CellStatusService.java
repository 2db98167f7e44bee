/*
 * Manages CellStatus rows belonging to network connections through a shared instance. Constructing
 * the service deletes every status row whose connection id is null, so the DAO session must be
 * available when the class first loads. Lookups by connection never return null: a null id or no
 * matches gives an empty list.
 */
package pl.com.fenvovex.fhome.db.service;

import java.util.Collections;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;

import pl.com.fenvovex.fhome.db.DbApplication;
import pl.com.fenvovex.fhome.db.dao.CellStatus;
import pl.com.fenvovex.fhome.db.dao.CellStatusDao;

public class CellStatusService extends AbstractDaoService<CellStatus, Long> {
    private static final String TAG = "CellStatusService";
    private static final CellStatusService INSTANCE = new CellStatusService();

    public CellStatusService() {
        // Runs on every construction, including the static INSTANCE created at class
        // initialization.
        removeWhereConnectionIsNull();
    }

    public static CellStatusService instance() {
        return INSTANCE;
    }

    @Override
    public AbstractDao<CellStatus, Long> getDao() {
        return DbApplication.daoSession().getCellStatusDao();
    }

    public void removeWhereConnectionIsNull() {
        getDao().queryBuilder().where(
                CellStatusDao.Properties.ConnectionId.isNull())
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public void remove(String objectId, Long connectionId) {
        // Rows must match both the connection id and the VeObjectId string.
        getDao().queryBuilder().where(CellStatusDao.Properties.ConnectionId.eq(connectionId),
                CellStatusDao.Properties.VeObjectId.eq(objectId)).
                buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public List<CellStatus> getStatusesForConnection(Long connectionId) {

        if (connectionId != null) {
            List<CellStatus> statuses = getDao().queryBuilder().where(CellStatusDao.Properties.ConnectionId.eq(connectionId)).list();
            if (statuses != null) {
                return statuses;
            }
        }

        // Collections.emptyList is immutable, so callers cannot add to the returned list.
        return Collections.emptyList();
    }

    @Override
    public void updateDao() {
        // empty
    }
}
