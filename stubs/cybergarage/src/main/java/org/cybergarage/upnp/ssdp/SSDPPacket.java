// REPLACEMENT written for this build: stands in for org.cybergarage.upnp.ssdp.SSDPPacket of CyberLink
// for Java UPnP (not served on Maven Central). One received SSDP datagram with its headers parsed.
package org.cybergarage.upnp.ssdp;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SSDPPacket {

    private static final String ROOT_DEVICE = "upnp:rootdevice";

    private final Map<String, String> headers = new HashMap<String, String>();

    SSDPPacket(byte[] data, int length) {
        String text = new String(data, 0, length, StandardCharsets.UTF_8);
        String[] lines = text.split("\r?\n");
        // The first line is the status line; header names are matched without case.
        for (int n = 1; n < lines.length; n++) {
            int colon = lines[n].indexOf(':');
            if (colon <= 0)
                continue;
            String name = lines[n].substring(0, colon).trim().toUpperCase(Locale.ROOT);
            headers.put(name, lines[n].substring(colon + 1).trim());
        }
    }

    private String getHeader(String name) {
        String value = headers.get(name);
        return value != null ? value : "";
    }

    public String getLocation() {
        return getHeader("LOCATION");
    }

    public String getUSN() {
        return getHeader("USN");
    }

    public String getST() {
        return getHeader("ST");
    }

    public boolean isRootDevice() {
        return ROOT_DEVICE.equals(getST()) || getUSN().endsWith(ROOT_DEVICE);
    }

    @Override
    public String toString() {
        return headers.toString();
    }
}
