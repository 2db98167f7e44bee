// REPLACEMENT written for this build: stands in for org.cybergarage.upnp.DeviceList of CyberLink for
// Java UPnP (not served on Maven Central). A snapshot of the devices a control point has found.
package org.cybergarage.upnp;

import java.util.ArrayList;
import java.util.List;

public class DeviceList {

    private final List<Device> devices;

    DeviceList(List<Device> devices) {
        this.devices = new ArrayList<Device>(devices);
    }

    public int size() {
        return devices.size();
    }

    public Device getDevice(int n) {
        return devices.get(n);
    }
}
