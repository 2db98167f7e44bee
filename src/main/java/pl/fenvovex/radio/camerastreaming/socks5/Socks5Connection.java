/*
 * Holds the six values needed to open a connection through a SOCKS5 proxy, fixed at construction;
 * each getter returns its value as given.
 */
package pl.fenvovex.radio.camerastreaming.socks5;

/**
 * Settings of one SOCKS5 tunnel: the proxy with its login, and the destination reached through it.
 */
public class Socks5Connection {

    private final String proxyHost;
    private final int proxyPort;
    private final String proxyUser;
    private final String proxyPass;
    private final String dstHost;
    private final int dstPort;

    /**
     * Stores the arguments as they are, with no checks: null hosts or logins and ports outside
     * 0–65535 pass through unchanged.
     */
    public Socks5Connection(String proxyHost, int proxyPort, String proxyUser, String proxyPass, String dstHost, int dstPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPass = proxyPass;
        this.dstHost = dstHost;
        this.dstPort = dstPort;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPass() {
        return proxyPass;
    }

    public String getDstHost() {
        return dstHost;
    }

    public int getDstPort() {
        return dstPort;
    }
}
