/*
 * Retrofit interface with two GET calls that each send the same password and user query pair.
 */
package pl.com.fenvovex.fhome.rest.endpoint;

import pl.com.fenvovex.fhome.rest.model.cell.CellList;
import pl.com.fenvovex.fhome.rest.model.config.Config;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CellEndpoint {
  /**
   * Relative paths resolve against the adapter's base URL, which ends in /api/, giving for example
   * …/api/statustouches.
   */
  @GET("statustouches") Call<CellList> allCells(@Query("password") String userPass,
      @Query("user") String userLogin);

  @GET("touches") Call<Config> allConfigs(@Query("password") String userPass,
      @Query("user") String userLogin);
}
