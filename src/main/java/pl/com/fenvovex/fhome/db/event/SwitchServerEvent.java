/*
 * Carries a primitive long server id, which can never be null, read through getServerId.
 */
package pl.com.fenvovex.fhome.db.event;

public class SwitchServerEvent {
    private long server_id;

    public SwitchServerEvent(long server_id) {
        this.server_id = server_id;
    }

    public long getServerId() {
        return server_id;
    }
}
