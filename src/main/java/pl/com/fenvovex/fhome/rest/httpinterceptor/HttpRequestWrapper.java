/*
 * Bundles what is needed to run one HTTP request: the retrofit Call, the callback listener, the
 * network connection, the response type, an argument map and the HttpRequestAdditionalParameters.
 * It is filled through the inner Builder and then read through getters. It has no setters, so its
 * fields change only through the Builder that holds it.
 */
package pl.com.fenvovex.fhome.rest.httpinterceptor;

import java.util.Map;

import okhttp3.ResponseBody;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;

import retrofit2.Call;

/**
 * The HttpRequestWrapper class is responsible for keeping parts describing http-request
 */
public class HttpRequestWrapper<T extends ResponseBody> {
    private Class<T> responseType;
    private Call<T> call;
    private HttpCallbackListener<T> callbackListener;
    private NetworkConnection networkConnection;
    private Map<String, Object> argsMap;
    private HttpRequestAdditionalParameters httpRequestAdditionalParameters;

    public Call<T> getCall() {
        return call;
    }

    public HttpCallbackListener<T> getCallbackListener() {
        return callbackListener;
    }

    public NetworkConnection getNetworkConnection() {
        return networkConnection;
    }

    public Class<T> getResponseType() {
        return responseType;
    }

    public Map<String, Object> getArgsMap() {
        return argsMap;
    }

    public HttpRequestAdditionalParameters getHttpRequestAdditionalParameters() {
        return httpRequestAdditionalParameters;
    }

    @Override
    public String toString() {
        // Unset fields print as null. The parameters object prints in Object's default form,
        // because its class does not override toString.
        return "HttpRequestWrapper{" +
                "responseType=" + responseType +
                ", call=" + call +
                ", callbackListener=" + callbackListener +
                ", networkConnection=" + networkConnection +
                ", argsMap=" + argsMap +
                ", httpRequestAdditionalParameters=" + httpRequestAdditionalParameters +
                '}';
    }

    /**
     * Builder is an inner, non-static class, so it is created from an existing wrapper, as
     * wrapper.new Builder(), and takes that wrapper's T. The wrapper it fills is a new one made in
     * its constructor, not the enclosing one.
     */
    public class Builder {
        private HttpRequestWrapper<T> instance;

        public Builder() {
            this.instance = new HttpRequestWrapper<>();
        }

        public Builder call(Call<?> call) {
            // The cast is unchecked and erased at runtime, so this line never throws. The caller
            // must pass a Call whose body type is T, and the same holds for callbackListener
            // below.
            this.instance.call = (Call<T>) call;
            return this;
        }

        public Builder callbackListener(HttpCallbackListener<?> callbackListener) {
            this.instance.callbackListener = (HttpCallbackListener<T>) callbackListener;
            return this;
        }

        public Builder networkConnection(NetworkConnection networkConnection) {
            this.instance.networkConnection = networkConnection;
            return this;
        }

        public Builder responseType(Class<T> responseType) {
            this.instance.responseType = responseType;
            return this;
        }

        public Builder argsMap(Map<String, Object> argsMap) {
            this.instance.argsMap = argsMap;
            return this;
        }

        public Builder httpRequestAdditionalParameters(HttpRequestAdditionalParameters additionalParameters) {
            this.instance.httpRequestAdditionalParameters = additionalParameters;
            return this;
        }

        public HttpRequestWrapper<T> get() {
            return instance;
        }
    }
}
