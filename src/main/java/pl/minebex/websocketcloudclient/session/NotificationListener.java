/*
 * Callback receiving one pushed response object of the Response type.
 */
package pl.minebex.websocketcloudclient.session;

public interface NotificationListener<Response> {
    void notificationReceived(Response response);
}
