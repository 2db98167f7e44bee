package pl.com.fenvovex.fhome.rest.configuration;

import pl.com.fenvovex.fhome.db.util.OperationFinishedListener;

import retrofit2.Retrofit;

/**
 * This is RestClient. It represents Retrofit adapter.
 */

public class RestClient {

  private static final String TAG = "RestClient";
  private RetrofitConfiguration retrofitConfiguration;

  @Deprecated private String password;
  private String userName;
  private boolean canCancelRequest = true;

  public RestClient() {
    retrofitConfiguration = new DefaultRetrofitConfiguration();
  }


  /**
   * Get ready to use adapter. {@link Retrofit} instance is from
   * {@link pl.com.fenvovex.fhome.rest.configuration.DefaultRetrofitConfiguration}. It is prepared
   * in configuration and it is only returned here
   *
   * @return Retrofit api for with configured data
   */
  public Retrofit adapter() {
    return retrofitConfiguration.getAdapter();
  }

  public void updateApiConfig(RestConfigurationData configurationData) {
    password = configurationData.getPassword();
    userName = configurationData.getUserName();
    updateApiRootUrl(configurationData.getApiRootUrl());
  }

  private void updateApiRootUrl(String config) {
    retrofitConfiguration.buildAdapter(config);
  }

  @Deprecated public String getPassword() {
    return password;
  }

  public String getUserName() {
    return userName;
  }


  /**
   * Cancels all queued and running requests on a background thread, if cancelling is allowed.
   */
  public void cancelAllRequests() {
    cancelAllRequests(null);
  }

  /**
   * Cancels all queued and running requests on a background thread, if cancelling is allowed.
   * The given listener, if any, is notified when done.
   */
  public void cancelAllRequests(final OperationFinishedListener operationFinishedListener) {
    if (!isCanCancelRequest()) {
      return;
    }

    final Runnable runnable = new Runnable() {
      @Override public void run() {
        retrofitConfiguration.getHttpClient().dispatcher().cancelAll();
        if (operationFinishedListener != null) {
          operationFinishedListener.onFinished();
        }
      }
    };

    new Thread(runnable).start();
  }

  public boolean isCanCancelRequest() {
    return canCancelRequest;
  }

  public void setCanCancelRequest(boolean canCancelRequest) {
    this.canCancelRequest = canCancelRequest;
  }
}
