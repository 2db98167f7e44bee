/*
 * Checks whether the current connection's credentials are accepted and reports the outcome through
 * ResultListener. When the panel manager works over a web socket, it asks PanelManagerV3 for
 * touches. Otherwise it sends the REST downloadTest request for the given network connection.
 * Every callback tolerates a null listener and then only logs.
 */
package pl.fenvovex.fhome.radio.grid.managers;

import android.util.Log;

import com.fenvovex.fhomeradio.common.CommonApplication;

import java.net.HttpURLConnection;
import java.util.Map;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.httpinterceptor.hanlder.HomerHttpResponseStatusCode;
import pl.com.fenvovex.fhome.rest.model.BaseResponseBody;
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;
import pl.com.fenvovex.fhome.rest.resource.HttpStatus;
import pl.minebex.websocketcloudclient.data.Touches;
import pl.minebex.websocketcloudclient.operation.OperationResultListener;
import pl.fenvovex.fhome.radio.grid.EditorApplication;

public class AuthenticationManager {
    private static final String TAG = AuthenticationManager.class.getSimpleName();

    /**
     * onSuccess means the check was accepted. onFailed means it was refused or, on the web socket
     * path, that the call failed. onError covers REST errors other than an unauthorized reply, and
     * the throwable passed to it may be null.
     */
    public interface ResultListener {
        void onSuccess();
        void onFailed();
        void onError(Throwable e);
    }

    public void checkAuthentication(final NetworkConnection networkConnection, final ResultListener listener) {
        // Precondition: when isWebSocket() is true, the panel manager must be a PanelManagerV3, or
        // the cast below throws ClassCastException.
        if (EditorApplication.getPanelManager().isWebSocket()) {
            ((PanelManagerV3) EditorApplication.getPanelManager()).getTouches(new OperationResultListener<Touches>() {
                @Override
                public void success(Touches touches) {
                    // The check is accepted when the status flag is set, or else when the status
                    // text is "ok" in any case, such as "OK". A null touches result or any other
                    // text goes to onFailed.
                    if (listener != null && touches != null && (touches.isStatus() || touches.getStatusText().toLowerCase().equals("ok"))) {
                        listener.onSuccess();
                    } else {
                        if (listener != null) {
                            listener.onFailed();
                        }
                    }
                }

                @Override
                public void failure(Throwable throwable) {
                    // On this path a failed call counts as a refusal and reaches onFailed, never
                    // onError.
                    Log.d(TAG, "downloadTest() failure()", throwable);
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
            });
        } else {
            CommonApplication.getRestResourceManager().settingsResource().downloadTest(new HttpCallbackListener<BaseResponseBody>() {
                @Override
                public Class<BaseResponseBody> getResponseClass() {
                    return BaseResponseBody.class;
                }

                @Override
                public void onResponseSuccess(BaseResponseBody response, HttpStatus httpStatus, Map<String, Object> headers) {
                    Log.d(TAG, String.format("authentication check - downloadTest success. response: [%s], status: [%s]",
                            response, httpStatus.getMessage()));
                    // The server puts its own result code in the status text, and that text is
                    // parsed as an integer.
                    int statusCode;
                    try {
                        statusCode = Integer.valueOf(response.getStatusText());
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "authentication check - can not parse status code");
                        // Status text that is not a number, such as "ok", is treated as HTTP 200
                        // and so ends in onSuccess.
                        statusCode = HttpURLConnection.HTTP_OK;
                    }

                    // Only the INVALID_PASSWORD code refuses the check; any other parsed code
                    // counts as success. The else-if repeats the inverted test, so a null listener
                    // skips both branches.
                    if (listener != null && statusCode == HomerHttpResponseStatusCode.INVALID_PASSWORD) {
                        listener.onFailed();
                    } else if (listener != null && statusCode != HomerHttpResponseStatusCode.INVALID_PASSWORD){
                        listener.onSuccess();
                    }
                }

                // HTTP and request errors go to onError, apart from a check the server refuses as
                // unauthorized (onFailed). The error passed on may be null.
                @Override
                public void onResponseError(String responseMessage, Throwable error, HttpStatus httpStatus) {
                    String errorMessage = (error != null) ? error.getMessage() : null;
                    String httpStatusMessage = (httpStatus != null) ? httpStatus.getMessage() : null;
                    Log.e(TAG, String.format("authentication check - downloadTest response error. message: [%s], error: [%s], status: [%s]",
                            responseMessage, errorMessage, httpStatusMessage));
                    if (listener != null && httpStatus != null && httpStatus.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        listener.onFailed();
                    } else if (listener != null) {
                        listener.onError(error);
                    }
                }

                @Override
                public void onRequestError(String responseMessage, Throwable error) {
                    // A request that got no response always reports onError, passing the error on
                    // as given.
                    String errorMessage = (error != null) ? error.getMessage() : null;
                    Log.e(TAG, String.format("authentication check - downloadTest request error. message: [%s], error: [%s]",
                            responseMessage, errorMessage));
                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            }, networkConnection, new HttpRequestAdditionalParameters.Builder().checkMaxRequestErrors(false).get());
        }
    }
}
