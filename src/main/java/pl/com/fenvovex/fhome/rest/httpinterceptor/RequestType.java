package pl.com.fenvovex.fhome.rest.httpinterceptor;

/**
 * The RequestType enum contains available request types
 */
public enum RequestType {
    /**
     * The only constant, so getRequestType() returns EVENT or null.
     */
    EVENT
}
