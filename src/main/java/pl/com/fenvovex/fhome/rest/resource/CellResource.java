/*
 * Contract for the cell configuration and cell list requests. Each method reports the outcome to
 * its listener and returns the Retrofit Call, so callers can cancel or inspect it.
 */
package pl.com.fenvovex.fhome.rest.resource;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.model.cell.CellList;
import pl.com.fenvovex.fhome.rest.model.config.Config;

import retrofit2.Call;

public interface CellResource {
    Call<Config> allConfigs(HttpCallbackListener<Config> listener, HttpRequestAdditionalParameters params);

    Call<CellList> allCells(NetworkConnection currentConnection, HttpCallbackListener<CellList> listener, HttpRequestAdditionalParameters params);
}
