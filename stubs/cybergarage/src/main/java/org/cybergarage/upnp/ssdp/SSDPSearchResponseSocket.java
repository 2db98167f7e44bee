// REPLACEMENT written for this build: stands in for org.cybergarage.upnp.ssdp.SSDPSearchResponseSocket
// of CyberLink for Java UPnP (not served on Maven Central). A UDP socket bound to one local address:
// it sends M-SEARCH requests and hands the unicast answers it receives to the control point.
package org.cybergarage.upnp.ssdp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.cybergarage.upnp.ControlPoint;

public class SSDPSearchResponseSocket implements Runnable {

    private static final int RECV_BUFFER_SIZE = 2048;

    private final DatagramSocket socket;
    private final String localAddress;
    private ControlPoint controlPoint;

    SSDPSearchResponseSocket(InetAddress bindAddr, int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(bindAddr, port));
        localAddress = bindAddr.getHostAddress();
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public boolean post(String addr, int port, SSDPSearchRequest req) {
        try {
            byte[] data = req.toString().getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(addr), port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void start(ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
        Thread thread = new Thread(this, "SSDPSearchResponseSocket " + localAddress);
        thread.setDaemon(true);
        thread.start();
    }

    void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[RECV_BUFFER_SIZE];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                // Closing the socket ends the wait for answers.
                return;
            }
            controlPoint.searchResponseReceived(new SSDPPacket(packet.getData(), packet.getLength()));
        }
    }
}
