// REPLACEMENT written for this build: stands in for org.cybergarage.upnp.Device of CyberLink for Java
// UPnP (not served on Maven Central). A root device: the <device> element of the description XML
// fetched from the LOCATION of its search answer. A missing element reads as "", as in the library.
package org.cybergarage.upnp;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Device {

    static final String ELEM_NAME = "device";

    private final Element deviceNode;
    private volatile String location;

    Device(Element deviceNode, String location) {
        this.deviceNode = deviceNode;
        this.location = location;
    }

    void setLocation(String location) {
        this.location = location;
    }

    /** The LOCATION of the latest search answer for this device. */
    public String getLocation() {
        return location;
    }

    public String getFriendlyName() {
        return getNodeValue("friendlyName");
    }

    public String getUDN() {
        return getNodeValue("UDN");
    }

    public String getSerialNumber() {
        return getNodeValue("serialNumber");
    }

    private String getNodeValue(String name) {
        for (Node child = deviceNode.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(child.getNodeName())) {
                return child.getTextContent().trim();
            }
        }
        return "";
    }
}
