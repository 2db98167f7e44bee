/*
 * Receives request outcomes: a parsed body on success, content and status on an HTTP error, or a
 * message and throwable when the request itself fails.
 */
package pl.com.fenvovex.fhome.rest.resource;

import java.util.Map;

import okhttp3.ResponseBody;

public interface HttpCallbackListener<T extends ResponseBody> {

    Class<T> getResponseClass();

    void onResponseSuccess(T response, HttpStatus httpStatus, Map<String, Object> additionalParameters);

    void onResponseError(String content, Throwable throwable, HttpStatus httpStatus);

    void onRequestError(String message, Throwable throwable);
}
