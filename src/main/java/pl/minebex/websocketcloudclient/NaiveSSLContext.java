package pl.minebex.websocketcloudclient;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.net.ssl.SSLContext;

/**
 * Creates SSLContext instances that validate certificate chains with the platform's default trust managers.
 */
public class NaiveSSLContext {

    /**
     * Only the static factories create contexts.
     */
    private NaiveSSLContext() {
    }

    // Get an instance of the given protocol
    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance(protocol);
        return init(context);
    }

    public static SSLContext getInstance(String protocol, Provider provider) throws NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance(protocol, provider);
        return init(context);
    }

    public static SSLContext getInstance(String protocol, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
        SSLContext context = SSLContext.getInstance(protocol, provider);
        return init(context);
    }

    /**
     * Null key managers and a null random source select the installed providers' defaults. A
     * KeyManagementException is rethrown unchecked, so callers see only the lookup exceptions of
     * getInstance.
     */
    private static SSLContext init(SSLContext context) {
        // Use the platform's default TrustManagers to validate certificate chains
        try {
            context.init(null, null, null);
            return context;
        }
        catch (KeyManagementException ex) {
            throw new RuntimeException("Failed to initialize an SSLContext.", ex);
        }
    }
}
