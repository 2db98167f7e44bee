/*
 * Contract for panel requests: the list of all panels, one panel's configuration, and one panel's
 * cell status. Each method returns the Retrofit Call and reports the outcome through its listener.
 */
package pl.com.fenvovex.fhome.rest.resource;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.model.config.Config;
import pl.com.fenvovex.fhome.rest.model.panel.PanelStatus;
import pl.com.fenvovex.fhome.rest.model.panel.allpanels.AllPanels;

import retrofit2.Call;

public interface PanelResource {
    Call<AllPanels> all(HttpCallbackListener<AllPanels> allPanelsListener, HttpRequestAdditionalParameters params);

    Call<Config> config(String panelId, HttpCallbackListener<Config> configListener, HttpRequestAdditionalParameters params);

    /**
     * Only status takes a NetworkConnection. PanelResourceImpl forwards it to the request handler,
     * while the other two methods use NetworkConnectionManager's current connection.
     */
    Call<PanelStatus> status(String panelId, NetworkConnection nc, HttpCallbackListener<PanelStatus> statusListener, HttpRequestAdditionalParameters params);
}
