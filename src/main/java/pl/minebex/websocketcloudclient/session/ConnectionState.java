/*
 * Three connection phases a session reports to its ConnectionStateListener.
 */
package pl.minebex.websocketcloudclient.session;

public enum ConnectionState {
    CONNECTING, CONNECTED, DISCONNECTED
}
