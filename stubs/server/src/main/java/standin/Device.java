// STAND-IN, not the real thing: the state of the home-automation server (panels, cells and their
// values, login, password hash, UUID, version, user configuration, battery reports) and its
// web-socket actions. The JSON names follow the app's own models (rest.model.*,
// websocketcloudclient.data.*). Used by HomeServer (REST), DeviceSocket (port 56789) and
// CloudRelay (relayed actions).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Device {

    static final int HT_MASK = 0xe000;
    static final int HT_BIT = 0x2000;
    static final int HT_PROC = 0x6000;
    static final int HT_TEMP = 0xa000;
    static final long CAMERA_TYPE = 770L;
    static final long CAMERA2_TYPE = 771L;

    /** The salt and parameters of the app's SecurityUtils.encrypt (PBKDF2WithHmacSHA1). */
    private static final byte[] HASH_SALT = "fhome123".getBytes(StandardCharsets.US_ASCII);

    static class Panel {
        final int id;
        final String name;
        final int columns;
        final List<Cell> cells = new ArrayList<>();

        Panel(int id, String name, int columns) {
            this.id = id;
            this.name = name;
            this.columns = columns;
        }
    }

    static class Cell {
        final long id;
        final Panel panel;
        final int index;
        final String name;
        final long type;
        final int preset;
        final int style;
        final String displayType;
        String min, max, step;
        boolean readOnly;
        String cameraName, cameraIp, cameraUser, cameraPass;
        volatile String value;

        Cell(long id, Panel panel, String name, long type, int preset, int style, String displayType, String value) {
            this.id = id;
            this.panel = panel;
            this.index = panel.cells.size();
            this.name = name;
            this.type = type;
            this.preset = preset;
            this.style = style;
            this.displayType = displayType;
            this.value = value;
            panel.cells.add(this);
        }

        Cell range(String min, String max, String step) {
            this.min = min;
            this.max = max;
            this.step = step;
            return this;
        }
    }

    final String uuid;
    final String version;
    final String login;
    final String name;
    final String projectVersion;
    final boolean batteryRequired;
    final List<Panel> panels = new ArrayList<>();
    final Map<Long, Cell> cells = new LinkedHashMap<>();
    final Map<String, Integer> batteryLevels = new ConcurrentHashMap<>();
    /** The last value each cell received through xevent. */
    final Map<Long, String> lastEvents = new ConcurrentHashMap<>();
    final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();
    private final String cameraUrl;
    private volatile String passwordHash;
    volatile String userConfig;
    /** The cloud relay running in this process, or null: it makes ProxySupport and cloud accounts. */
    volatile CloudRelay cloud;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "device-timer");
        t.setDaemon(true);
        return t;
    });

    Device(HomeServer.Options o, String cameraUrl) {
        this.uuid = o.uuid;
        this.version = o.version;
        this.login = o.login;
        this.name = o.name;
        this.projectVersion = o.projectVersion;
        this.batteryRequired = o.batteryRequired;
        this.passwordHash = hash(o.password);
        this.cameraUrl = cameraUrl;

        Panel living = addPanel(new Panel(1, "Living room", 3));
        add(new Cell(101, living, "Ceiling light", 716, 0, 2, "BIT", "0x2000"));
        add(new Cell(102, living, "Dimmer", 731, 4, 2, "PROC", "0x6032").range("0x6000", "0x6064", "0x6001"));
        add(new Cell(103, living, "LED strip", 732, 5, 3, "RGB", "0x1F80"));
        add(new Cell(104, living, "Thermostat", 733, 3, 2, "TEMP", "0xA0D7").range("0xA0C8", "0xA12C", "0xA005"));
        Panel outside = addPanel(new Panel(2, "Outside", 3));
        add(new Cell(201, outside, "Outdoor temperature", 750, 0, 2, "TEMP", "0xA032")).readOnly = true;
        add(new Cell(202, outside, "Gate", 717, 1, 2, "BIT", "0x2000"));
        add(new Cell(203, outside, "Heating comfort", 734, 2, 2, "TEMP", "0x4002").range("0xA0A0", "0xA0D2", null));
        add(new Cell(204, outside, "Entrance camera", CAMERA_TYPE, 0, 2, "BIT", "0x2000"));
        Cell stream = add(new Cell(205, outside, "Garden camera", CAMERA2_TYPE, 0, 2, "BIT", "0x2000"));
        stream.cameraName = stream.name;
        stream.cameraIp = o.host;
        stream.cameraUser = o.cameraLogin;
        stream.cameraPass = o.cameraPassword;
    }

    private Panel addPanel(Panel panel) {
        panels.add(panel);
        return panel;
    }

    private Cell add(Cell cell) {
        cells.put(cell.id, cell);
        return cell;
    }

    /** SecurityUtils.encrypt: Base64 of PBKDF2WithHmacSHA1(text, salt, 10000, 256 bits); "" for "". */
    static String hash(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            PBEKeySpec spec = new PBEKeySpec(text.toCharArray(), HASH_SALT, 10000, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String passwordHash() {
        return passwordHash;
    }

    /** REST sends the plain password. */
    boolean checkPlain(String password) {
        return hash(password).equals(passwordHash);
    }

    /** Web-socket actions send the login and the hashed password; null means accepted. */
    private String checkCredentials(JsonObject req) {
        if (!login.equals(str(req, "login"))) {
            return "login_not_found";
        }
        String password = str(req, "password");
        return password != null && password.equals(passwordHash) ? null : "invalid_password";
    }

    // ---- web-socket actions -------------------------------------------------------------------

    /** Answers one action frame {action_name, request_token, ...} with {action_name, request_token, status, ...}. */
    JsonObject handle(JsonObject req) {
        String action = str(req, "action_name");
        JsonObject reply = new JsonObject();
        reply.addProperty("action_name", action);
        if (req.has("request_token")) {
            reply.add("request_token", req.get("request_token"));
        }
        String status;
        try {
            switch (String.valueOf(action)) {
                case "ping":
                    status = "ok";
                    break;
                case "systemstatus":
                    reply.add("response", systemStatus());
                    status = "ok";
                    break;
                case "isbatterystatusrequired":
                    reply.addProperty("isStatusRequired", batteryRequired);
                    status = "ok";
                    break;
                case "batterystatus":
                    batteryLevels.put(str(req, "device_name"), req.get("battery_level").getAsInt());
                    status = "ok";
                    break;
                case "touches":
                case "statustouches":
                case "xevent":
                case "changepassword":
                case "cameraConfig":
                case "get_user_config":
                case "set_user_config":
                case "add_client_account":
                case "delete_client_account":
                    status = checkCredentials(req);
                    if (status == null) {
                        status = authorized(action, req, reply);
                    }
                    break;
                default:
                    status = "unknown_action";
            }
        } catch (RuntimeException e) {
            status = "parameter_parse_error";
        }
        reply.addProperty("status", status);
        return reply;
    }

    private String authorized(String action, JsonObject req, JsonObject reply) {
        switch (action) {
            case "touches":
                reply.add("response", touches());
                return "ok";
            case "statustouches":
                reply.add("response", statusTouches(null));
                return "ok";
            case "xevent":
                return xevent(str(req, "cell_id"), str(req, "value"), str(req, "type"));
            case "changepassword":
                String newHash = str(req, "new_password_sha1");
                if (newHash == null || newHash.isEmpty()) {
                    return "parameter_parse_error";
                }
                passwordHash = newHash;
                return "ok";
            case "cameraConfig":
                reply.add("response", cameraConfig(true));
                return "ok";
            case "get_user_config":
                if (userConfig == null) {
                    return "config_not_found";
                }
                reply.addProperty("file", userConfig);
                return "ok";
            case "set_user_config":
                String file = str(req, "file");
                if (file == null) {
                    return "parameter_parse_error";
                }
                userConfig = file;
                return "ok";
            case "add_client_account":
                CloudRelay relay = cloud;
                if (relay == null) {
                    return "resource_not_connected";
                }
                String status = relay.addRelation(str(req, "email"), uuid, str(req, "friendly_name"));
                if (status == null) {
                    reply.addProperty("new_unique_id", uuid);
                }
                return status == null ? "ok" : status;
            default: // delete_client_account
                relay = cloud;
                if (relay == null) {
                    return "resource_not_connected";
                }
                status = relay.removeRelation(str(req, "email"), uuid);
                return status == null ? "ok" : status;
        }
    }

    /** Returns "ok", "cell_not_found", "cell_is_read_only" or "parameter_parse_error". */
    String xevent(String cellId, String value, String type) {
        Cell cell;
        int v;
        try {
            cell = cells.get(Long.parseLong(cellId));
            v = parseHex(value);
        } catch (RuntimeException e) {
            return "parameter_parse_error";
        }
        if (cell == null) {
            return "cell_not_found";
        }
        if (!"HEX".equalsIgnoreCase(type)) {
            return "parameter_parse_error";
        }
        if (cell.readOnly) {
            return "cell_is_read_only";
        }
        lastEvents.put(cell.id, value);
        if (cell.type == CAMERA_TYPE || cell.type == CAMERA2_TYPE) {
            return "ok"; // the wake event of a camera changes no value
        }
        switch (cell.preset) {
            case 0: // switch: every event toggles
                synchronized (cell) {
                    cell.value = hex(HT_BIT | (isOn(cell) ? 0 : 1));
                }
                break;
            case 1: // pulse: on, and off again after a second
                cell.value = hex(HT_BIT | 1);
                timer.schedule(() -> setValue(cell.id, hex(HT_BIT)), 1, TimeUnit.SECONDS);
                break;
            default:
                cell.value = hex(v);
        }
        changed(cell);
        return "ok";
    }

    /** Sets a value as the device itself would (e.g. a sensor reading) and pushes it. */
    void setValue(long cellId, String value) {
        Cell cell = cells.get(cellId);
        if (cell == null) {
            throw new IllegalArgumentException("no cell " + cellId);
        }
        cell.value = hex(parseHex(value));
        changed(cell);
    }

    private void changed(Cell cell) {
        JsonObject response = base();
        JsonArray values = new JsonArray();
        values.add(statusJson(cell));
        response.add("CellValues", values);
        JsonObject push = new JsonObject();
        push.addProperty("action_name", "statustoucheschanged");
        push.add("response", response);
        String text = push.toString();
        // Pushed from the timer thread, so the reply to the action that changed the value goes first.
        timer.execute(() -> listeners.forEach(listener -> listener.accept(text)));
    }

    void stop() {
        timer.shutdownNow();
    }

    // ---- bodies, shared by REST and web-socket ----------------------------------------------

    JsonObject base() {
        JsonObject o = new JsonObject();
        o.addProperty("Status", true);
        o.addProperty("StatusText", "OK");
        o.addProperty("ProjectVersion", projectVersion);
        return o;
    }

    JsonObject systemStatus() {
        JsonObject o = base();
        o.addProperty("ServerName", name);
        o.addProperty("UUID", uuid);
        o.addProperty("HGVersion", version);
        o.addProperty("ProxySupport", cloud != null);
        o.addProperty("ResourcesVersion", projectVersion);
        o.addProperty("SystemDate", LocalDate.now().toString());
        o.addProperty("SystemTime", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        return o;
    }

    JsonObject touches() {
        JsonObject o = base();
        JsonObject properties = new JsonObject();
        properties.add("Cells", configJson(cells.values()));
        o.add("MobileDisplayProperties", properties);
        return o;
    }

    /** All cells, or those of one panel; null when the panel is unknown. */
    JsonObject statusTouches(String panelId) {
        Iterable<Cell> list = cells.values();
        if (panelId != null) {
            Panel panel = panel(panelId);
            if (panel == null) {
                return null;
            }
            list = panel.cells;
        }
        JsonArray values = new JsonArray();
        for (Cell cell : list) {
            values.add(statusJson(cell));
        }
        JsonObject o = base();
        o.add("CellValues", values);
        return o;
    }

    JsonObject allPanels() {
        JsonArray list = new JsonArray();
        for (Panel panel : panels) {
            list.add(panelJson(panel));
        }
        JsonObject o = base();
        o.add("MobileDisplayProperties", list);
        return o;
    }

    /** null when the panel is unknown. */
    JsonObject panelConfig(String panelId) {
        Panel panel = panel(panelId);
        if (panel == null) {
            return null;
        }
        JsonObject properties = panelJson(panel);
        properties.add("Cells", configJson(panel.cells));
        JsonObject o = base();
        o.add("MobileDisplayProperties", properties);
        return o;
    }

    /** camconf's answer; the web-socket's (socket) names its camelCase keys in lower case with underscores. */
    JsonObject cameraConfig(boolean socket) {
        JsonArray list = new JsonArray();
        for (Cell cell : cells.values()) {
            if (cell.type != CAMERA_TYPE) {
                continue;
            }
            JsonObject c = new JsonObject();
            c.addProperty("name", cell.name);
            c.addProperty(key("objectId", socket), String.valueOf(cell.id));
            c.addProperty("ip", cameraUrl);
            c.addProperty(key("pathToStillImg", socket), "/still.jpg");
            c.addProperty(key("pathToMotionImg", socket), "/motion.mjpg");
            for (String key : new String[]{"turnLeft", "turnRight", "turnUp", "turnDown", "PanMode", "PatrolMode", "Stop", "StopAfterMotion"}) {
                c.addProperty(key(key, socket), "");
            }
            list.add(c);
        }
        JsonObject o = base();
        o.add("CamerasProperties", list);
        return o;
    }

    private static String key(String name, boolean socket) {
        return socket && Character.isLowerCase(name.charAt(0)) ? name.replaceAll("([A-Z])", "_$1").toLowerCase(Locale.ROOT) : name;
    }

    private Panel panel(String panelId) {
        for (Panel panel : panels) {
            if (String.valueOf(panel.id).equals(panelId)) {
                return panel;
            }
        }
        return null;
    }

    private static JsonObject panelJson(Panel panel) {
        JsonObject o = new JsonObject();
        o.addProperty("ObjectId", panel.id);
        o.addProperty("DescriptionText", panel.name);
        o.addProperty("ColumnCount", panel.columns);
        return o;
    }

    private static JsonArray configJson(Iterable<Cell> list) {
        JsonArray array = new JsonArray();
        for (Cell cell : list) {
            JsonObject o = new JsonObject();
            o.addProperty("CellDescription", cell.name);
            o.addProperty("CellIndex", cell.index);
            o.addProperty("CellColumn", cell.index % cell.panel.columns);
            o.addProperty("CellRow", cell.index / cell.panel.columns);
            o.addProperty("ObjectId", cell.id);
            o.addProperty("TypeNumber", cell.type);
            o.addProperty("Preset", cell.preset);
            o.addProperty("Style", cell.style);
            o.addProperty("DisplayType", cell.displayType);
            o.addProperty("CellPermission", cell.readOnly ? "ReadOnly" : "FullControl");
            String[] optional = {"Minimum", cell.min, "Maximum", cell.max, "Step", cell.step,
                    "CN", cell.cameraName, "IA", cell.cameraIp, "UN", cell.cameraUser, "UP", cell.cameraPass};
            for (int i = 0; i < optional.length; i += 2) {
                if (optional[i + 1] != null) {
                    o.addProperty(optional[i], optional[i + 1]);
                }
            }
            array.add(o);
        }
        return array;
    }

    private static JsonObject statusJson(Cell cell) {
        String value = cell.value;
        int v = parseHex(value);
        JsonObject o = new JsonObject();
        o.addProperty("VeObjectId", String.valueOf(cell.id));
        o.addProperty("DisplayType", cell.displayType);
        o.addProperty("DisplayValue", value);
        o.addProperty("DisplayValueString", displayString(cell, v));
        o.addProperty("IconIndex", iconIndex(cell, v));
        o.addProperty("V", value);
        return o;
    }

    // ---- value encoding, as grid.utils.Utils reads it ----------------------------------------

    private static String displayString(Cell cell, int v) {
        if (cell.preset == 2) { // yes/no: 0x4001 selects the maximum, 0x4002 the minimum
            return temperature(parseHex(v == 0x4001 ? cell.max : cell.min));
        }
        if ("RGB".equals(cell.displayType)) {
            return Integer.toHexString(v).toUpperCase(Locale.ROOT);
        }
        switch (v & HT_MASK) {
            case HT_BIT:
                return (v & 0x1fff) != 0 ? "ON" : "OFF";
            case HT_PROC:
                return (v & 0xff) + "%";
            case HT_TEMP:
                return temperature(v);
            default:
                return String.valueOf(v & 0x1fff);
        }
    }

    private static String iconIndex(Cell cell, int v) {
        if (cell.preset == 2) {
            return v == 0x4001 ? "1" : "0";
        }
        int kind = v & HT_MASK;
        boolean on = "RGB".equals(cell.displayType) ? v != 0
                : (kind == HT_BIT || kind == HT_PROC) && (v & 0xff) != 0;
        return on ? "1" : "0";
    }

    private static String temperature(int v) {
        double t = (v & 0xfff) / 10.0;
        return String.format(Locale.ROOT, "%.1f°C", (v & 0x1000) != 0 ? -t : t);
    }

    private static boolean isOn(Cell cell) {
        return (parseHex(cell.value) & 0x1fff) != 0;
    }

    static int parseHex(String value) {
        if (value == null || !value.toLowerCase(Locale.ROOT).startsWith("0x")) {
            throw new IllegalArgumentException("not a 0x value: " + value);
        }
        return (int) Long.parseLong(value.substring(2), 16);
    }

    static String hex(int v) {
        return "0x" + Integer.toHexString(v).toUpperCase(Locale.ROOT);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
