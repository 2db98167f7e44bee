// REPLACEMENT written for this build: stands in for org.cybergarage.upnp.ControlPoint of CyberLink for
// Java UPnP (not served on Maven Central). Only the search side of a control point: start() binds the
// SSDP search sockets (on the SSDP port, or the next free one) and sends an M-SEARCH to
// 239.255.255.250:1900; each root-device answer has its LOCATION description XML fetched and parsed
// into the device list before the search-response listeners are called. No NOTIFY listening and
// no eventing HTTP server.
package org.cybergarage.upnp;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.ssdp.SSDP;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.upnp.ssdp.SSDPSearchRequest;
import org.cybergarage.upnp.ssdp.SSDPSearchResponseSocketList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ControlPoint {

    private static final int DEFAULT_SSDP_PORT = 8008;
    private static final int DEFAULT_EVENTSUB_PORT = 8058;
    private static final String ROOT_DEVICE = "upnp:rootdevice";
    private static final int SERVER_RETRY_COUNT = 100;
    private static final int DESCRIPTION_TIMEOUT_MS = 10000;

    private final SSDPSearchResponseSocketList ssdpSearchResponseSocketList = new SSDPSearchResponseSocketList(null);
    private final List<SearchResponseListener> searchResponseListeners = new CopyOnWriteArrayList<SearchResponseListener>();
    private final List<Device> devices = new ArrayList<Device>();
    private int ssdpPort;

    /** httpPort is the library's eventing port; this replacement has no eventing server. */
    public ControlPoint(int ssdpPort, int httpPort) {
        this.ssdpPort = ssdpPort;
    }

    public ControlPoint() {
        this(DEFAULT_SSDP_PORT, DEFAULT_EVENTSUB_PORT);
    }

    public void addSearchResponseListener(SearchResponseListener listener) {
        searchResponseListeners.add(listener);
    }

    public synchronized DeviceList getDeviceList() {
        return new DeviceList(devices);
    }

    public boolean start(String target, int mx) {
        stop();
        int retryCnt = 0;
        while (!ssdpSearchResponseSocketList.open(ssdpPort)) {
            retryCnt++;
            if (SERVER_RETRY_COUNT < retryCnt)
                return false;
            ssdpPort++;
        }
        ssdpSearchResponseSocketList.start(this);
        search(target, mx);
        return true;
    }

    public boolean start(String target) {
        return start(target, SSDP.DEFAULT_MSEARCH_MX);
    }

    public boolean start() {
        return start(ROOT_DEVICE, SSDP.DEFAULT_MSEARCH_MX);
    }

    public void stop() {
        ssdpSearchResponseSocketList.close();
    }

    public void search(String target, int mx) {
        ssdpSearchResponseSocketList.post(new SSDPSearchRequest(target, mx));
    }

    public void search(String target) {
        search(target, SSDP.DEFAULT_MSEARCH_MX);
    }

    /** Called from the socket threads with every answer to a search. */
    public void searchResponseReceived(SSDPPacket packet) {
        if (packet.isRootDevice())
            addDevice(packet);
        for (SearchResponseListener listener : searchResponseListeners) {
            try {
                listener.deviceSearchResponseReceived(packet);
            } catch (Exception e) {
                // A failing listener does not stop the others, as in the library.
            }
        }
    }

    private synchronized void addDevice(SSDPPacket packet) {
        String udn = getUDN(packet.getUSN());
        for (Device dev : devices) {
            if (dev.getUDN().equals(udn)) {
                dev.setLocation(packet.getLocation());
                return;
            }
        }
        try {
            Element root = parseDescription(packet.getLocation());
            for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element && Device.ELEM_NAME.equals(child.getNodeName())) {
                    devices.add(new Device((Element) child, packet.getLocation()));
                    return;
                }
            }
        } catch (Exception e) {
            // An unreachable or unreadable description leaves the device out, as in the library.
        }
    }

    private static Element parseDescription(String location) throws Exception {
        URLConnection connection = new URL(location).openConnection();
        connection.setConnectTimeout(DESCRIPTION_TIMEOUT_MS);
        connection.setReadTimeout(DESCRIPTION_TIMEOUT_MS);
        InputStream in = connection.getInputStream();
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } finally {
            in.close();
        }
    }

    /** "uuid:x::upnp:rootdevice" gives "uuid:x". */
    private static String getUDN(String usn) {
        int idx = usn.indexOf("::");
        return (idx < 0 ? usn : usn.substring(0, idx)).trim();
    }
}
