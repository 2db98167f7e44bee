/*
 * Keeps one instance of each resource implementation and rebuilds all four whenever the target
 * address or credentials change. updateResources first pushes the new configuration into the
 * shared RestApplication client, then recreates the resources. Each resource creates its endpoint
 * from that client's adapter when it is constructed. The accessors create a resource lazily if
 * none exists yet, so a resource fetched before any update is built from whatever configuration
 * the client had at that moment.
 */
package pl.com.fenvovex.fhome.rest.resource;

import android.text.TextUtils;
import android.util.Log;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.rest.RestApplication;
import pl.com.fenvovex.fhome.rest.configuration.RestConfigurationData;
import pl.com.fenvovex.fhome.rest.resource.impl.CellResourceImpl;
import pl.com.fenvovex.fhome.rest.resource.impl.EventResourceImpl;
import pl.com.fenvovex.fhome.rest.resource.impl.PanelResourceImpl;
import pl.com.fenvovex.fhome.rest.resource.impl.SettingsResourceImpl;

public class RestResourceManager {
    private static final String TAG = RestResourceManager.class.getSimpleName();

    private PanelResource panelResource;
    private SettingsResource settingsResource;
    private EventResource eventResource;
    private CellResource cellResource;

    /**
     * nc must not be null. A null or empty LAN address selects the WAN address, even if the WAN
     * address is empty too.
     */
    public void updateResources(NetworkConnection nc, String userName){
        // prefer the LAN address, fall back to WAN
        String address = !TextUtils.isEmpty(nc.getLanAddress()) ? nc.getLanAddress() : nc.getWanAddress();
        updateResources(userName, address, nc.getPassword());
    }

    public void updateResources(String userName, String address, String password){
        RestConfigurationData data = RestConfigurationData.Factory.get(address, password, userName);
        Log.d(TAG, "updating API configuration to " + data);
        // Must run before the resources below are recreated, because each implementation builds
        // its endpoint from the client's adapter in a field initialiser.
        RestApplication.getRestClient().updateApiConfig(data);
        panelResource = new PanelResourceImpl();
        settingsResource = new SettingsResourceImpl();
        eventResource = new EventResourceImpl();
        cellResource = new CellResourceImpl();
    }

    /**
     * This and the three accessors below return the instance made by the last updateResources
     * call. If no update has run yet, they create the instance on first use and keep it until the
     * next update replaces it.
     */
    public PanelResource panelResource() {
        if(panelResource == null){
            panelResource = new PanelResourceImpl();
        }
        return this.panelResource;
    }
    public SettingsResource settingsResource() {
        if(settingsResource == null){
            settingsResource = new SettingsResourceImpl();
        }
        return this.settingsResource;
    }
    public EventResource eventResource() {
        if(eventResource == null){
            eventResource = new EventResourceImpl();
        }
        return this.eventResource;
    }

    public CellResource cellResource() {
        if(cellResource == null){
            cellResource = new CellResourceImpl();
        }
        return this.cellResource;
    }


}
