// STAND-IN, not the real thing: the LAN discovery answers of the home-automation server.
// SSDP: answers M-SEARCH for upnp:rootdevice (239.255.255.250:1900, joined on the interface of
// the given host) with a LOCATION on this machine's REST port, whose description XML (served by
// HomeServer) has a UDN holding "FHome-RADIO" and a friendlyName carrying "[name]".
// mDNS: registers _wiho._tcp.local. with TXT UUID, IP and friendlyName through JmDNS, bound to
// the given host address. Multicast is meant to stay inside this machine (see the README).
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

class Discovery {

    static final String MDNS_TYPE = "_wiho._tcp.local.";
    private static final InetSocketAddress SSDP_GROUP = new InetSocketAddress("239.255.255.250", 1900);

    private final HomeServer.Options options;
    private final Device device;
    private int restPort;
    private MulticastSocket ssdpSocket;
    private DatagramSocket replySocket;
    private volatile JmDNS jmdns;

    Discovery(HomeServer.Options options, Device device) {
        this.options = options;
        this.device = device;
    }

    /** "Server [name]": both app clients cut the name out of the brackets (mDNS from index 8). */
    static String friendlyName(String name) {
        return "Server [" + name + "]";
    }

    String udn() {
        return "uuid:FHome-RADIO-" + device.uuid;
    }

    String descriptionXml() {
        return "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<device>\n"
                + "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>\n"
                + "<friendlyName>" + xml(friendlyName(device.name)) + "</friendlyName>\n"
                + "<manufacturer>stand-in</manufacturer>\n"
                + "<modelName>home-automation server stand-in</modelName>\n"
                + "<modelNumber>" + xml(device.version) + "</modelNumber>\n"
                + "<serialNumber>" + xml(device.uuid) + "</serialNumber>\n"
                + "<UDN>" + xml(udn()) + "</UDN>\n"
                + "</device>\n"
                + "</root>\n";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Starts the answers; the SSDP LOCATION points at the REST port given. */
    void start(int restPort) throws IOException {
        this.restPort = restPort;
        InetAddress host = InetAddress.getByName(options.host);
        if (options.ssdp) {
            NetworkInterface nif = NetworkInterface.getByInetAddress(host);
            ssdpSocket = new MulticastSocket(SSDP_GROUP);
            ssdpSocket.setNetworkInterface(nif);
            ssdpSocket.joinGroup(SSDP_GROUP, nif);
            replySocket = new DatagramSocket(new InetSocketAddress(host, 0));
            Thread t = new Thread(this::answerSearches, "ssdp");
            t.setDaemon(true);
            t.start();
        }
        if (options.mdns) {
            // Registration probes for a few seconds, so it runs beside the start.
            Thread t = new Thread(() -> {
                try {
                    JmDNS created = JmDNS.create(host, "standin-server");
                    jmdns = created;
                    Map<String, String> txt = new HashMap<>();
                    txt.put("UUID", device.uuid);
                    txt.put("IP", options.host);
                    txt.put("friendlyName", friendlyName(device.name));
                    created.registerService(ServiceInfo.create(MDNS_TYPE, device.name, options.wsPort, 0, 0, txt));
                    System.out.println("standin: mDNS service " + MDNS_TYPE + " registered on " + options.host);
                } catch (IOException e) {
                    System.err.println("standin: mDNS registration failed: " + e);
                }
            }, "mdns");
            t.setDaemon(true);
            t.start();
        }
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdpSocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdpSocket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                String lower = request.toLowerCase(Locale.ROOT);
                if (!lower.startsWith("m-search") || !(lower.contains("upnp:rootdevice") || lower.contains("ssdp:all"))) {
                    continue;
                }
                String answer = "HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: http://" + options.host + ":" + restPort + "/description.xml\r\n"
                        + "SERVER: Linux/1.0 UPnP/1.0 standin/1.0\r\n"
                        + "ST: upnp:rootdevice\r\n"
                        + "USN: " + udn() + "::upnp:rootdevice\r\n"
                        + "\r\n";
                byte[] bytes = answer.getBytes(StandardCharsets.US_ASCII);
                replySocket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!ssdpSocket.isClosed()) {
                    System.err.println("standin: SSDP answer failed: " + e);
                }
            }
        }
    }

    void stop() {
        if (ssdpSocket != null) {
            ssdpSocket.close();
            replySocket.close();
        }
        JmDNS registered = jmdns;
        if (registered != null) {
            try {
                registered.unregisterAllServices();
                registered.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }
}
