/*
 * Contract for something that builds a Retrofit adapter from a base URL and exposes its HTTP
 * client.
 */
package pl.com.fenvovex.fhome.rest.configuration;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * This is retrofit wrapper.
 */

public interface RetrofitConfiguration {
  void buildAdapter(String baseUrl);

  Retrofit getAdapter();

  OkHttpClient getHttpClient();
}
