/*
 * Retrofit interface for panel data: listing all panels, reading one panel's configuration and
 * reading one panel's status.
 */
package pl.com.fenvovex.fhome.rest.endpoint;

import pl.com.fenvovex.fhome.rest.model.config.Config;
import pl.com.fenvovex.fhome.rest.model.panel.PanelStatus;
import pl.com.fenvovex.fhome.rest.model.panel.allpanels.AllPanels;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PanelEndpoint {
  /**
   * Retrofit leaves out a query parameter whose value is null, so passing a null address sends
   * only the password.
   */
  @GET("allpanels") Call<AllPanels> all(@Query("password") String userPass,
      @Query("address") String address);

  @GET("panelconfig") Call<Config> config(@Query("id") String id,
      @Query("password") String userPass, @Query("address") String address);

  /**
   * Same panel id and credentials as the assets status call, plus an address parameter.
   */
  @GET("panelstatus") Call<PanelStatus> status(@Query("id") String panelId,
      @Query("password") String userPass, @Query("user") String userName,
      @Query("address") String address);
}
