// REPLACEMENT written for this build: stands in for
// org.cybergarage.upnp.ssdp.SSDPSearchResponseSocketList of CyberLink for Java UPnP (not served on
// Maven Central). One SSDPSearchResponseSocket per local address: the given binds, or else every
// address of the interfaces that are up, loopback left out. Unlike the library, the loopback
// addresses are taken when no other interface has an address, so a search can run on a machine
// (or network namespace) that has only the loopback interface.
package org.cybergarage.upnp.ssdp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.ControlPoint;

public class SSDPSearchResponseSocketList {

    private final InetAddress[] binds;
    private final List<SSDPSearchResponseSocket> sockets = new CopyOnWriteArrayList<SSDPSearchResponseSocket>();

    public SSDPSearchResponseSocketList(InetAddress[] binds) {
        this.binds = binds;
    }

    public int size() {
        return sockets.size();
    }

    public SSDPSearchResponseSocket getSSDPSearchResponseSocket(int n) {
        return sockets.get(n);
    }

    /** Binds one socket per local address to the given port; false (and nothing open) if one fails. */
    public boolean open(int port) {
        try {
            for (InetAddress addr : binds != null ? Arrays.asList(binds) : getHostAddresses()) {
                sockets.add(new SSDPSearchResponseSocket(addr, port));
            }
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    public void start(ControlPoint controlPoint) {
        for (SSDPSearchResponseSocket sock : sockets) {
            sock.start(controlPoint);
        }
    }

    public void close() {
        for (SSDPSearchResponseSocket sock : sockets) {
            sock.close();
        }
        sockets.clear();
    }

    public boolean post(SSDPSearchRequest req) {
        boolean isSuccess = true;
        for (int n = 0; n < size(); n++) {
            SSDPSearchResponseSocket sock = getSSDPSearchResponseSocket(n);
            String localAddr = sock.getLocalAddress();
            req.setLocalAddress(localAddr);
            String ssdpAddr = HostInterface.isIPv6Address(localAddr) ? SSDP.getIPv6Address() : SSDP.ADDRESS;
            if (!sock.post(ssdpAddr, SSDP.PORT, req))
                isSuccess = false;
        }
        return isSuccess;
    }

    private static List<InetAddress> getHostAddresses() throws SocketException {
        List<InetAddress> addrs = new ArrayList<InetAddress>();
        List<InetAddress> loopbackAddrs = new ArrayList<InetAddress>();
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface ni : interfaces) {
            if (!ni.isUp())
                continue;
            for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                if (addr.isLoopbackAddress()) {
                    loopbackAddrs.add(addr);
                } else {
                    addrs.add(addr);
                }
            }
        }
        return addrs.isEmpty() ? loopbackAddrs : addrs;
    }
}
