/*
 * Receives devices as discovery clients find or lose them; HomerSearcher implements it.
 */
package pl.fenvovex.radio.searchserver;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;

public interface SearchListener {
    void onConnectionFound(NetworkConnection connection);
    void onConnectionRemoved(NetworkConnection connection);
}
