// REPLACEMENT written for this build: stands in for org.cybergarage.upnp.device.SearchResponseListener
// of CyberLink for Java UPnP (not served on Maven Central).
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.ssdp.SSDPPacket;

public interface SearchResponseListener {

    void deviceSearchResponseReceived(SSDPPacket ssdpPacket);
}
