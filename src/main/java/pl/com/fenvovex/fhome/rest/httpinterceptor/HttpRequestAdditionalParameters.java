/*
 * Holds the per-request options that describe an HTTP call: a request type, an address type kept
 * as text, a queued flag and five behaviour flags. Instances come only from the nested Builder,
 * whose get returns the object it has filled, or from Builder.empty. The private constructor
 * blocks direct creation. The Builder sets only the five flags, so the request type, the queued
 * flag and the address text are set afterwards through the setters on the built object.
 */
package pl.com.fenvovex.fhome.rest.httpinterceptor;

import android.util.Log;

import pl.com.fenvovex.fhome.db.customtype.AddressType;

/**
 * The HttpRequestAdditionalParameters class is responsible for keeping custom parameters that describes http request
 */
public class HttpRequestAdditionalParameters {
    private static final String TAG = HttpRequestAdditionalParameters.class.getSimpleName();
    private RequestType requestType;
    private String addressTypeString;
    private boolean queued;
    private boolean forceLAN;
    private boolean forceWAN;
    /**
     * These three flags default to true and the other booleans to false. So Builder.empty() gives
     * an object that posts error events, sets connection status and checks the error limit, with
     * no forced network.
     */
    private boolean postErrorEvents = true;
    private boolean setConnectionStatusOnResponse = true;
    private boolean checkMaxRequestErrors = true;

    private HttpRequestAdditionalParameters() {
    };

    /**
     * Maps each known AddressType constant to its name as text, for example WAN to "WAN". Any
     * other value is logged and gives null. A null argument throws NullPointerException from the
     * first equals call.
     */
    private static String getAddressTypeFromInt(AddressType addressType) {
        if (addressType.equals(AddressType.LAN)) {
            return "LAN";
        } else if (addressType.equals(AddressType.PROXY)) {
            return "PROXY";
        } else if (addressType.equals(AddressType.WAN)) {
            return "WAN";
        } else if (addressType.equals(AddressType.UNKNOWN)) {
            return "UNKNOWN";
        } else {
            Log.e(TAG, "could not find address type from " + addressType);
        }
        return null;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    public String getAddressTypeString() {
        return addressTypeString;
    }

    public void setAddressTypeString(AddressType addressType) {
        this.addressTypeString = getAddressTypeFromInt(addressType);
    }

    public boolean isQueued() {
        return queued;
    }

    public void setQueued(boolean queued) {
        this.queued = queued;
    }

    public boolean isForceLAN() {
        return forceLAN;
    }

    public boolean isForceWAN() {
        return forceWAN;
    }

    public boolean isPostErrorEvents() {
        return postErrorEvents;
    }

    public boolean isCheckMaxRequestErrors() {
        return checkMaxRequestErrors;
    }

    public boolean isSetConnectionStatusOnResponse() {
        return setConnectionStatusOnResponse;
    }

    public static class Builder {
        /**
         * One object is made per Builder, and get hands out that same object, so calling Builder
         * methods after get still changes it.
         */
        private HttpRequestAdditionalParameters parameters = new HttpRequestAdditionalParameters();

        /**
         * Creates a fresh object with the defaults.
         */
        public static HttpRequestAdditionalParameters empty() {
            return new HttpRequestAdditionalParameters();
        }

        public Builder forceLAN(boolean forceLAN) {
            parameters.forceLAN = forceLAN;
            return this;
        }

        public Builder forceWAN(boolean forceWAN) {
            parameters.forceWAN = forceWAN;
            return this;
        }

        public Builder postErrorEvents(boolean postErrorEvents) {
            parameters.postErrorEvents = postErrorEvents;
            return this;
        }

        public Builder setConnectionStatusOnResponse(boolean setConnectionStatusOnResponse) {
            parameters.setConnectionStatusOnResponse = setConnectionStatusOnResponse;
            return this;
        }

        public Builder checkMaxRequestErrors(boolean checkMaxRequestErrors) {
            parameters.checkMaxRequestErrors = checkMaxRequestErrors;
            return this;
        }

        public HttpRequestAdditionalParameters get() {
            return parameters;
        }
    }
}
