/*
 * Shared constants: date and time format patterns plus counts that cap retries and error tallies
 * for connections.
 */
package pl.com.fenvovex.fhome.rest;

/**
 * This is application constant holder
 */
@SuppressWarnings("ALL")
public class Constant {
  /**
   * Four-digit year, then two-digit month and day, joined by dashes.
   */
  public static final String DATE_FORMAT = "yyyy-MM-dd";
  public static final String TIME_FORMAT = "HH:mm:ss";

  public static final int MAX_WAN_TRIES = 5;
  public static final int MAX_WAN_ERRORS = 3;
  public static final int MAX_LAN_ERRORS = 10;
  public static final int MAX_PROXY_ERRORS = 10;
}
