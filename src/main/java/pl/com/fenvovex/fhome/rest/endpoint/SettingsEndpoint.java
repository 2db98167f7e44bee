/*
 * Retrofit interface for a download test, system status and camera configuration calls.
 */
package pl.com.fenvovex.fhome.rest.endpoint;

import pl.com.fenvovex.fhome.rest.model.BaseResponseBody;
import pl.com.fenvovex.fhome.rest.model.camera.CameraConfig;
import pl.com.fenvovex.fhome.rest.model.system.SystemStatus;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SettingsEndpoint {
  /**
   * Only this call sends a password.
   */
  @GET("downloadtest") Call<BaseResponseBody> downloadTest(@Query("password") String userPass);

  /**
   * Takes no parameters, so the request carries no credentials in its query string.
   */
  @GET("systemstatus") Call<SystemStatus> systemStatus();

  @GET("camconf") Call<CameraConfig> cameraConfig();
}
