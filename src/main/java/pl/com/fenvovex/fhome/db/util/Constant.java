/*
 * Version strings that Version falls back to for empty or malformed input.
 */
package pl.com.fenvovex.fhome.db.util;

public class Constant {

	public static final String DEFAULT_HOMER_VERSION_CODE = "2.4.0";
	public static final String NEWER_HOMER_VERSION_CODE = "2.5.0";
}
