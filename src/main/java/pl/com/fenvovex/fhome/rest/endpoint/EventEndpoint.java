/*
 * Retrofit interface that sends an event as a GET request to the xevent path.
 */
package pl.com.fenvovex.fhome.rest.endpoint;

import pl.com.fenvovex.fhome.rest.model.BaseResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface EventEndpoint {
  /**
   * Unlike the other endpoints, no user parameter is sent, only the password.
   */
  @GET("xevent") Call<BaseResponseBody> postEvent(@Query("id") String panelId,
      @Query("value") String eventValue, @Query("type") String eventType,
      @Query("password") String userPass);
}
