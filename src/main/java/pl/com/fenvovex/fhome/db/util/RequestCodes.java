/*
 * Holds the integer request code used for a database cleanup request.
 */
package pl.com.fenvovex.fhome.db.util;

public class RequestCodes {

	public static final int DB_CLEANUP_REQUEST_CODE = 1;
}
