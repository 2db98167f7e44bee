/*
 * Status values the server may send in a response body's status text, read by onSuccess and
 * FailureHttpResponseHandler alongside plain HTTP codes.
 */
package pl.com.fenvovex.fhome.rest.httpinterceptor.hanlder;

public class HomerHttpResponseStatusCode {
    public static final int OK = 200;
    public static final String OK_TEXT = "OK";
    public static final int AUTHORIZATION_FAILED = 2001;
    public static final int APP_VERSION_CHANGED = 2004;
    public static final int ERROR_404_NOT_FOUND = 2003;
    public static final int INVALID_PASSWORD = 3001;
}
