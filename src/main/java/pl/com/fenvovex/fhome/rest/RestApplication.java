/*
 * Application subclass that builds one RestClient on creation and exposes it statically, so code
 * without an application reference can reach the REST layer.
 */
package pl.com.fenvovex.fhome.rest;

import pl.com.fenvovex.fhome.db.DbApplication;
import pl.com.fenvovex.fhome.rest.configuration.RestClient;

/**
 * This is application class
 */

public class RestApplication extends DbApplication {

  private static RestApplication mInstance;
  private RestClient mRestClient;

  public RestApplication() {
    super();

  }

  @Override public void onCreate() {
    super.onCreate();
    mInstance = this;
    mRestClient = new RestClient();
  }


  /**
   * Call only after onCreate has run, because mInstance is null before then.
   */
  public static RestClient getRestClient() {
    return mInstance.mRestClient;
  }


}
