// STAND-IN, not the real thing: a home-automation server and its cloud relay on this machine, so
// the app's own REST and web-socket clients can run against real answers. One process holds:
//  - REST under /api/ (HTTP, optionally also HTTPS) for servers before 2.5.0, plus camconf;
//  - the device web-socket on the app's port 56789 (ws for 2.5.0*, wss for newer; none before);
//  - the cloud relay (wss) with its accounts, relaying to the device above;
//  - an HTTP camera (still and motion JPEG behind Basic auth);
//  - optional SSDP and mDNS discovery answers.
// It keeps state (cell values, password, accounts, relations) and answers from it. It listens on
// the given host only (default 127.0.0.1). Start: see README.md; in tests: HomeServer.start(o).
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HomeServer {

    static final String USAGE = "options: --version X.Y.Z --uuid U --password P --login L --name N"
            + " --host 127.0.0.1 --rest-port 8080 --rest-tls-port P --ws-port 56789 --cloud-port 56790 | --no-cloud"
            + " --cloud-account EMAIL:PASSWORD (repeatable) --cloud-relation EMAIL (repeatable)"
            + " --camera-port 8081 --camera-login L --camera-password P --project-version 1 --no-battery --ssdp --mdns"
            + " (a port of 0 takes a free one)";

    public static final class Options {
        public String version = "2.5.2";
        public String uuid = UUID.randomUUID().toString();
        public String password = "1234";
        public String login = "admin";
        public String name = "Home";
        public String host = "127.0.0.1";
        public int restPort = 8080;
        /** -1: no HTTPS REST. The app prepends https:// to a LAN address given without a scheme. */
        public int restTlsPort = -1;
        public int wsPort = 56789;
        /** -1: no cloud relay. */
        public int cloudPort = 56790;
        public int cameraPort = 8081;
        public String cameraLogin = "admin";
        public String cameraPassword = "camera";
        public String projectVersion = "1";
        public boolean batteryRequired = true;
        public boolean ssdp;
        public boolean mdns;
        /** Activated cloud accounts: {email, password}. */
        public final List<String[]> cloudAccounts = new ArrayList<>();
        /** Cloud accounts related to this device at start. */
        public final List<String> cloudRelations = new ArrayList<>();

        public static Options parse(String... args) {
            Options o = new Options();
            for (int i = 0; i < args.length; i++) {
                String option = args[i];
                switch (option) {
                    case "--ssdp":
                        o.ssdp = true;
                        continue;
                    case "--mdns":
                        o.mdns = true;
                        continue;
                    case "--no-cloud":
                        o.cloudPort = -1;
                        continue;
                    case "--no-battery":
                        o.batteryRequired = false;
                        continue;
                    default:
                        if (i + 1 >= args.length) {
                            throw new IllegalArgumentException("missing value after " + option + "\n" + USAGE);
                        }
                }
                String value = args[++i];
                switch (option) {
                    case "--version": o.version = value; break;
                    case "--uuid": o.uuid = value; break;
                    case "--password": o.password = value; break;
                    case "--login": o.login = value; break;
                    case "--name": o.name = value; break;
                    case "--host": o.host = value; break;
                    case "--rest-port": o.restPort = Integer.parseInt(value); break;
                    case "--rest-tls-port": o.restTlsPort = Integer.parseInt(value); break;
                    case "--ws-port": o.wsPort = Integer.parseInt(value); break;
                    case "--cloud-port": o.cloudPort = Integer.parseInt(value); break;
                    case "--camera-port": o.cameraPort = Integer.parseInt(value); break;
                    case "--camera-login": o.cameraLogin = value; break;
                    case "--camera-password": o.cameraPassword = value; break;
                    case "--project-version": o.projectVersion = value; break;
                    case "--cloud-account":
                        int colon = value.indexOf(':');
                        if (colon < 1) {
                            throw new IllegalArgumentException("--cloud-account wants EMAIL:PASSWORD");
                        }
                        o.cloudAccounts.add(new String[]{value.substring(0, colon), value.substring(colon + 1)});
                        break;
                    case "--cloud-relation": o.cloudRelations.add(value); break;
                    default: throw new IllegalArgumentException("unknown option " + option + "\n" + USAGE);
                }
            }
            return o;
        }
    }

    private final Options options;
    private final ExecutorService httpThreads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-http");
        t.setDaemon(true);
        return t;
    });
    private Device device;
    private HttpServer camera;
    private HttpServer rest;
    private HttpsServer restTls;
    private DeviceSocket deviceSocket;
    private CloudRelay cloud;
    private Discovery discovery;

    private HomeServer(Options options) {
        this.options = options;
    }

    public static HomeServer start(Options options) throws Exception {
        HomeServer server = new HomeServer(options);
        try {
            server.startAll();
        } catch (Exception e) {
            server.stop();
            throw e;
        }
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (Arrays.asList(args).contains("--help")) {
            System.out.println(USAGE);
            return;
        }
        HomeServer server = start(Options.parse(args));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.summary());
        Thread.currentThread().join();
    }

    private void startAll() throws Exception {
        System.setProperty("java.awt.headless", "true");
        InetAddress host = InetAddress.getByName(options.host);

        camera = HttpServer.create(new InetSocketAddress(host, options.cameraPort), 0);
        BasicAuthenticator cameraAuth = new BasicAuthenticator("camera") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return options.cameraLogin.equals(user) && options.cameraPassword.equals(password);
            }
        };
        camera.createContext("/still.jpg", this::still).setAuthenticator(cameraAuth);
        camera.createContext("/motion.mjpg", this::motion).setAuthenticator(cameraAuth);
        camera.setExecutor(httpThreads);
        camera.start();
        device = new Device(options, "http://" + options.host + ":" + cameraPort());

        int webSocket = compareVersion(options.version, "2.5.0");
        boolean wss = webSocket >= 0 && !options.version.startsWith("2.5.0");
        SSLContext ssl = wss || options.cloudPort >= 0 || options.restTlsPort >= 0 ? selfSigned(options.host) : null;

        if (options.cloudPort >= 0) {
            cloud = new CloudRelay(new InetSocketAddress(host, options.cloudPort), ssl);
            cloud.begin();
            for (String[] account : options.cloudAccounts) {
                cloud.addAccount(account[0], account[1], true);
            }
            cloud.register(device);
            for (String email : options.cloudRelations) {
                String status = cloud.addRelation(email, device.uuid, options.name);
                if (status != null) {
                    throw new IllegalArgumentException("--cloud-relation " + email + ": " + status);
                }
            }
        }

        discovery = new Discovery(options, device);
        rest = HttpServer.create(new InetSocketAddress(host, options.restPort), 0);
        serveRest(rest);
        if (options.restTlsPort >= 0) {
            restTls = HttpsServer.create(new InetSocketAddress(host, options.restTlsPort), 0);
            restTls.setHttpsConfigurator(new HttpsConfigurator(ssl));
            serveRest(restTls);
        }

        if (webSocket >= 0) {
            deviceSocket = new DeviceSocket(new InetSocketAddress(host, options.wsPort), device, wss ? ssl : null);
            deviceSocket.begin();
        }
        if (options.ssdp || options.mdns) {
            discovery.start(restPort());
        }
    }

    private void serveRest(HttpServer server) {
        server.createContext("/api/", this::rest);
        server.createContext("/description.xml", exchange -> send(exchange, 200, "text/xml", discovery.descriptionXml()));
        server.setExecutor(httpThreads);
        server.start();
    }

    public void stop() {
        if (discovery != null) {
            discovery.stop();
        }
        for (HttpServer server : new HttpServer[]{rest, restTls, camera}) {
            if (server != null) {
                server.stop(0);
            }
        }
        try {
            if (deviceSocket != null) {
                deviceSocket.stop(1000);
            }
            if (cloud != null) {
                cloud.unregister(device);
                cloud.stop(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (device != null) {
            device.stop();
        }
        httpThreads.shutdownNow();
    }

    // ---- accessors for tests --------------------------------------------------------------------

    public String uuid() {
        return device.uuid;
    }

    public String cellValue(long cellId) {
        return device.cells.get(cellId).value;
    }

    /** Changes a value as the device would by itself (e.g. a sensor) and pushes statustoucheschanged. */
    public void setCellValue(long cellId, String value) {
        device.setValue(cellId, value);
    }

    /** The password hash the device checks (SecurityUtils.encrypt of the password). */
    public String passwordHash() {
        return device.passwordHash();
    }

    /** The user configuration the app stored (set_user_config), or null. */
    public String userConfig() {
        return device.userConfig;
    }

    /** Stores a user configuration, as set_user_config would. */
    public void setUserConfig(String file) {
        device.userConfig = file;
    }

    /** The last value the cell received through xevent (REST or web-socket), or null. */
    public String lastEvent(long cellId) {
        return device.lastEvents.get(cellId);
    }

    public Integer batteryLevel(String deviceName) {
        return device.batteryLevels.get(deviceName);
    }

    /** The cloud relay, or null with --no-cloud. */
    public CloudRelay cloud() {
        return cloud;
    }

    public int restPort() {
        return rest.getAddress().getPort();
    }

    public int restTlsPort() {
        return restTls == null ? -1 : restTls.getAddress().getPort();
    }

    public int wsPort() {
        return deviceSocket == null ? -1 : deviceSocket.getPort();
    }

    public int cloudPort() {
        return cloud == null ? -1 : cloud.getPort();
    }

    public int cameraPort() {
        return camera.getAddress().getPort();
    }

    String summary() {
        String ws = deviceSocket == null ? "none (version < 2.5.0)"
                : (options.version.startsWith("2.5.0") ? "ws://" : "wss://") + options.host + ":" + wsPort();
        return "standin: home-automation server stand-in, version " + options.version + ", uuid " + device.uuid
                + "\n  REST   http://" + options.host + ":" + restPort() + "/api/"
                + (restTls == null ? "" : " and https://" + options.host + ":" + restTlsPort() + "/api/")
                + "\n  device " + ws
                + "\n  cloud  " + (cloud == null ? "none" : "wss://" + options.host + ":" + cloudPort() + "/")
                + "\n  camera http://" + options.host + ":" + cameraPort() + "/still.jpg and /motion.mjpg"
                + "\n  discovery " + (options.ssdp ? "SSDP " : "") + (options.mdns ? "mDNS" : "")
                + (options.ssdp || options.mdns ? "" : "off");
    }

    // ---- REST -------------------------------------------------------------------------------------

    private void rest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject body = restBody(path.substring(path.lastIndexOf('/') + 1), query(exchange.getRequestURI().getRawQuery()));
        if (body == null) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        // Digits carry the server's codes on HTTP 200; any other failure text is an HTTP 400.
        int code = Device.str(body, "StatusText").matches("OK|\\d+") ? 200 : 400;
        send(exchange, code, "application/json", body.toString());
    }

    private JsonObject restBody(String endpoint, Map<String, String> query) {
        switch (endpoint) {
            case "systemstatus":
                return device.systemStatus();
            case "camconf":
                return device.cameraConfig(false);
            case "downloadtest":
                return statusText(device.base(), device.checkPlain(query.get("password")) ? "OK" : "3001");
            case "allpanels":
            case "panelconfig":
            case "panelstatus":
            case "touches":
            case "statustouches":
            case "xevent":
                break;
            default:
                return null;
        }
        if (!device.checkPlain(query.get("password"))) {
            return statusText(device.base(), "2001");
        }
        JsonObject body;
        switch (endpoint) {
            case "allpanels":
                body = device.allPanels();
                break;
            case "panelconfig":
                body = device.panelConfig(query.get("id"));
                break;
            case "panelstatus":
                body = device.statusTouches(query.get("id"));
                break;
            case "touches":
                body = device.touches();
                break;
            case "statustouches":
                body = device.statusTouches(null);
                break;
            default:
                String status = device.xevent(query.get("id"), query.get("value"), query.get("type"));
                body = "cell_not_found".equals(status) ? null : statusText(device.base(), "ok".equals(status) ? "OK" : status);
        }
        // An unknown panel or cell id answers 2003 (not found on the server).
        return body != null ? body : statusText(device.base(), "2003");
    }

    private static JsonObject statusText(JsonObject body, String text) {
        body.addProperty("StatusText", text);
        body.addProperty("Status", "OK".equals(text));
        return body;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- camera -------------------------------------------------------------------------------------

    /** A small generated picture: a bar that moves with the clock, so successive frames differ. */
    private static byte[] frame() throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 90, 140));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.ORANGE);
        g.fillRect((int) (System.currentTimeMillis() / 100 % 150), 50, 10, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private void still(HttpExchange exchange) throws IOException {
        byte[] jpeg = frame();
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, jpeg.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(jpeg);
        }
    }

    private void motion(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < 1200; i++) { // at most ten minutes per request
                byte[] jpeg = frame();
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException e) {
            // the viewer went away or the server stops
        }
    }

    // ---- helpers ------------------------------------------------------------------------------------

    /** Numeric compare of dotted versions ("2.5.1" > "2.5.0"); anything that is not a digit ends a part. */
    static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * A self-signed certificate for the host, made at start with the JDK's keytool, or the one in the
     * keystore that the system property standin.keystore names (password "standin"), which the build
     * makes once so that the app's host can trust it.
     */
    static SSLContext selfSigned(String host) throws Exception {
        String given = System.getProperty("standin.keystore");
        if (given != null && Files.exists(Paths.get(given))) {
            return context(Paths.get(given), "standin");
        }
        Path dir = Files.createTempDirectory("standin-tls");
        Path store = dir.resolve("server.p12");
        String password = UUID.randomUUID().toString();
        String san = host.matches("[0-9.]+|.*:.*") ? "ip:" + host : "dns:" + host;
        ProcessBuilder keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=" + host, "-ext", "SAN=" + san, "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass:env", "STANDIN_STORE_PASS", "-keypass:env", "STANDIN_STORE_PASS").redirectErrorStream(true);
        keytool.environment().put("STANDIN_STORE_PASS", password);
        try {
            Process process = keytool.start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            return context(store, password);
        } finally {
            Files.deleteIfExists(store);
            Files.deleteIfExists(dir);
        }
    }

    private static SSLContext context(Path store, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
