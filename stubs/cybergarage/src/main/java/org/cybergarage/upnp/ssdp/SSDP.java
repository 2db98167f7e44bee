// REPLACEMENT written for this build: stands in for org.cybergarage.upnp.ssdp.SSDP of CyberLink for
// Java UPnP (not served on Maven Central). The SSDP multicast group and port of the UPnP standard.
package org.cybergarage.upnp.ssdp;

public class SSDP {

    public static final int PORT = 1900;
    public static final String ADDRESS = "239.255.255.250";
    public static final int DEFAULT_MSEARCH_MX = 3;

    private static final String IPV6_LINK_LOCAL_ADDRESS = "FF02::C";

    public static String getIPv6Address() {
        return IPV6_LINK_LOCAL_ADDRESS;
    }
}
