/*
 * Unchecked exception for failed HTTP requests, which puts a fixed description before either a
 * wrapped cause or a detail message.
 */
package pl.com.fenvovex.fhome.rest.exception;

public class HttpRequestException extends RuntimeException {

    public HttpRequestException(Throwable cause){
        super("Error while executing http request", cause);
    }

    public HttpRequestException(String message) {
        super("Error while executing http request: " + message);
    }
}
