/*
 * Holds one shared default password string as a public constant.
 */
package pl.com.fenvovex.fhome.db;

public class DbConstant {

    public static final String DEFAULT_PASSWORD = "<DEFAULT_PASSWORD>";

}
