/*
 * Holds a private relative root path string for SQL query files.
 */
package pl.com.fenvovex.fhome.db.util;

public class SqlQueriesFilesPaths {

	private static final String ROOT = "app/db/query";
}
