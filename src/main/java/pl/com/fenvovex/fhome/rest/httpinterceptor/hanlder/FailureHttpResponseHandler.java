/*
 * Turns a failed response's status code into an HttpStatus for callbacks, cancelling every
 * outstanding request and updating the shared connection status on the way. It also holds the
 * static checks onSuccess uses to classify status codes.
 */
package pl.com.fenvovex.fhome.rest.httpinterceptor.hanlder;

import org.greenrobot.eventbus.EventBus;

import pl.com.fenvovex.fhome.db.manager.ConnectionStatus;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.rest.RestApplication;
import pl.com.fenvovex.fhome.rest.event.AppVersionChangedEvent;
import pl.com.fenvovex.fhome.rest.resource.HttpStatus;

public class FailureHttpResponseHandler {

    private final EventBus eventBus;

    public FailureHttpResponseHandler() {
        eventBus = EventBus.getDefault();
    }

    /**
     * AUTHORIZATION_FAILED gives 401 and that status. APP_VERSION_CHANGED gives 400 with no status
     * change and an optional AppVersionChangedEvent. Any other code, including INVALID_PASSWORD
     * and plain HTTP errors, gives FAILED and 500. Example: HTTP 503 becomes 500 "unknown error".
     */
    public HttpStatus handleFailureResponse(int homerStatusCode, boolean isPostEvent) {
        NetworkConnectionManager networkConnectionManager = NetworkConnectionManager.instance();
        RestApplication.getRestClient().cancelAllRequests();

        switch (homerStatusCode) {
            case HomerHttpResponseStatusCode.AUTHORIZATION_FAILED:
                networkConnectionManager.setConnectionStatus(ConnectionStatus.AUTHORIZATION_FAILED);
                return HttpStatus.Factory.get(401, false);
            case HomerHttpResponseStatusCode.APP_VERSION_CHANGED:
                if (isPostEvent) {
                    eventBus.post(new AppVersionChangedEvent());
                }
                return HttpStatus.Factory.get(400, "app version changed", false);
            default:
                networkConnectionManager.setConnectionStatus(ConnectionStatus.FAILED);
                return HttpStatus.Factory.get(500, "unknown error", false);
        }
    }

    /**
     * onSuccess checks this only after the response passed as OK, to divert it to
     * ServerVersionChangedEvent.
     */
    public static boolean homerVersionChanged(int homerStatusCode) {
        return homerStatusCode == HomerHttpResponseStatusCode.APP_VERSION_CHANGED || homerStatusCode == HomerHttpResponseStatusCode.ERROR_404_NOT_FOUND;
    }


    /**
     * Only these two codes mark a response as failed even when its HTTP code says success.
     */
    public static boolean isFailed(int homerStatusCode) {
        return homerStatusCode == HomerHttpResponseStatusCode.AUTHORIZATION_FAILED || homerStatusCode == HomerHttpResponseStatusCode.INVALID_PASSWORD;
    }
}
