/*
 * Fetches the system status over the panel manager's WebSocket connection or over REST, and
 * delivers it to the same HTTP-style listener in both cases, so callers need not know which
 * transport is in use.
 */
package pl.fenvovex.fhome.radio.utils;

import com.google.gson.Gson;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.resource.HttpStatus;
import pl.minebex.websocketcloudclient.data.SystemStatus;
import pl.minebex.websocketcloudclient.operation.OperationResultListener;
import pl.fenvovex.fhome.radio.FHomeApplication;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerV3;
import pl.fenvovex.fhome.radio.listener.SystemStatusHttpCallbackListener;

public class SystemStatusUtils {

	public static void checkSystemStatus(final SystemStatusHttpCallbackListener systemStatusHttpCallbackListener,
										 NetworkConnection connection) {
		// The cast below assumes that a panel manager reporting isWebSocket is a PanelManagerV3.
		if (FHomeApplication.getPanelManager().isWebSocket()){

			((PanelManagerV3) FHomeApplication.getPanelManager()).getSystemStatus(new OperationResultListener<SystemStatus>() {
				@Override
				public void success(SystemStatus systemStatus) {
					if (systemStatusHttpCallbackListener != null){

						// Serializing to JSON and parsing back converts the WebSocket SystemStatus
						// into the REST model by matching field names.
						Gson gson = new Gson();
						pl.com.fenvovex.fhome.rest.model.system.SystemStatus status = gson.fromJson(
								gson.toJson(systemStatus), pl.com.fenvovex.fhome.rest.model.system.SystemStatus.class);

						// A synthetic 200 status is passed, so listeners handle the result like a
						// successful HTTP response.
						systemStatusHttpCallbackListener.onResponseSuccess(status, HttpStatus.Factory.get(200),
								null);
					}
				}

				@Override
				public void failure(Throwable e) {
					if (systemStatusHttpCallbackListener != null){
						systemStatusHttpCallbackListener.onRequestError(e.getMessage(), e);
					}
				}
			});

		}else{
			FHomeApplication.getRestResourceManager().settingsResource().systemStatus(systemStatusHttpCallbackListener,
					connection, HttpRequestAdditionalParameters.Builder.empty());
		}
	}
}
