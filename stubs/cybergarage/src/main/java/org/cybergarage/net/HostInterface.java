// REPLACEMENT written for this build: stands in for org.cybergarage.net.HostInterface of CyberLink
// for Java UPnP (not served on Maven Central). Only the member the app calls.
package org.cybergarage.net;

import java.net.Inet6Address;
import java.net.InetAddress;

public class HostInterface {

    public static boolean isIPv6Address(String host) {
        try {
            return InetAddress.getByName(host) instanceof Inet6Address;
        } catch (Exception e) {
            return false;
        }
    }
}
