/*
 * Retrofit interface with one call that requests a panel status, passing panel id, password and
 * user as query parameters.
 */
package pl.com.fenvovex.fhome.rest.endpoint;

import pl.com.fenvovex.fhome.rest.model.panel.PanelStatus;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AssetsEndpoint {
  @GET Call<PanelStatus> status(
      @Query("id") String panelId,
      @Query("password") String userPass,
      @Query("user") String userName
  );
}
