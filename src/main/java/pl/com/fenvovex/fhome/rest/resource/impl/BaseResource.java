/*
 * Shared base of the resource implementations. doCall hands a built Retrofit call to the default
 * request handler, together with the listener, the connection, the extra parameters and a map of
 * the call's query parameters.
 */
package pl.com.fenvovex.fhome.rest.resource.impl;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestWrapper;
import pl.com.fenvovex.fhome.rest.httpinterceptor.hanlder.DefaultHttpRequestHandler;
import pl.com.fenvovex.fhome.rest.httpinterceptor.hanlder.HttpRequestHandler;
import pl.com.fenvovex.fhome.rest.model.BaseResponseBody;
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;

import retrofit2.Call;

public class BaseResource {

    void doCall(Call<? extends BaseResponseBody> call, HttpCallbackListener<? extends ResponseBody> listener, NetworkConnection currentConnection, HttpRequestAdditionalParameters requestAdditionalParameters){
        HttpRequestHandler handler = DefaultHttpRequestHandler.Factory.get();
        Map<String, Object> tmpMap = new HashMap<>();

        // copy the request's query parameters into the args map
        for(int i=0; i< call.request().url().queryParameterNames().size(); i++) {
            // Name and value are read at the same index, so each query parameter becomes one map
            // entry. For example, ?id=5&pwd=x gives {id=5, pwd=x}.
            tmpMap.put(call.request().url().queryParameterName(i), call.request().url().queryParameterValue(i));
        }

        // Execution and listener callbacks are delegated to the handler. Builder is an inner
        // class, which is why a fresh HttpRequestWrapper instance is needed to create it.
        handler.handle(new HttpRequestWrapper().new Builder()
                .callbackListener(listener)
                .call(call)
                .networkConnection(currentConnection)
                .argsMap(tmpMap)
                .httpRequestAdditionalParameters(requestAdditionalParameters)
                .get()
        );
    }

}
