/*
 * Wraps one NetworkConnection in a final field, which the constructor sets and getConnection reads
 * back.
 */
package pl.com.fenvovex.fhome.db.event;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;

public class DeleteNetworkConnectionImageEvent {
    private final NetworkConnection connection;

    public DeleteNetworkConnectionImageEvent(NetworkConnection connection) {
        this.connection = connection;
    }

    public NetworkConnection getConnection() {
        return connection;
    }
}
