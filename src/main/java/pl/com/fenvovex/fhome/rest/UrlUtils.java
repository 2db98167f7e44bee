package pl.com.fenvovex.fhome.rest;

/**
 * This is util class that help on configuring url
 */

public class UrlUtils {

  private static final String API_URL_PROTOCOL = "http://";
  private static final String API_URL_PROTOCOL_SSL = "https://";

  /**
   * Examine given url. If no http:// or https:// exists - returns new https protocol. If url
   * is null or already contains a protocol returns empty string.
   *
   * @param url Url that will be examined
   * @return Protocol to be prefixed to the url, or empty string
   */
  public static String checkUrl(String url) {
    StringBuilder protocol = new StringBuilder();
    if (url != null) {
      if (!url.contains(API_URL_PROTOCOL) && !url.contains(API_URL_PROTOCOL_SSL)) {
        protocol.append(API_URL_PROTOCOL_SSL);
      }
    }
    return protocol.toString();
  }
}
