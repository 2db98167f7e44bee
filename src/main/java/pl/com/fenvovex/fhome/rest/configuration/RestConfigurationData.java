/*
 * Immutable value object holding the API root address, password and user name that RestClient
 * applies when it rebuilds its adapter.
 */
package pl.com.fenvovex.fhome.rest.configuration;

/**
 * This is user connection data
 */

public class RestConfigurationData {
  private final String apiRootUrl;
  private final String password;
  private final String userName;

  /**
   * Private, so instances come only from Factory.get.
   */
  private RestConfigurationData(final String apiRootUrl, final String password,
      final String userName) {
    this.apiRootUrl = apiRootUrl;
    this.password = password;
    this.userName = userName;
  }

  public String getApiRootUrl() {
    return apiRootUrl;
  }

  public String getPassword() {
    return password;
  }

  public String getUserName() {
    return userName;
  }

  @Override public String toString() {
    return "RestConfigurationData{" +
        "apiRootUrl='" + apiRootUrl + '\'' +
        ", password='" + password + '\'' +
        ", userName='" + userName + '\'' +
        '}';
  }

  public static final class Factory {
    /**
     * Copies the three arguments in the same order without checks, so any of them may be null and
     * RestClient will receive it as is.
     */
    public static RestConfigurationData get(final String apiRootUrl, final String password, final String userName) {
      return new RestConfigurationData(apiRootUrl, password, userName);
    }
  }


}
