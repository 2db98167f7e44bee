/*
 * Sends a cell event through a Retrofit EventEndpoint, built from the shared REST client's adapter
 * at construction. postEvent logs the cell id and value, then builds the call with the REST
 * client's password. It hands the call to doCall with NetworkConnectionManager's current
 * connection and returns it.
 */
package pl.com.fenvovex.fhome.rest.resource.impl;

import android.util.Log;

import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.rest.RestApplication;
import pl.com.fenvovex.fhome.rest.endpoint.EventEndpoint;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.model.BaseResponseBody;
import pl.com.fenvovex.fhome.rest.resource.EventResource;
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;

import retrofit2.Call;

public class EventResourceImpl extends BaseResource implements EventResource {
    private static final String TAG = EventResourceImpl.class.getSimpleName();

    private final EventEndpoint endpoint = RestApplication.getRestClient()
            .adapter()
            .create(EventEndpoint.class);

    @Override
    public Call<BaseResponseBody> postEvent(String cellId, String value, String event, HttpCallbackListener<BaseResponseBody> listener, HttpRequestAdditionalParameters params) {
        Log.d(TAG, String.format("sending postEvent request with params: cellId=%s, value=%s", cellId, value));
        // The password here is the REST client's, not the NetworkConnectionManager password used
        // by the panel and cell resources. The event name is sent but is not included in the log
        // line above.
        Call<BaseResponseBody> call = endpoint.postEvent(cellId, value, event, getPassword());
        doCall(call, listener, NetworkConnectionManager.instance().getCurrentConnection(), params);
        return call;
    }

    private String getPassword(){
        return RestApplication.getRestClient().getPassword();
    }
    private String getUser(){
        return RestApplication.getRestClient().getUserName();
    }
}
