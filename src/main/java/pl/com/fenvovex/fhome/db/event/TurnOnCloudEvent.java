/*
 * Marker class with no fields; only its type carries meaning.
 */
package pl.com.fenvovex.fhome.db.event;

public class TurnOnCloudEvent {
}
