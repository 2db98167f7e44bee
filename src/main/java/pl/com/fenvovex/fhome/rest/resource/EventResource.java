/*
 * Contract for posting an event and a value to one cell. The outcome arrives through the listener,
 * and the returned Call can be cancelled.
 */
package pl.com.fenvovex.fhome.rest.resource;

import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.model.BaseResponseBody;

import retrofit2.Call;

public interface EventResource {
    Call<BaseResponseBody> postEvent(String cellId, String value, String event, HttpCallbackListener<BaseResponseBody> listener, HttpRequestAdditionalParameters params);
}
