/*
 * Issues the cell configuration and cell list requests through a Retrofit CellEndpoint, created
 * from the shared REST client's adapter when the object is constructed. Both methods read the
 * password from NetworkConnectionManager and the user name from the REST client. They then build
 * the call, pass it to doCall with NetworkConnectionManager's current connection, and return it.
 */
package pl.com.fenvovex.fhome.rest.resource.impl;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.rest.RestApplication;
import pl.com.fenvovex.fhome.rest.endpoint.CellEndpoint;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.model.cell.CellList;
import pl.com.fenvovex.fhome.rest.model.config.Config;
import pl.com.fenvovex.fhome.rest.resource.CellResource;
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;

import retrofit2.Call;

public class CellResourceImpl extends BaseResource implements CellResource {
    private static final String TAG = CellResourceImpl.class.getSimpleName();

    /**
     * Created once, from whatever adapter the client returns at construction time.
     * RestResourceManager replaces this object after each configuration update.
     */
    private final CellEndpoint endpoint = RestApplication.getRestClient()
                .adapter()
                .create(CellEndpoint.class);

    @Override
    public Call<Config> allConfigs(HttpCallbackListener<Config> listener, HttpRequestAdditionalParameters params) {
        // The password and the user name come from two different sources, so both
        // NetworkConnectionManager and the REST client must be set up before this call.
        final String password = NetworkConnectionManager.instance().getCurrentPassword();
        final String userName = RestApplication.getRestClient().getUserName();

        Call<Config> call = endpoint.allConfigs(password, userName);
        doCall(call, listener, NetworkConnectionManager.instance().getCurrentConnection(), params);
        return call;
    }

    @Override
    public Call<CellList> allCells(NetworkConnection currentConnection, HttpCallbackListener<CellList> listener, HttpRequestAdditionalParameters params) {
        final String password = NetworkConnectionManager.instance().getCurrentPassword();
        final String userName = RestApplication.getRestClient().getUserName();

        Call<CellList> call = endpoint.allCells(password, userName);
        doCall(call, listener, NetworkConnectionManager.instance().getCurrentConnection(), params);
        return call;
    }
}
