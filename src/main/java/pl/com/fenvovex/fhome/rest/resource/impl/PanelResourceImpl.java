/*
 * Issues panel requests through a Retrofit PanelEndpoint, built from the shared REST client's
 * adapter at construction. Each method reads the current password from NetworkConnectionManager
 * and adds the address type string from params. It then builds the call, passes it to doCall and
 * returns it. all and config use NetworkConnectionManager's current connection. status instead
 * uses the connection the caller supplies and also sends the REST client's user name.
 */
package pl.com.fenvovex.fhome.rest.resource.impl;

import android.util.Log;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.rest.RestApplication;
import pl.com.fenvovex.fhome.rest.endpoint.PanelEndpoint;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.model.config.Config;
import pl.com.fenvovex.fhome.rest.model.panel.PanelStatus;
import pl.com.fenvovex.fhome.rest.model.panel.allpanels.AllPanels;
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;
import pl.com.fenvovex.fhome.rest.resource.PanelResource;

import retrofit2.Call;

public class PanelResourceImpl extends BaseResource implements PanelResource {
    private static final String TAG = PanelResourceImpl.class.getSimpleName();

    private final PanelEndpoint endpoint = RestApplication.getRestClient()
            .adapter()
            .create(PanelEndpoint.class);

    @Override
    public Call<AllPanels> all(HttpCallbackListener<AllPanels> listener, HttpRequestAdditionalParameters params) {
        final String password = NetworkConnectionManager.instance().getCurrentPassword();

        // params must not be null, here and in the methods below, because its address type string
        // is read before the call is built.
        Log.d(TAG, String.format("sending all request with params: addressType=%s", params.getAddressTypeString()));

        Call<AllPanels> call = endpoint.all(password, params.getAddressTypeString());
        doCall(call, listener, NetworkConnectionManager.instance().getCurrentConnection(), params);
        return call;
    }

    @Override
    public Call<Config> config(String panelId, HttpCallbackListener<Config> listener, HttpRequestAdditionalParameters params) {
        final String password = NetworkConnectionManager.instance().getCurrentPassword();
        Log.d(TAG, String.format("sending config request with params: id=%s,  addressType=%s", panelId, params.getAddressTypeString()));

        Call<Config> call = endpoint.config(panelId, password, params.getAddressTypeString());
        doCall(call, listener, NetworkConnectionManager.instance().getCurrentConnection(), params);
        return call;
    }

    @Override
    public Call<PanelStatus> status(String panelNo, NetworkConnection nc, HttpCallbackListener<PanelStatus> statusListener, HttpRequestAdditionalParameters params) {
        final String password = NetworkConnectionManager.instance().getCurrentPassword();
        Call<PanelStatus> call = endpoint.status(panelNo, password, getUser(), params.getAddressTypeString());
        doCall(call, statusListener, nc, params);
        return call;
    }

    /**
     * Reads the user name from the REST client on each call instead of caching it in this object.
     */
    private String getUser(){
        return RestApplication.getRestClient().getUserName();
    }

}
