// REPLACEMENT written for this build: stands in for org.cybergarage.upnp.ssdp.SSDPSearchRequest of
// CyberLink for Java UPnP (not served on Maven Central). An M-SEARCH request for one search target.
package org.cybergarage.upnp.ssdp;

import org.cybergarage.net.HostInterface;

public class SSDPSearchRequest {

    private final String searchTarget;
    private final int mx;
    private String host = SSDP.ADDRESS + ":" + SSDP.PORT;

    public SSDPSearchRequest(String searchTarget, int mx) {
        this.searchTarget = searchTarget;
        this.mx = mx;
    }

    /** The HOST header names the IPv6 group when the sending socket is bound to an IPv6 address. */
    public void setLocalAddress(String bindAddr) {
        if (HostInterface.isIPv6Address(bindAddr)) {
            host = "[" + SSDP.getIPv6Address() + "]:" + SSDP.PORT;
        } else {
            host = SSDP.ADDRESS + ":" + SSDP.PORT;
        }
    }

    @Override
    public String toString() {
        return "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + host + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: " + mx + "\r\n"
                + "ST: " + searchTarget + "\r\n"
                + "\r\n";
    }
}
