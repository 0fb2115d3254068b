// Stand-in for a Roku player on this machine, for RokuController. It answers the SSDP search for roku:ecp through
// an SsdpResponder on 127.0.0.1 (the app finds it when the system property tubio.ssdp.address names that
// responder) and the ECP HTTP requests the app sends: GET /query/device-info (model, name, firmware version, all
// given), POST /keypress/KEY, /launch/APP and /input/APP with their parameters. It records what it was asked.
package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class RokuDevice {

    private final String modelName;
    private final String userDeviceName;
    private final String softwareVersion;
    private final String serial = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
    private final SsdpResponder ssdp;
    private final boolean ownSsdp;
    private final List<DeviceRequest> requests = new ArrayList<>();
    private HttpServer server;
    private String location;

    /** A Roku with its own SSDP responder on a free port. userDeviceName may be null (none set). */
    public RokuDevice(String modelName, String userDeviceName, String softwareVersion) {
        this(modelName, userDeviceName, softwareVersion, new SsdpResponder(0), true);
    }

    /** A Roku that answers through a shared responder (started by start() if it isn't yet). */
    public RokuDevice(String modelName, String userDeviceName, String softwareVersion, SsdpResponder ssdp) {
        this(modelName, userDeviceName, softwareVersion, ssdp, false);
    }

    private RokuDevice(String modelName, String userDeviceName, String softwareVersion, SsdpResponder ssdp, boolean ownSsdp) {
        this.modelName = modelName;
        this.userDeviceName = userDeviceName;
        this.softwareVersion = softwareVersion;
        this.ssdp = ssdp;
        this.ownSsdp = ownSsdp;
    }

    /** Starts the ECP server and SSDP answers; returns the ECP port. */
    public synchronized int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        location = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ssdp.start();
        ssdp.add(Collections.singletonList("roku:ecp"), false, "roku:ecp:" + serial, location);
        return server.getAddress().getPort();
    }

    // Not synchronized: server.stop waits for a request in progress, which may be waiting for this lock.
    public void stop() {
        ssdp.remove(location);
        if (ownSsdp) {
            ssdp.stop();
        }
        server.stop(0);
    }

    /** The value for tubio.ssdp.address. */
    public String ssdpAddress() {
        return ssdp.address();
    }

    /** The ECP base URL, as the SSDP reply's LOCATION gives it ("http://127.0.0.1:port/"). */
    public String location() {
        return location;
    }

    /** The serial number, the id in the reply's USN (uuid:roku:ecp:SERIAL). */
    public String serial() {
        return serial;
    }

    public synchronized List<DeviceRequest> requests() {
        return new ArrayList<>(requests);
    }

    /** The keys pressed, in order, e.g. "Back", "VolumeUp". */
    public synchronized List<String> keypresses() {
        List<String> keys = new ArrayList<>();
        for (DeviceRequest request : requests) {
            if (request.method.equals("POST") && request.path().startsWith("/keypress/")) {
                keys.add(request.path().substring("/keypress/".length()));
            }
        }
        return keys;
    }

    /** The last /launch/APP or /input/APP request, or null. Its path names the app id, query() the parameters. */
    public synchronized DeviceRequest lastLaunch() {
        for (int i = requests.size() - 1; i >= 0; i--) {
            DeviceRequest request = requests.get(i);
            if (request.method.equals("POST") && (request.path().startsWith("/launch/") || request.path().startsWith("/input/"))) {
                return request;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        DeviceRequest request = DeviceRequest.read(exchange);
        synchronized (this) {
            requests.add(request);
        }
        String path = request.path();
        if (request.method.equals("GET") && path.equals("/query/device-info")) {
            String info = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<device-info>\n"
                + "<udn>" + UUID.nameUUIDFromBytes(serial.getBytes(StandardCharsets.UTF_8)) + "</udn>\n"
                + "<serial-number>" + serial + "</serial-number>\n"
                + "<vendor-name>Roku</vendor-name>\n"
                + "<model-name>" + modelName + "</model-name>\n"
                + (userDeviceName != null ? "<user-device-name>" + userDeviceName + "</user-device-name>\n" : "")
                + "<software-version>" + softwareVersion + "</software-version>\n"
                + "<power-mode>PowerOn</power-mode>\n</device-info>\n";
            DeviceRequest.reply(exchange, 200, "text/xml; charset=\"utf-8\"", info.getBytes(StandardCharsets.UTF_8));
        } else if (request.method.equals("POST") && (path.startsWith("/keypress/") || path.startsWith("/launch/")
            || path.startsWith("/input/")) && path.lastIndexOf('/') < path.length() - 1) {
            DeviceRequest.reply(exchange, 200, null, new byte[0]);
        } else {
            DeviceRequest.reply(exchange, 404, null, new byte[0]);
        }
    }

    /** Starts a Roku: args model name, firmware version, user device name (optional). */
    public static void main(String[] args) throws Exception {
        RokuDevice roku = new RokuDevice(args.length > 0 ? args[0] : "Roku Express", args.length > 2 ? args[2] : null,
            args.length > 1 ? args[1] : "11.5.0.4312");
        int port = roku.start();
        System.out.println("Roku ECP on http://127.0.0.1:" + port + "/; run the app with -D"
            + "tubio.ssdp.address=" + roku.ssdpAddress());
    }
}
