/*
 * Callback for each connection phase change, given the last stored throwable, possibly null.
 */
package pl.minebex.websocketcloudclient.session;

public interface ConnectionStateListener {
    public void onConnectionStateChanged(ConnectionState connectionState, Throwable connectionThrowable);
}
