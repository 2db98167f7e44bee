/*
 * Persists proxy settings per device and finds them by device UUID. It can also exchange the
 * primary and secondary proxy address and port, marking the record as swapped before saving it.
 * One shared instance is reached through instance(), and the DAO is fetched from the application's
 * DaoSession on each call.
 */
package pl.com.fenvovex.fhome.db.service;

import android.text.TextUtils;
import android.util.Log;

import org.greenrobot.greendao.AbstractDao;

import pl.com.fenvovex.fhome.db.DbApplication;
import pl.com.fenvovex.fhome.db.dao.ProxySettings;
import pl.com.fenvovex.fhome.db.dao.ProxySettingsDao;

public class ProxySettingsService extends AbstractDaoService<ProxySettings,Long> {


    private final String TAG = ProxySettingsService.class.getSimpleName();

    private final static ProxySettingsService INSTANCE = new ProxySettingsService();

    public static ProxySettingsService instance() {
        return INSTANCE;
    }

    private ProxySettingsService() {
        super();
    }

    @Override
    public AbstractDao<ProxySettings, Long> getDao() {
        return DbApplication.daoSession().getProxySettingsDao();
    }

    public ProxySettings findByUUID(String deviceUUID) {
        // Returns null when no row has this UUID, and throws when more than one does.
        return getDao().queryBuilder().where(ProxySettingsDao.Properties.DeviceUUID.eq(deviceUUID)).unique();
    }

    /**
     * swaps primary and secondary proxy servers
     * and sets the swapped flag
     */
    public void swapServers(ProxySettings proxySettings) {

        // Only settings that already have a database id are swapped.
        if(proxySettings == null || proxySettings.getId() == null ) {
            Log.w(TAG,"swapServers - settings object is null or id is null. swap abort");
            return;
        }

        // Only the secondary endpoint is checked. An empty primary IP or a zero primary port is
        // still moved into the secondary fields.
        if(TextUtils.isEmpty(proxySettings.getSecondaryProxyIp()) || proxySettings.getSecondaryProxyPort() == 0) {
            Log.w(TAG,"swapServers - SecondaryProxyIp or SecondaryProxyPort is empty. swap aborted");
            return;
        }

        String ip = proxySettings.getPrimaryProxyIp();
        proxySettings.setPrimaryProxyIp(proxySettings.getSecondaryProxyIp());
        proxySettings.setSecondaryProxyIp(ip);
        int port = proxySettings.getPrimaryProxyPort();
        proxySettings.setPrimaryProxyPort(proxySettings.getSecondaryProxyPort());
        proxySettings.setSecondaryProxyPort(port);
        // The flag is set to true rather than toggled, so swapping twice restores the original
        // servers but leaves swapped true.
        proxySettings.setSwapped(true);

        save(proxySettings);
    }

    @Override
    public void updateDao() {

    }
}
