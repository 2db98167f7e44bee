/*
 * Base type for request handlers, with helpers that recognise cancelled calls and closed sockets
 * by exception type and exact message, ignoring case.
 */
package pl.com.fenvovex.fhome.rest.httpinterceptor.hanlder;

import java.io.IOException;
import java.net.SocketException;

import okhttp3.ResponseBody;

import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestWrapper;

public abstract class HttpRequestHandler {

    /**
     * pass {@link HttpRequestWrapper} instance
     * @param httpRequestWrapper - {@link HttpRequestWrapper} for preferred address type
     */
    public abstract  <T extends ResponseBody> void handle(HttpRequestWrapper<T> httpRequestWrapper);

    /**
     * Any other message on a SocketException is counted as a real error.
     */
    protected boolean isSocketClosed(Throwable t) {
        return t instanceof SocketException && "Socket closed".equalsIgnoreCase(t.getMessage());
    }

    /**
     * OkHttp reports a cancelled call as an IOException with message "Canceled".
     */
    protected boolean isCancelled(Throwable t) {
        return t instanceof IOException && "Canceled".equalsIgnoreCase(t.getMessage());
    }
}
