/*
 * Callback with one no-argument method, onSaved, for reporting a finished save.
 */
package pl.com.fenvovex.fhome.db.service.image;

public interface SaveFileListener {

	void onSaved();
}
