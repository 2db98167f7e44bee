/*
 * Contract for server-level requests: system status, camera configuration and a download test.
 * Unlike the other resources, every method here takes the NetworkConnection explicitly. The
 * implementation forwards it to the request handler, and downloadTest also reads its password from
 * it.
 */
package pl.com.fenvovex.fhome.rest.resource;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.model.BaseResponseBody;
import pl.com.fenvovex.fhome.rest.model.camera.CameraConfig;
import pl.com.fenvovex.fhome.rest.model.system.SystemStatus;

import retrofit2.Call;

public interface SettingsResource {
    Call<SystemStatus> systemStatus(HttpCallbackListener<SystemStatus> listener, NetworkConnection nc, HttpRequestAdditionalParameters params);

    Call<CameraConfig> cameraConfig(HttpCallbackListener<CameraConfig> listener, NetworkConnection nc, HttpRequestAdditionalParameters params);

    Call<BaseResponseBody> downloadTest(HttpCallbackListener<BaseResponseBody> listener, NetworkConnection nc, HttpRequestAdditionalParameters params);
}
