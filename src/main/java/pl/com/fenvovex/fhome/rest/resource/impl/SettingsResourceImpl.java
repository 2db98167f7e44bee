/*
 * Issues the system status, camera configuration and download test requests through a Retrofit
 * SettingsEndpoint, built from the shared REST client's adapter at construction. Every method
 * hands its call to doCall with the NetworkConnection the caller supplies, not
 * NetworkConnectionManager's current one. This lets a caller direct these requests at a chosen
 * connection.
 */
package pl.com.fenvovex.fhome.rest.resource.impl;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.rest.RestApplication;
import pl.com.fenvovex.fhome.rest.endpoint.SettingsEndpoint;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.model.BaseResponseBody;
import pl.com.fenvovex.fhome.rest.model.camera.CameraConfig;
import pl.com.fenvovex.fhome.rest.model.system.SystemStatus;
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;
import pl.com.fenvovex.fhome.rest.resource.SettingsResource;

import retrofit2.Call;

public class SettingsResourceImpl extends BaseResource implements SettingsResource {

    private final SettingsEndpoint endpoint = RestApplication.getRestClient()
                .adapter()
                .create(SettingsEndpoint.class);

    @Override
    public Call<SystemStatus> systemStatus(HttpCallbackListener<SystemStatus> listener, NetworkConnection nc, HttpRequestAdditionalParameters params) {
        // The endpoint method takes no arguments, so no password or user name is added to this
        // request here.
        Call<SystemStatus> call = endpoint.systemStatus();
        doCall(call, listener, nc, params);
        return call;
    }

    @Override
    public Call<CameraConfig> cameraConfig(HttpCallbackListener<CameraConfig> listener, NetworkConnection nc, HttpRequestAdditionalParameters params) {
        Call<CameraConfig> call = endpoint.cameraConfig();
        doCall(call, listener, nc, params);
        return call;
    }

    @Override
    public Call<BaseResponseBody> downloadTest(HttpCallbackListener<BaseResponseBody> listener, NetworkConnection nc, HttpRequestAdditionalParameters params) {
        // Only downloadTest reads from nc, taking its stored password, so nc must be non-null
        // here. The other two methods only forward nc to the handler.
        Call<BaseResponseBody> call = endpoint.downloadTest(nc.getPassword());
        doCall(call, listener, nc, params);
        return call;
    }
}
