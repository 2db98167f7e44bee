/*
 * Routes each wrapped Retrofit call to its network connection's LAN or WAN address, based on which
 * Android interface is connected. It then sends the call through the shared request queue or
 * directly through Retrofit's asynchronous enqueue. handle reads the interface state, may reset
 * the connection's tries and last address type, picks an address type, and records the chosen IP
 * on the connection, passing it to NetworkConnectionManager.update only when it changed. Both
 * dispatch paths end in onSuccess or onFailed, which maintain the connection's error count, the
 * shared connection status and the reconnect flag, and post events on the default EventBus.
 * Factory shares one instance, so the interface fields and the reconnect flag carry over between
 * requests.
 */
package pl.com.fenvovex.fhome.rest.httpinterceptor.hanlder;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.net.SocketTimeoutException;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import pl.com.fenvovex.fhome.db.DbApplication;
import pl.com.fenvovex.fhome.db.customtype.AddressType;
import pl.com.fenvovex.fhome.db.customtype.ServerRemoteAccessMode;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.event.ServerVersionChangedEvent;
import pl.com.fenvovex.fhome.db.manager.ConnectionStatus;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.rest.RestApplication;
import pl.com.fenvovex.fhome.rest.event.networkstate.ConnectionAddressTypeChangeEvent;
import pl.com.fenvovex.fhome.rest.event.networkstate.LanAddressLostEvent;
import pl.com.fenvovex.fhome.rest.event.networkstate.NetworkOKEvent;
import pl.com.fenvovex.fhome.rest.event.networkstate.NetworkStateChangedEvent;
import pl.com.fenvovex.fhome.rest.exception.HttpRequestException;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestWrapper;
import pl.com.fenvovex.fhome.rest.httpinterceptor.RequestType;
import pl.com.fenvovex.fhome.rest.httpinterceptor.queue.DefaultHttpRequestQueueManager;
import pl.com.fenvovex.fhome.rest.httpinterceptor.queue.QueuedHttpRequestResultListener;
import pl.com.fenvovex.fhome.rest.model.BaseResponseBody;
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;
import pl.com.fenvovex.fhome.rest.resource.HttpStatus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static pl.com.fenvovex.fhome.db.customtype.AddressType.LAN;
import static pl.com.fenvovex.fhome.db.customtype.AddressType.PROXY;
import static pl.com.fenvovex.fhome.db.customtype.AddressType.UNKNOWN;
import static pl.com.fenvovex.fhome.db.customtype.AddressType.WAN;

public class DefaultHttpRequestHandler extends HttpRequestHandler {

    private final String TAG = DefaultHttpRequestHandler.class.getSimpleName();

    /**
     * Created lazily by Factory.get; the private constructor means no other code can build a
     * second handler.
     */
    private static DefaultHttpRequestHandler instance;

    /**
     * Set by readNetworkState to ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, or -1 when neither is
     * connected; compared with the connection's last interface to decide whether address selection
     * starts over.
     */
    private int prefferedInterface = -1;

    /**
     * Holds the interface from the previous readNetworkState call so NetworkStateChangedEvent
     * fires only on a change; it starts at -1 like prefferedInterface, so no event fires on the
     * first read when nothing is connected.
     */
    private int previousInterface = -1;

    /**
     * Set when a LanAddressLostEvent is posted and cleared only by a successful response that is
     * not a version change, so one run of failures posts that event once.
     */
    private boolean isLanReconnecting = false;

    private final ConnectivityManager connectivityManager = (ConnectivityManager) DbApplication.context().getSystemService(Context.CONNECTIVITY_SERVICE);

    /**
     * Refreshed on every readNetworkState call; null when the device reports no network of this
     * type.
     */
    private NetworkInfo wifiInfo;

    private NetworkInfo mobileInfo;

    /**
     * Holds the last type selected in handle; it is updated even when the request does not want
     * events posted, so a later request that does want them only sees a change against this value.
     */
    private AddressType lasAddressType;

    private final EventBus eventBus = EventBus.getDefault();

    private DefaultHttpRequestHandler() {
    }

    /**
     * pass {@link HttpRequestWrapper} instance
     *
     * @param httpRequestWrapper - {@link HttpRequestWrapper} for preferred address type
     */
    @Override
    public <T extends ResponseBody> void handle(HttpRequestWrapper<T> httpRequestWrapper) {

        NetworkConnection connection = httpRequestWrapper.getNetworkConnection();

        // With no connection there is no address to choose, so the call is neither sent nor
        // reported to its callback listener.
        if (connection == null) {
            Log.e(TAG, "doOperation: connection is null");
            return;
        }

        // Must run before the reset check below, because it refreshes prefferedInterface.
        readNetworkState();

        // Starts selection over when the interface changed since this connection was last used, or
        // when it is on WAN and has reached 3 errors or 5 tries. Setting UNKNOWN matters because
        // selectAddressType will not pick LAN while the last type is WAN or PROXY. Example: on
        // Wi-Fi, last type WAN, error count 3, so it resets and LAN is chosen if a LAN address is
        // set.
        if (prefferedInterface != connection.getLastInterface()
                || (isWan(connection) && exceededMaxWanErrors(connection))
                || (isWan(connection) && exceededMaxTries(connection))) {
            connection.setTriesCount(0);
            connection.setLastAddressType(UNKNOWN);
        }

        // Stored so the next request on the same interface skips the reset above.
        connection.setLastInterface(prefferedInterface);

        AddressType addressType = selectAddressType(connection,
                httpRequestWrapper.getHttpRequestAdditionalParameters().isForceWAN(),
                httpRequestWrapper.getHttpRequestAdditionalParameters().isForceLAN());

        Log.d(TAG, "selected address type=" + addressType);

        // Compared before PROXY is mapped to LAN, so PROXY and LAN count as different types here.
        if (lasAddressType != addressType) {
            lasAddressType = addressType;
            if (httpRequestWrapper.getHttpRequestAdditionalParameters().isPostErrorEvents()) {
                eventBus.post(new ConnectionAddressTypeChangeEvent(addressType));
            }
        }

        if (addressType.equals(PROXY)) {
            addressType = LAN;
        }

        String addressToConnect = null;

        // Only the WAN branch counts tries; LAN requests leave triesCount unchanged.
        if (addressType.equals(LAN)) {
            addressToConnect = connection.getLanAddress();
        } else if (addressType.equals(WAN)) {
            if (!ServerRemoteAccessMode.WAN.equals(connection.getRemoteAccessMode())) {

                if (connection.getCanUpdateLanAddress()) {
                    if (connection.getErrorCount() > 10 && !isLanReconnecting) {
                        connection.setCanUpdateLanAddress(false);
                        isLanReconnecting = true;
                        eventBus.post(new LanAddressLostEvent());
                    }
                }

                Log.w(TAG, "returning from handleRequest because of !ServerRemoteAccessMode.WAN.equals(connection.getRemoteAccessMode())");
                return;
            }
            addressToConnect = connection.getWanAddress();
            // exceededMaxTries resets at 5, so after five WAN requests in a row the next handle
            // call reconsiders LAN.
            connection.setTriesCount(connection.getTriesCount() + 1);
        } else {
            // UNKNOWN lands here: status is set to FAILED, addressToConnect stays null, and the
            // call is still dispatched below.
            Log.e(TAG, "addressType is not recognized. continuing anyway");
            NetworkConnectionManager.instance().setConnectionStatus(ConnectionStatus.FAILED);
        }

        // Updates the stored connection only when the target IP or address type changed, not on
        // every request. With UNKNOWN, the null address never equals a stored IP, so it is
        // recorded.
        if (TextUtils.isEmpty(connection.getLastKnownIP())
                || !connection.getLastKnownIP().equals(addressToConnect)
                || connection.getLastAddressType() != addressType) {

            connection.setLastKnownIP(addressToConnect);
            connection.setLastAddressType(addressType);

            NetworkConnectionManager.instance().update(connection);
        }

        // handle only chooses and records the address; the wrapped call itself is dispatched as
        // built.
        handleCall(httpRequestWrapper);
    }

    /**
     * Five WAN tries trigger the reset in handle and getAddressType.
     */
    private boolean exceededMaxTries(NetworkConnection connection) {
        return connection != null
                && connection.getTriesCount() >= 5;
    }

    /**
     * Three errors while on WAN trigger the same reset.
     */
    private boolean exceededMaxWanErrors(NetworkConnection c) {
        return c != null
                && c.getErrorCount() >= 3;
    }

    private boolean isWan(NetworkConnection c) {
        return c != null
                && c.getLastAddressType().equals(WAN);
    }

    /**
     * Wi-Fi wins over mobile when both report connected; a NetworkStateChangedEvent carries the
     * new and old values whenever they differ.
     */
    private void readNetworkState() {
        wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (wifiInfo != null && wifiInfo.isConnected()) {
            prefferedInterface = ConnectivityManager.TYPE_WIFI;
        } else if (mobileInfo != null && mobileInfo.isConnected()) {
            prefferedInterface = ConnectivityManager.TYPE_MOBILE;
        } else {
            prefferedInterface = -1;
        }


        if (prefferedInterface != previousInterface) {
            eventBus.post(new NetworkStateChangedEvent(prefferedInterface, previousInterface));
        }

        // Updated after the comparison, so the event receives the previous value rather than the
        // new one twice.
        previousInterface = prefferedInterface;
    }

    /**
     * Picks a type in this order. An early check returns UNKNOWN when WAN is needed (forced or on
     * mobile data) in WAN remote-access mode but the WAN address is empty, even if forceLAN is
     * also set, or when LAN is forced with no LAN address. Otherwise a forced LAN with an address
     * gives LAN. Forced WAN or mobile gives WAN only in WAN mode with an address. On Wi-Fi or no
     * network, LAN is preferred unless the last type was WAN or PROXY, then WAN if allowed.
     * Example: Wi-Fi, both addresses, last type WAN gives WAN.
     */
    private AddressType selectAddressType(NetworkConnection connection, Boolean forceWAN, Boolean forceLAN) {

        if (
                ((forceWAN || prefferedInterface == ConnectivityManager.TYPE_MOBILE)
                        && TextUtils.isEmpty(connection.getWanAddress())
                        && ServerRemoteAccessMode.WAN.equals(connection.getRemoteAccessMode()))
                ||
                (forceLAN && TextUtils.isEmpty(connection.getLanAddress()))
        ) {
            return UNKNOWN;
        } else {
            if (forceLAN && !TextUtils.isEmpty(connection.getLanAddress())) {
                return LAN;
            } else if (forceWAN || prefferedInterface == ConnectivityManager.TYPE_MOBILE) {
                if (ServerRemoteAccessMode.WAN.equals(connection.getRemoteAccessMode()) && !TextUtils.isEmpty(connection.getWanAddress())) {
                    return WAN;
                }

                return UNKNOWN;
            } else {
                if (!TextUtils.isEmpty(connection.getLanAddress()) && connection.getLastAddressType() != WAN && connection.getLastAddressType() != PROXY) {
                    return LAN;
                }

                if (!TextUtils.isEmpty(connection.getWanAddress()) && ServerRemoteAccessMode.WAN.equals(connection.getRemoteAccessMode())) {
                    return WAN;
                }

                return UNKNOWN;
            }
        }
    }

    private <T extends ResponseBody> void handleCall(HttpRequestWrapper<T> httpRequestWrapper) {
        if (httpRequestWrapper.getHttpRequestAdditionalParameters().isQueued()) {
            addToQueue(httpRequestWrapper);
        } else {
            enqueue(httpRequestWrapper);
        }
    }

    /**
     * Queued calls go through DefaultHttpRequestQueueManager. Every failure goes straight to
     * onFailed, without the timeout, cancellation and error-limit filtering that enqueue applies.
     * Responses skip enqueue's early error-count reset, so a failed response adds one to the
     * existing count.
     */
    private <T extends ResponseBody> void addToQueue(HttpRequestWrapper<T> requestWrapper) {
        NetworkConnectionManager networkConnectionManager = NetworkConnectionManager.instance();
        NetworkConnection connection = requestWrapper.getNetworkConnection();
        HttpCallbackListener callbackListener = requestWrapper.getCallbackListener();
        RequestType requestType = requestWrapper.getHttpRequestAdditionalParameters().getRequestType();

        QueuedHttpRequestResultListener listener = new QueuedHttpRequestResultListener<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                onSuccess(response, requestWrapper, networkConnectionManager, connection, callbackListener);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                DefaultHttpRequestHandler.this.onFailed(t, connection, callbackListener, requestWrapper);
            }

            @Override
            public void onStringResponse(HttpRequestWrapper<T> httpRequestWrapper, String response) {
            }
        };

        // The listener captures the connection and callback now, so results are reported against
        // the state at the time of queuing.
        DefaultHttpRequestQueueManager.instance().addCall(requestWrapper, listener, requestType);
    }

    /**
     * Sends the call directly. On any response, including an error response, the error count is
     * reset before onSuccess, so an error response leaves it at 1. Example: count 7 becomes 0,
     * then 1.
     */
    private <T extends ResponseBody> void enqueue(HttpRequestWrapper<T> requestWrapper) {
        NetworkConnectionManager networkConnectionManager = NetworkConnectionManager.instance();
        NetworkConnection connection = requestWrapper.getNetworkConnection();
        HttpCallbackListener callbackListener = requestWrapper.getCallbackListener();

        requestWrapper.getCall().enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                setErrorCount(connection, 0);
                onSuccess(response, requestWrapper, networkConnectionManager, connection, callbackListener);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // A timeout reports the error but leaves the error count alone and does not cancel
                // other requests.
                if (t != null && t instanceof SocketTimeoutException) {
                    onRequestTimeout(t, callbackListener, requestWrapper);
                } else if (t != null && t instanceof SSLHandshakeException) {
                    onFailed(t, connection, callbackListener, requestWrapper);
                } else {
                    boolean checkMaxRequestErrors = requestWrapper.getHttpRequestAdditionalParameters().isCheckMaxRequestErrors();
                    // Cancelled calls and closed sockets reset the error count instead of adding
                    // to it.
                    if (isCancelled(t) || isSocketClosed(t)) {
                        setErrorCount(connection, 0);
                    } else {
                        // With checkMaxRequestErrors on, callers hear of failures only once more
                        // than 10 have accumulated. onFailed already increments, and the line
                        // after increments again, so a reported failure adds 2. Example: count 11
                        // becomes 12, then 13.
                        if (!checkMaxRequestErrors || connection.getErrorCount() > 10) {
                            onFailed(t, connection, callbackListener, requestWrapper);
                        }
                        setErrorCount(connection, connection.getErrorCount() + 1);
                    }
                }
            }
        });
    }

    /**
     * Passes status 2 to the connection manager only if the request asks for its status to be set;
     * no other requests are cancelled.
     */
    private <T extends ResponseBody> void onRequestTimeout(Throwable t, HttpCallbackListener<T> callbackListener, HttpRequestWrapper<T> requestWrapper) {
        HttpRequestAdditionalParameters additionalParameters = requestWrapper.getHttpRequestAdditionalParameters();
        if (additionalParameters.isSetConnectionStatusOnResponse()) {
            boolean isPostEvent = additionalParameters.isPostErrorEvents();
            NetworkConnectionManager.instance().setConnectionStatus(2, isPostEvent);
        }

        if (callbackListener != null) {
            callbackListener.onRequestError(t.getMessage(), t);
        }
    }

    /**
     * Cancels every outstanding request on the rest client, sets status 2, counts the error and
     * reports it. The count is raised before the check below, so the failure that takes it past 10
     * posts LanAddressLostEvent, unless a reconnect is already pending.
     */
    private <T extends ResponseBody> void onFailed(Throwable t, NetworkConnection connection, HttpCallbackListener<T> callbackListener, HttpRequestWrapper<T> requestWrapper) {
        Log.d(TAG, "onFailed()");
        RestApplication.getRestClient().cancelAllRequests();
        boolean isPostEvent = requestWrapper.getHttpRequestAdditionalParameters().isPostErrorEvents();
        NetworkConnectionManager.instance().setConnectionStatus(2, isPostEvent);
        setErrorCount(connection, connection.getErrorCount() + 1);
        if (callbackListener != null) {
            callbackListener.onRequestError(t.getMessage(), t);
        }

        if (isPostEvent && connection.getErrorCount() > 10 && !isLanReconnecting) {
            isLanReconnecting = true;
            eventBus.post(new LanAddressLostEvent());
        }
    }

    /**
     * Starts from the HTTP code. If the body is a BaseResponseBody whose status text is all
     * digits, that number replaces it, and only AUTHORIZATION_FAILED or INVALID_PASSWORD make it
     * not OK. Example: HTTP 200 with status text for AUTHORIZATION_FAILED takes the failure
     * branch. A body of another type throws ClassCastException, which is logged, and the HTTP code
     * stands.
     */
    private <T extends ResponseBody> void onSuccess(Response<T> response, HttpRequestWrapper<T> requestWrapper, NetworkConnectionManager networkConnectionManager, NetworkConnection connection, HttpCallbackListener<T> callbackListener) {
        boolean isOK = true;
        int homerStatusCode = response.code();

        try {
            BaseResponseBody responseBody = (BaseResponseBody) response.body();
            // isDigitsOnly guards the parse, but a digit string too long for an int still throws
            // NumberFormatException, which is caught below.
            if (responseBody != null && (!TextUtils.isEmpty(responseBody.getStatusText()) && TextUtils.isDigitsOnly(responseBody.getStatusText()))) {
                homerStatusCode = Integer.valueOf(responseBody.getStatusText());
                isOK = !FailureHttpResponseHandler.isFailed(homerStatusCode);
            } else if (responseBody != null && HomerHttpResponseStatusCode.OK_TEXT.equals(responseBody.getStatusText())) {
                // all OK
            } else {
                Log.w(TAG, "unable to check response status. converted body is null");
            }
        } catch (ClassCastException | NumberFormatException e) {
            Log.e(TAG, "unable to check response status", e);
        }

        if (response.isSuccessful() && isOK) {
            // A version change posts only ServerVersionChangedEvent: the callback is not called,
            // and the error count and reconnect flag stay as they are.
            if (FailureHttpResponseHandler.homerVersionChanged(homerStatusCode)) {
                Log.d(TAG, "sending ServerVersionChangedEvent");
                eventBus.post(new ServerVersionChangedEvent());
            } else {
                // Clearing the flag lets a later run of failures post LanAddressLostEvent again.
                isLanReconnecting = false;
                eventBus.post(new NetworkOKEvent());

                updateNetworkConnectionMangerSuccessStatus(requestWrapper, networkConnectionManager);
                setErrorCount(connection, 0);
                if (callbackListener != null) {
                    callbackListener.onResponseSuccess(response.body(), HttpStatus.Factory.get(homerStatusCode), requestWrapper.getArgsMap());
                }
            }
        } else {
            // handleFailureResponse cancels all outstanding requests and sets the shared status
            // before the error is counted here.
            HttpStatus httpStatus = new FailureHttpResponseHandler().handleFailureResponse(homerStatusCode, requestWrapper.getHttpRequestAdditionalParameters().isPostErrorEvents());
            setErrorCount(connection, connection.getErrorCount() + 1);
            if (callbackListener != null) {
                HttpRequestException httpRequestException = new HttpRequestException(response.message());
                callbackListener.onResponseError(response.message(), httpRequestException, httpStatus);
            }
        }
    }

    /**
     * Changes only the in-memory connection; no update call is made here.
     */
    private void setErrorCount(NetworkConnection connection, int errorCount) {
        connection.setErrorCount(errorCount);
    }

    /**
     * Records the address type as getAddressType sees it now; that call rereads the network and
     * may reset the connection's tries and last type. Pushes proxy settings marked swapped to the
     * manager and clears the flag, then sets CONNECTED unless already set.
     */
    private <T extends ResponseBody> void updateNetworkConnectionMangerSuccessStatus(HttpRequestWrapper<T> requestWrapper, NetworkConnectionManager networkConnectionManager) {
        NetworkConnection connection = requestWrapper.getNetworkConnection();
        AddressType addressType = getAddressType(connection);
        networkConnectionManager.setAddressType(addressType);
        boolean swapped = false;
        // Each link is checked because any may be null; swapped stays false unless every one is
        // present.
        if (connection != null && connection.getProxySettingId() != null && connection.getProxySettings() != null && connection.getProxySettings().getSwapped() != null) {
            swapped = connection.getProxySettings().getSwapped();
        }

        if (swapped) {
            networkConnectionManager.updateProxySetting(connection);
            connection.getProxySettings().setSwapped(false);
        }

        NetworkConnectionManager nm = NetworkConnectionManager.instance();
        if (nm.getStatus() != ConnectionStatus.CONNECTED) {
            nm.setConnectionStatus(ConnectionStatus.CONNECTED);
        }
    }


    /**
     * Applies handle's reset rules and unforced selection without counting tries or updating the
     * stored connection. It still changes the connection's last interface and may post
     * NetworkStateChangedEvent. A null connection gives LAN.
     */
    public AddressType getAddressType(NetworkConnection connection) {
        if (connection == null) {
            Log.e(TAG, "getAddressType() connection is null");
            return LAN;
        }
        readNetworkState();
        if (prefferedInterface != connection.getLastInterface()
                || (isWan(connection) && exceededMaxWanErrors(connection))
                || (isWan(connection) && exceededMaxTries(connection))) {
            connection.setTriesCount(0);
            connection.setLastAddressType(UNKNOWN);
        }
        connection.setLastInterface(prefferedInterface);
        return selectAddressType(connection, false, false);
    }

    /**
     * get creates the shared handler on first use and returns that same instance afterwards.
     */
    public static final class Factory {

        public static DefaultHttpRequestHandler get() {
            if (instance == null) {
                instance = new DefaultHttpRequestHandler();
            }
            return instance;
        }

    }
}
