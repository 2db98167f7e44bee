/*
 * Keeps one shared view of the stored network connections: which row is flagged current, plus an
 * in-memory connection status and address type. Rows are read and written through the
 * NetworkConnectionService singleton, and proxy settings through ProxySettingsService. connect,
 * setCurrentConnection and update with setAsCurrent all end in setAsCurrentConnection, which
 * clears the flag on every flagged row before flagging the given one. Status changes are posted as
 * sticky events on the default EventBus, so a subscriber that registers later still gets the last
 * change. Status and address type live only in this object and are never stored.
 */
package pl.com.fenvovex.fhome.db.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.net.URI;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.greenrobot.eventbus.EventBus;

import pl.com.fenvovex.fhome.db.DbApplication;
import pl.com.fenvovex.fhome.db.customtype.AddressType;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.ProxySettings;
import pl.com.fenvovex.fhome.db.event.NetworkConnectionStatusChangeEvent;
import pl.com.fenvovex.fhome.db.manager.ConnectionStatus;
import pl.com.fenvovex.fhome.db.util.Constant;
import pl.com.fenvovex.fhome.db.util.SharedPreferencesUtils;
import pl.com.fenvovex.fhome.db.util.Version;

/**
 * Eager singleton: the private constructor and the static INSTANCE mean every caller shares the
 * same status, address type and service references.
 */
public class NetworkConnectionManager {

    private static final String TAG = "NetworkConnectionManager";
    private static final NetworkConnectionManager INSTANCE = new NetworkConnectionManager();

    /**
     * Holds the int last passed to setConnectionStatus, such as ConnectionStatus.CONNECTING.
     * previousStatus is the value it replaced and travels in the status-change event.
     */
    private int status = 0;
    private int previousStatus = 0;

    private AddressType previousAddressType = AddressType.DEFAULT;
    private AddressType addressType = AddressType.DEFAULT;

    /**
     * Both services and the bus are fetched once, when the singleton is built.
     */
    private NetworkConnectionService networkConnectionService = NetworkConnectionService.instance();
    private ProxySettingsService proxySettingsService = ProxySettingsService.instance();
    private EventBus eventBus = EventBus.getDefault();

    private NetworkConnectionManager(){

    }

    public static NetworkConnectionManager instance(){
        return INSTANCE;
    }

    /**
     * Reset all currently established connections information
     */
    public void clearCurrentConnection(){
        if(networkConnectionService == null){
            return;
        }

        networkConnectionService.resetCurrentConnection();
    }

    /**
     * Marks the given connection as the current one
     */
    public void setCurrentConnection(NetworkConnection connection) {
        if(connection == null){
            Log.e(TAG, "setCurrentConnection()  connection is null");
            return;
        }

        // Any failure while writing the preference is swallowed, so the connection is still made
        // current.
        try {
            SharedPreferencesUtils.saveBoolean(DbApplication.context(),
                "fif_show_old_server_info",
                    false);
        }catch(Exception e){
        }

        // Clears the current flag on every flagged row, then saves this one flagged. Each of those
        // saves posts an AddNewConnectionEvent.
        networkConnectionService.setAsCurrentConnection(connection);
    }

    public void addConnection(NetworkConnection connection){
        // The service trims the LAN and WAN addresses before writing, so after this call the
        // object holds trimmed values.
        networkConnectionService.save(connection);
        connection.refresh();
    }

    public NetworkConnection updateByUUID(NetworkConnection connection){
        if (networkConnectionService == null) {
            return null;
        }

        // The lookup uses greenDAO unique(), which throws when more than one row has the same
        // device UUID. A UUID with no row returns null from the private update.
        NetworkConnection existingConnection = networkConnectionService.getByUUID(connection.getDeviceUUID());
        return update(connection, existingConnection);
    }

    /**
     * Copies WAN address and name from connection onto the stored row (the id only when the stored
     * row has none), and copies the LAN
     * address only when the connection was last reached over LAN. Returns null when there is no
     * stored row.
     */
    private NetworkConnection update(NetworkConnection connection, NetworkConnection existingConnection) {
        if (existingConnection == null) {
            Log.d(TAG, "existing NetworkConnection not found. updateConnection aborted");
            return null;
        }

        // Reload the stored row from the database. The values copied onto it come from the passed
        // object, so a caller's edits are saved.
        if (existingConnection.getId() != null) {
            existingConnection = getConnection(existingConnection.getId().longValue());
        }

        // connection's id is taken only when the stored row has none, so the save below writes to
        // the row that was found.
        if (existingConnection.getId() == null) {
            existingConnection.setId(connection.getId());
        }
        existingConnection.setWanAddress(connection.getWanAddress());

        if (connection.getLastAddressType().equals(AddressType.LAN)) {
            existingConnection.setLanAddress(connection.getLanAddress());
        }

        existingConnection.setName(connection.getName());
        // The service's save posts an AddNewConnectionEvent here too, even though this is an
        // update.
        networkConnectionService.save(existingConnection);
        // Proxy settings are saved only when the connection has a proxy id and it resolves to an
        // object. With an id set but no settings resolved, nothing is written.
        ProxySettings proxySettings = null;
        if (connection.getProxySettingId() != null) {
            proxySettings = connection.getProxySettings();
        }

        if (proxySettings != null) {
            proxySettingsService.save(proxySettings);
        }

        return existingConnection;
    }

    public boolean hasSimilarConnection(NetworkConnection connection){
        List<NetworkConnection> duplicates = networkConnectionService.findDuplicates(connection);
        return CollectionUtils.isNotEmpty(duplicates);
    }

    public boolean hasSimilarConnection(String uuid){
        if(uuid == null)
            return false;
        if(networkConnectionService == null)
            return false;

        NetworkConnection networkConnection = networkConnectionService.getByUUID(uuid);

        return networkConnection != null && networkConnection.isConfigDownloaded();
    }


    public void connect(NetworkConnection connection) {
        // Logging runs before the null check and is wrapped in a catch, so a failing toString
        // cannot stop the connect.
        try {
            Log.d(TAG, String.format("connecting to %s", connection));
        } catch (Exception e){
        }

        if(connection == null){
            Log.w(TAG, "connect - connection is null");
            return;
        }

        updateHomerVersionIfNeeded(connection);

        // When the stored current row has the same id, the connection is saved and re-flagged
        // only. Status, connection time and proxy settings are left as they are. For example,
        // current id 5 and passed id 5 returns early, while a passed id of null always takes the
        // full path below.
        NetworkConnection connectedTo = networkConnectionService.getCurrent();
        if (connectedTo != null && connection.getId() != null && connectedTo.getId().equals(connection.getId())){
            Log.d(TAG, "already connected to " + connectedTo.getName());
            networkConnectionService.save(connection);
            networkConnectionService.setAsCurrentConnection(connection);
            return;
        }

        // An event goes out only if the status was not already CONNECTING.
        setConnectionStatus(ConnectionStatus.CONNECTING);
        // Epoch milliseconds. usedLater compares these values to pick the newest row for
        // getDefaultConnection and getLastConnectionInNetwork.
        connection.setLastConnectionTime(Calendar.getInstance().getTime().getTime());
        // setAsCurrentConnection saves the connection again, with the flag set, after resetting
        // the other rows.
        networkConnectionService.save(connection);
        networkConnectionService.setAsCurrentConnection(connection);

        if (connection.getProxySettingId() != null && connection.getProxySettings() != null){
            Log.d(TAG, String.format("connect. saving proxySettings [id=%d] for connection [name=%s]",
                    connection.getProxySettings().getId(), connection.getName()));
           proxySettingsService.save(connection.getProxySettings());
       }
    }

    private void updateHomerVersionIfNeeded(NetworkConnection connection) {

        Version currentVersion = new Version(connection.getHomerVersion());
        Version minimumVersionForWss = new Version(Constant.NEWER_HOMER_VERSION_CODE);

        if (currentVersion.compareTo(minimumVersionForWss) != Version.LOWER
                && isWifiConnected(DbApplication.context())
                && connection.getLastConnectionTime() != null && connection.getLastConnectionTime() > 0) {

            String lanAddress = connection.getLanAddress() == null ? "" : connection.getLanAddress().trim();
            URI.create("ws://" + lanAddress + ":56789");
            if (TextUtils.isEmpty(lanAddress)) {
            }
        }
    }

    private void checkHomerVersionWss(NetworkConnection connection) {

        String lanAddress = connection.getLanAddress().trim();
        URI.create("wss://" + lanAddress + ":56789");
        if (TextUtils.isEmpty(lanAddress)) {
        }
    }

    public boolean isWifiConnected(Context context){
        // Looks only at the WiFi network's info, so this is true whenever WiFi is connected, even
        // if it is not the active network.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;

        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isNetworkConnected(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Unlike isWifiConnected, accepts any kind of active network, mobile data included.
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Persists the current connection
     */
    public void pause(){
        // Reloads the stored row by id, copies the name, addresses and proxy settings onto it and
        // saves it. The current flag is left unchanged.
        NetworkConnection currentConnection = getCurrentConnection();
        if(currentConnection != null){
            update(currentConnection);
        }
    }

    public NetworkConnection getDefaultConnection(){
        if(networkConnectionService == null){
            return null;
        }
        // Picks the row with the greatest last connection time. If no row has a time, the first
        // row loaded is returned, and with no rows the result is null.
        NetworkConnection lastUsedConnection = networkConnectionService.getLastUsedConnection();

        return lastUsedConnection;
    }

    public void updateProxySetting(NetworkConnection networkConnection){
        if(networkConnection.getProxySettings() == null){
            deleteProxySetting(networkConnection);
        }else {
            // Non-null settings are saved, whether they are new or existing.
            proxySettingsService.save(networkConnection.getProxySettings());
        }
    }

    public void deleteProxySetting(NetworkConnection networkConnection){
        if(networkConnection.getProxySettings() != null){
            proxySettingsService.deleteByPk(networkConnection.getProxySettings().getId());
        }
    }

    public void update(NetworkConnection connection, boolean setAsCurrent){
        if (networkConnectionService == null) {
            return;
        }

        // The stored row is looked up before any flag change. With setAsCurrent true, the passed
        // object is saved flagged first, and then the private update rewrites the stored row.
        NetworkConnection existingConnection = networkConnectionService.get(connection.getId());
        if(setAsCurrent){
             networkConnectionService.setAsCurrentConnection(connection);
        }

        update(connection, existingConnection);
    }

    public void update(NetworkConnection connection){
        update(connection, false);
    }

    public void remove(NetworkConnection connection){
        if (networkConnectionService == null) {
            return;
        }

        // The service first posts the image-delete event and clears the related cells and panels,
        // and only then deletes the row.
        networkConnectionService.delete(connection);
    }

    public void remove(Long id){
        if (networkConnectionService == null) {
            return;
        }

        // If no row has this id, the service logs the fact and does nothing.
        networkConnectionService.deleteByPk(id);
    }

    public List<NetworkConnection> getConnections() {
        if(networkConnectionService == null){
            return null;
        }
        return networkConnectionService.getAll();
    }

    public NetworkConnection getConnection(long id) {
        if(networkConnectionService == null){
            return null;
        }

        return networkConnectionService.get(id);
    }

    public NetworkConnection getConnection(String uuid) {
        if (networkConnectionService == null) {
            return null;
        }

        return networkConnectionService.getByUUID(uuid);
    }

    /**
     * Returns the most recently used auto-connect connection associated with the given WiFi network.
     */
    public NetworkConnection getLastConnectionInNetwork(String homerAddress){
        if (networkConnectionService == null) {
            return null;
        }

        NetworkConnection lastUsedConnection = null;

        List<NetworkConnection> connections = networkConnectionService.getAll();
        if(connections != null && connections.size() > 0){
            for (NetworkConnection connection : connections) {
                // A row is a candidate only if it has a LAN address and an associated WiFi exactly
                // equal to the argument (case-sensitive), and auto-connect is on.
                if (TextUtils.isEmpty(connection.getLanAddress())) {
                    continue;
                }

                if (connection.getAssociatedWiFi() == null) {
                    continue;
                }

                if (connection.getAssociatedWiFi().compareTo(homerAddress) != 0) {
                    continue;
                }

                if(!connection.getAutoConnect()){
                    continue;
                }

                // Keeps the newest match. For example, matching rows with times 100 and 200 give
                // the one at 200. A row with no time is kept only if it is seen first and no later
                // match has a time.
                if( lastUsedConnection == null || NetworkConnectionService.usedLater(connection, lastUsedConnection)){
                    lastUsedConnection = connection;
                }
            }
        }
        return lastUsedConnection;
    }

    public int getStatus() {
        return status;
    }

    public void setForceConnectionStatus(int status){
        Log.d(TAG, "setForceConnectionStatus(), status: " + status);
        // forceWrite posts the event even when the status has not changed.
        setConnectionStatus(status, true, true);
    }

    public void setConnectionStatus(int status){
        Log.d(TAG, "setConnectionStatus(), status: " + status);
        setConnectionStatus(status, true, false);
    }

    public void setConnectionStatus(int status, boolean sendEvent) {
        Log.d(TAG, "setConnectionStatus(), status: " + status + " postEvent: " + sendEvent);
        setConnectionStatus(status, sendEvent, false);
    }

    public void setConnectionStatus(int status, boolean sendEvent, boolean forceWrite) {
        Log.d(TAG, "setConnectionStatus(), status: " + status + ", isForce: " + forceWrite);

        // previousStatus is overwritten on every call, including calls that post no event.
        previousStatus = this.status;
        this.status = status;

        // For example, going from 2 to 2 with sendEvent true posts nothing, while forceWrite posts
        // an event carrying (2, 2).
        if (forceWrite || (sendEvent && previousStatus != status)) {

            NetworkConnectionStatusChangeEvent statusChangeEvent =
                    new NetworkConnectionStatusChangeEvent(Integer.valueOf(status), Integer.valueOf(previousStatus));

            eventBus.postSticky(statusChangeEvent);
        }
    }

    public AddressType getAddressType() {
        return addressType;
    }

    public void setAddressType(AddressType addressType) {
        // isPasswordRequired reads addressType when address-type checking is on.
        previousAddressType = this.addressType;
        this.addressType = addressType;
    }

    public NetworkConnection getCurrentConnection(){
        try {
            // Any exception from the query, such as a DAO that cannot be resolved, is logged and
            // turned into null.
            return networkConnectionService.getCurrent();
        }catch(Exception e){
            Log.e(TAG, "getCurrentConnection()", e);
            return null;
        }
    }

    public String getCurrentPassword(){
        NetworkConnection currentConnection = getCurrentConnection();
        return currentConnection != null ? currentConnection.getCurrentPassword() : null;
    }

    public void updateCurrentPassword(String password){
        NetworkConnection currentConnection = getCurrentConnection();
        if(currentConnection != null) {
            // Written back through the entity's own update rather than the service, so the
            // addresses are not trimmed and no AddNewConnectionEvent is posted.
            currentConnection.setPassword(password);
            currentConnection.update();
        }
    }

    public void createProxySetting(final NetworkConnection connection) {
        if(connection.getProxySettings() == null){
            return;
        }else{
            ProxySettings proxySettings = connection.getProxySettings();
            proxySettingsService.save(proxySettings);
        }
    }

    /**
     * True when the connection has no password set. Also true when address-type checking is on,
     * the address type is WAN and the caller does not ignore the password request. A null
     * connection leaves only the second condition.
     */
    public boolean isPasswordRequired(NetworkConnection connection, boolean ignorePasswordRequest, boolean checkAddressType){
        // For example, a connection with a password, checkAddressType true, address type WAN and
        // ignorePasswordRequest false gives true. With the address type LAN it gives false.
        return (connection != null && !connection.hasPasswordSet()) ||
                (checkAddressType && getAddressType().equals(AddressType.WAN) && !ignorePasswordRequest);
    }

    public boolean isAllowedGSMConnection(Context context, boolean onlyWiFi) {
        // False only when onlyWiFi is true and WiFi is not connected. With onlyWiFi false, any
        // network, or none at all, is allowed.
        return isWifiConnected(context) ||
                !onlyWiFi;
    }
}
