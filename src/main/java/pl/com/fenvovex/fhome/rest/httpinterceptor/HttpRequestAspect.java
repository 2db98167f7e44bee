/*
 * Provides two checks on an intercepted request method, plus a value holder for data gathered
 * before its result. validateMethodArguments rejects a missing HttpRequestAdditionalParameters,
 * and validateMethodResult rejects a result that is not a retrofit Call. Both throw
 * IllegalArgumentException with messages naming the HttpRequest annotation. BeforeResultWrapper is
 * filled through its Builder and read back through its getters.
 */
package pl.com.fenvovex.fhome.rest.httpinterceptor;

import java.util.Map;

import okhttp3.ResponseBody;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;

import retrofit2.Call;

public class HttpRequestAspect {
    private final String TAG = HttpRequestAspect.class.getSimpleName();

    private void validateMethodArguments(HttpRequestAdditionalParameters extraParam) {
        if (extraParam == null) {
            throw new IllegalArgumentException(String.format("HttpRequestAdditionalParameters argument not recognized. " +
                            "probably method with annotation @%s does not have required %s parameter ",
                    HttpRequest.class.getName(),
                    HttpRequestAdditionalParameters.class.getName()));
        }
    }

    private void validateMethodResult(Object result) {
        // instanceof is false for null, so a null result fails here just as a result of another
        // type does.
        if (!(result instanceof Call)) {
            throw new IllegalArgumentException(String.format("method with annotation @%s must return %s class instance ",
                    HttpRequest.class.getName(),
                    Call.class.getName()));
        }
    }

    /**
     * Groups the raw method arguments, the network connection, the callback listener and the
     * argument map so they travel as one value. Any field the Builder leaves unset stays null.
     */
    private static class BeforeResultWrapper {
        private Object[] methodArguments;
        private NetworkConnection networkConnection;
        private HttpCallbackListener<? extends ResponseBody> callbackListener;
        private Map<String, Object> argsMap;

        public Object[] getMethodArguments() {
            return methodArguments;
        }

        public NetworkConnection getNetworkConnection() {
            return networkConnection;
        }

        public HttpCallbackListener<? extends ResponseBody> getCallbackListener() {
            return callbackListener;
        }

        public Map<String, Object> getArgsMap() {
            return argsMap;
        }

        public static class Builder {
            private BeforeResultWrapper wrapper;

            /**
             * Each Builder owns exactly one wrapper, made here, and get returns that same object
             * rather than a copy.
             */
            public Builder() {
                wrapper = new BeforeResultWrapper();
            }

            public Builder methodArguments(Object[] methodArguments) {
                this.wrapper.methodArguments = methodArguments;
                return this;
            }

            public Builder networkConnection(NetworkConnection networkConnection) {
                this.wrapper.networkConnection = networkConnection;
                return this;
            }

            public Builder callbackListener(HttpCallbackListener<? extends ResponseBody> callbackListener) {
                this.wrapper.callbackListener = callbackListener;
                return this;
            }

            public Builder argsMap(Map<String, Object> argsMap) {
                this.wrapper.argsMap = argsMap;
                return this;
            }

            public BeforeResultWrapper get() {
                return wrapper;
            }
        }
    }

}
