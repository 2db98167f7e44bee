/*
 * Carries a single NetworkConnection, set in the constructor. The class has no setter, so the
 * getter returns that same reference.
 */
package pl.com.fenvovex.fhome.db.event;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;

public class AddNewConnectionEvent {
    private NetworkConnection networkConnection;

    public AddNewConnectionEvent(NetworkConnection networkConnection) {
        this.networkConnection = networkConnection;
    }

    public NetworkConnection getNetworkConnection() {
        return networkConnection;
    }
}
