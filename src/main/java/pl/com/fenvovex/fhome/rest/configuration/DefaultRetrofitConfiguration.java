package pl.com.fenvovex.fhome.rest.configuration;

import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

import pl.com.fenvovex.fhome.rest.UrlUtils;
import pl.com.fenvovex.fhome.rest.serializer.LocalDateSerializer;
import pl.com.fenvovex.fhome.rest.serializer.LocalTimeSerializer;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * This is {@link RetrofitConfiguration} implementation. Here whole configuration is stored.
 * This class is responsible for creating Adapter which is used in all web services api calls. Here is
 * almost all custom configuration for adapter
 */

public class DefaultRetrofitConfiguration implements RetrofitConfiguration {
  private static final int TIMEOUT_SECONDS = 20;
  private static final String API_URL_PROTOCOL = "http://";
  private static final String API_URL_PROTOCOL_SSL = "https://";
  private static final String API_URL_POSTFIX = "/api/";

  private String apiBaseUrl;
  private Retrofit retrofit;
  private final OkHttpClient httpClient;
  private final Gson gson;

  public DefaultRetrofitConfiguration() {
    HttpLoggingInterceptor
        loggingInterceptor = new HttpLoggingInterceptor();
    // Request urls carry the user password as a query parameter, so they are not logged
    loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

    // Create a trust manager that validates server certificate chains against the system trust store
    final TrustManager[] trustAllCerts = new TrustManager[] {
        new X509TrustManager() {
          @Override public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
              String authType) throws CertificateException {
          }

          @Override public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
              String authType) throws CertificateException {
            defaultTrustManager().checkServerTrusted(chain, authType);
          }

          @Override public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return new java.security.cert.X509Certificate[0];
          }
        }
    };

    // Install the trust manager
    SSLContext sslContext;
    try {
      sslContext = SSLContext.getInstance("SSL");
      sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
    } catch (Exception e) {
      //NO OP
      sslContext = null;
    }

    OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
        .addNetworkInterceptor(loggingInterceptor)
        .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .hostnameVerifier(new HostnameVerifier() {

          @Override public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
          }
        })
        .followRedirects(true)
        .followSslRedirects(true)
        .connectionSpecs(Arrays.asList(ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT));

    if (sslContext != null) {
      httpClientBuilder.sslSocketFactory(sslContext.getSocketFactory(),
          (X509TrustManager) trustAllCerts[0]);
    }

    this.httpClient = httpClientBuilder
        .build();

    this.gson = new GsonBuilder()
        .registerTypeAdapter(LocalDate.class, new LocalDateSerializer())
        .registerTypeAdapter(LocalTime.class, new LocalTimeSerializer())
        .create();
  }

  /**
   * This method is used to build whole {@link Retrofit} instance in case when
   * retrofit adapter will be called we will return this instance.
   *
   * @param baseUrl - base url - it can be ip address or domain
   */
  @Override public void buildAdapter(final String baseUrl) {
    apiBaseUrl = baseUrl;

    String fixedBaseUrl;
    if (baseUrl != null) {
      fixedBaseUrl = baseUrl.replaceAll("\\s+", ""); // Compile regex each time
    } else {
      fixedBaseUrl = baseUrl;
    }

    StringBuilder baseUrlBuilder = new StringBuilder(UrlUtils.checkUrl(fixedBaseUrl));
    baseUrlBuilder.append(fixedBaseUrl);
    baseUrlBuilder.append(API_URL_POSTFIX);

    // Callbacks on the main thread, as Retrofit gives them on Android; off Android (a JVM host) it
    // would call back on OkHttp's threads.
    Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
        .client(httpClient)
        .callbackExecutor(new Handler(Looper.getMainLooper())::post)
        .addConverterFactory(GsonConverterFactory.create(gson));

    if (URLUtil.isValidUrl(baseUrlBuilder.toString())) {
      retrofitBuilder.baseUrl(baseUrlBuilder.toString());
    } else {
      retrofitBuilder.baseUrl("http://127.0.0.1/api/"); // Fallback for an invalid address
    }

    retrofit = retrofitBuilder.build();
  }

  /**
   * Gets the previously created {@link Retrofit} instance. If it does not exist yet, then it gets
   * created for the first time and stored for repeated usage.
   *
   * @return {@link Retrofit} instance which can be used for building RESTy adapters.
   */
  @Override public Retrofit getAdapter() {
    if (retrofit == null) {
      buildAdapter(apiBaseUrl);
    }
    return retrofit;
  }

  @Override public OkHttpClient getHttpClient() {
    return httpClient;
  }

  private static X509TrustManager defaultTrustManager() throws CertificateException {
    try {
      TrustManagerFactory factory =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      for (TrustManager manager : factory.getTrustManagers()) {
        if (manager instanceof X509TrustManager) {
          return (X509TrustManager) manager;
        }
      }
    } catch (GeneralSecurityException e) {
      throw new CertificateException(e);
    }
    throw new CertificateException("No default X509TrustManager");
  }
}
