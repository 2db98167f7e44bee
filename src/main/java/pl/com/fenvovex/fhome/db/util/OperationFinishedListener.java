/*
 * Callback with one no-argument method, onFinished, for signaling that an operation ended.
 */
package pl.com.fenvovex.fhome.db.util;

public interface OperationFinishedListener {

	void onFinished();
}
