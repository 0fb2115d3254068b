// Stand-in for a UPnP/DLNA TV (a MediaRenderer) on this machine, for the UPnP player (Cling stand-in's
// ControlPoint, LocalPlayer). It answers SSDP searches through an SsdpResponder on 127.0.0.1 (the app finds it
// when the system property tubio.ssdp.address names that responder), serves its device description and the
// AVTransport and RenderingControl SOAP actions the app calls, and keeps the state they set: transport state,
// URI and metadata, position (advancing while playing, up to the media's duration, which a stand-in can't read
// and is given) and volume. On Play it fetches the current URI over HTTP as a TV would, reading the body in the
// background (following an HLS playlist to its first entry), and records each fetch.
package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UpnpRenderer {

    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    /** One HTTP fetch of the media; status, type and bytes fill in as it goes. */
    public static class Fetch {
        public final String url;
        public volatile int status;
        public volatile String contentType;
        public volatile long bytesRead;
        public volatile boolean done;
        public volatile String error;

        Fetch(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            return url + " " + status + " " + contentType + " " + bytesRead + (done ? " done" : "") + (error != null ? " " + error : "");
        }
    }

    private final String name;
    private final String udn = UUID.randomUUID().toString();
    private final SsdpResponder ssdp;
    private final boolean ownSsdp;
    private final List<DeviceRequest> requests = new ArrayList<>();
    private final List<Fetch> fetches = new ArrayList<>();
    private HttpServer server;
    private String location;

    private String transportState = "NO_MEDIA_PRESENT";
    private String uri = "";
    private String metadata = "";
    private long durationMs;
    private long positionMs;
    private long playingSince;
    private int volume = 50;
    private int generation;

    /** A renderer with its own SSDP responder on a free port. */
    public UpnpRenderer(String name, long durationSeconds) {
        this(name, durationSeconds, new SsdpResponder(0), true);
    }

    /** A renderer that answers through a shared responder (started by start() if it isn't yet). */
    public UpnpRenderer(String name, long durationSeconds, SsdpResponder ssdp) {
        this(name, durationSeconds, ssdp, false);
    }

    private UpnpRenderer(String name, long durationSeconds, SsdpResponder ssdp, boolean ownSsdp) {
        this.name = name;
        this.durationMs = durationSeconds * 1000;
        this.ssdp = ssdp;
        this.ownSsdp = ownSsdp;
    }

    /** Starts the HTTP server and SSDP answers; returns the HTTP port. */
    public synchronized int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        int port = server.getAddress().getPort();
        location = "http://127.0.0.1:" + port + "/description.xml";
        ssdp.start();
        ssdp.add(Arrays.asList(DEVICE_TYPE, "upnp:rootdevice", "uuid:" + udn, AV_TRANSPORT, RENDERING_CONTROL), true, udn, location);
        return port;
    }

    // Not synchronized: server.stop waits for a request in progress, which may be waiting for this lock.
    public void stop() {
        synchronized (this) {
            generation++;
        }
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

    public synchronized List<DeviceRequest> requests() {
        return new ArrayList<>(requests);
    }

    /** The SOAP actions called, in order, e.g. "Stop", "SetAVTransportURI", "Play". */
    public synchronized List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (DeviceRequest request : requests) {
            String soapAction = request.header("SOAPACTION");
            if (soapAction != null) {
                actions.add(soapAction.substring(soapAction.indexOf('#') + 1).replace("\"", ""));
            }
        }
        return actions;
    }

    public synchronized List<Fetch> fetches() {
        return new ArrayList<>(fetches);
    }

    public synchronized String transportState() {
        return transportState;
    }

    public synchronized String uri() {
        return uri;
    }

    public synchronized String metadata() {
        return metadata;
    }

    public synchronized long positionMs() {
        return playingSince == 0 ? positionMs : Math.min(positionMs + System.currentTimeMillis() - playingSince, durationMs);
    }

    public synchronized int volume() {
        return volume;
    }

    public synchronized void setDurationSeconds(long seconds) {
        durationMs = seconds * 1000;
    }

    private void handle(HttpExchange exchange) throws IOException {
        DeviceRequest request = DeviceRequest.read(exchange);
        synchronized (this) {
            requests.add(request);
        }
        String path = request.path();
        if (path.equals("/description.xml") && request.method.equals("GET")) {
            DeviceRequest.reply(exchange, 200, "text/xml; charset=\"utf-8\"", description().getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/control") && request.method.equals("POST")) {
            String service = path.startsWith("/AVTransport") ? AV_TRANSPORT : RENDERING_CONTROL;
            String reply;
            int status = 200;
            try {
                Element action = firstChild(child(parse(request.body), "Body"));
                Map<String, String> input = new LinkedHashMap<>();
                for (Node node = action.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (node instanceof Element) {
                        input.put(node.getLocalName(), node.getTextContent());
                    }
                }
                Map<String, String> output = invoke(action.getLocalName(), input);
                StringBuilder body = new StringBuilder();
                body.append("<u:").append(action.getLocalName()).append("Response xmlns:u=\"").append(service).append("\">");
                for (Map.Entry<String, String> value : output.entrySet()) {
                    body.append('<').append(value.getKey()).append('>').append(escape(value.getValue()))
                        .append("</").append(value.getKey()).append('>');
                }
                reply = body.append("</u:").append(action.getLocalName()).append("Response>").toString();
            } catch (UpnpError e) {
                status = 500;
                reply = "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + e.code + "</errorCode>"
                    + "<errorDescription>" + e.getMessage() + "</errorDescription></UPnPError></detail></s:Fault>";
            } catch (Exception e) {
                status = 500;
                reply = "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>402</errorCode>"
                    + "<errorDescription>Invalid Args</errorDescription></UPnPError></detail></s:Fault>";
            }
            DeviceRequest.reply(exchange, status, "text/xml; charset=\"utf-8\"", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + reply
                + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
        } else {
            DeviceRequest.reply(exchange, 404, null, new byte[0]);
        }
    }

    private static class UpnpError extends Exception {
        final int code;

        UpnpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private synchronized Map<String, String> invoke(String action, Map<String, String> input) throws UpnpError {
        Map<String, String> output = new LinkedHashMap<>();
        switch (action) {
            case "SetAVTransportURI":
                uri = input.getOrDefault("CurrentURI", "").trim();
                metadata = input.getOrDefault("CurrentURIMetaData", "");
                positionMs = 0;
                playingSince = 0;
                generation++;
                transportState = "STOPPED";
                break;
            case "Play":
                if (uri.isEmpty()) {
                    throw new UpnpError(701, "Transition not available");
                }
                if (!transportState.equals("PLAYING")) {
                    if (transportState.equals("STOPPED")) {
                        positionMs = 0;
                        fetch(uri, ++generation, 0);
                    }
                    playingSince = System.currentTimeMillis();
                    transportState = "PLAYING";
                }
                break;
            case "Pause":
                if (!transportState.equals("PLAYING")) {
                    throw new UpnpError(701, "Transition not available");
                }
                positionMs = positionMs();
                playingSince = 0;
                transportState = "PAUSED_PLAYBACK";
                break;
            case "Stop":
                positionMs = 0;
                playingSince = 0;
                generation++;
                transportState = uri.isEmpty() ? "NO_MEDIA_PRESENT" : "STOPPED";
                break;
            case "Seek":
                if (!"REL_TIME".equals(input.get("Unit")) && !"ABS_TIME".equals(input.get("Unit"))) {
                    throw new UpnpError(710, "Seek mode not supported");
                }
                positionMs = Math.min(parseTime(input.get("Target")), durationMs);
                if (playingSince != 0) {
                    playingSince = System.currentTimeMillis();
                }
                break;
            case "GetPositionInfo":
                output.put("Track", uri.isEmpty() ? "0" : "1");
                output.put("TrackDuration", formatTime(uri.isEmpty() ? 0 : durationMs));
                output.put("TrackMetaData", metadata);
                output.put("TrackURI", uri);
                output.put("RelTime", formatTime(positionMs()));
                output.put("AbsTime", formatTime(positionMs()));
                output.put("RelCount", "2147483647");
                output.put("AbsCount", "2147483647");
                break;
            case "GetTransportInfo":
                if (transportState.equals("PLAYING") && durationMs > 0 && positionMs() >= durationMs) {
                    positionMs = 0;
                    playingSince = 0;
                    transportState = "STOPPED";
                }
                output.put("CurrentTransportState", transportState);
                output.put("CurrentTransportStatus", "OK");
                output.put("CurrentSpeed", "1");
                break;
            case "GetVolume":
                output.put("CurrentVolume", Integer.toString(volume));
                break;
            case "SetVolume":
                try {
                    volume = Math.max(0, Math.min(100, Integer.parseInt(input.get("DesiredVolume").trim())));
                } catch (RuntimeException e) {
                    throw new UpnpError(402, "Invalid Args");
                }
                break;
            default:
                throw new UpnpError(401, "Invalid Action");
        }
        return output;
    }

    /** Reads url in the background as a TV does; an HLS playlist's first entry is read next (three levels at most). */
    private void fetch(final String url, final int fetchGeneration, final int depth) {
        final Fetch fetch = new Fetch(url);
        fetches.add(fetch);
        Thread thread = new Thread(() -> {
            String next = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("User-Agent", "Linux/5 UPnP/1.0 DLNADOC/1.50 stand-in TV");
                connection.setRequestProperty("transferMode.dlna.org", "Streaming");
                connection.setRequestProperty("getcontentFeatures.dlna.org", "1");
                fetch.status = connection.getResponseCode();
                fetch.contentType = connection.getContentType();
                InputStream in = fetch.status < 400 ? connection.getInputStream() : connection.getErrorStream();
                StringBuilder head = new StringBuilder();
                if (in != null) {
                    try (InputStream body = in) {
                        byte[] buffer = new byte[16384];
                        int count;
                        while (isCurrent(fetchGeneration) && (count = body.read(buffer)) > 0) {
                            fetch.bytesRead += count;
                            if (head.length() < 65536) {
                                head.append(new String(buffer, 0, count, StandardCharsets.ISO_8859_1));
                            }
                        }
                    }
                }
                connection.disconnect();
                if (fetch.status < 400 && head.toString().startsWith("#EXTM3U")) {
                    for (String line : head.toString().split("\r?\n")) {
                        if (!line.trim().isEmpty() && !line.startsWith("#")) {
                            next = new URL(new URL(url), line.trim()).toString();
                            break;
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                fetch.error = e.toString();
            }
            fetch.done = true;
            if (next != null && depth < 2) {
                synchronized (UpnpRenderer.this) {
                    if (generation == fetchGeneration) {
                        fetch(next, fetchGeneration, depth + 1);
                    }
                }
            }
        }, "renderer fetch");
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized boolean isCurrent(int fetchGeneration) {
        return generation == fetchGeneration;
    }

    private String description() {
        StringBuilder services = new StringBuilder();
        for (String[] service : new String[][] {{AV_TRANSPORT, "AVTransport"}, {RENDERING_CONTROL, "RenderingControl"}}) {
            services.append("<service><serviceType>").append(service[0]).append("</serviceType>")
                .append("<serviceId>urn:upnp-org:serviceId:").append(service[1]).append("</serviceId>")
                .append("<SCPDURL>/").append(service[1]).append("/scpd.xml</SCPDURL>")
                .append("<controlURL>/").append(service[1]).append("/control</controlURL>")
                .append("<eventSubURL>/").append(service[1]).append("/event</eventSubURL></service>");
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
            + "<device><deviceType>" + DEVICE_TYPE + "</deviceType><friendlyName>" + escape(name) + "</friendlyName>"
            + "<manufacturer>Stand-in</manufacturer><modelName>Stand-in Renderer</modelName>"
            + "<modelDescription>UPnP/DLNA renderer stand-in</modelDescription><modelNumber>1</modelNumber>"
            + "<UDN>uuid:" + udn + "</UDN><serviceList>" + services + "</serviceList></device></root>";
    }

    /** "H:MM:SS" or "H:MM:SS.mmm" in ms; 0 for what doesn't parse. */
    static long parseTime(String text) {
        try {
            String[] parts = text.trim().split(":");
            double seconds = 0;
            for (String part : parts) {
                seconds = seconds * 60 + Double.parseDouble(part);
            }
            return Math.round(seconds * 1000);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String formatTime(long ms) {
        long seconds = ms / 1000;
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Element firstChild(Element parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    private static Element child(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static Element parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    /** Starts a renderer: args name, duration in seconds, SSDP port (0 for any). */
    public static void main(String[] args) throws Exception {
        SsdpResponder ssdp = new SsdpResponder(args.length > 2 ? Integer.parseInt(args[2]) : 0);
        UpnpRenderer renderer = new UpnpRenderer(args.length > 0 ? args[0] : "Stand-in TV",
            args.length > 1 ? Long.parseLong(args[1]) : 600, ssdp);
        int port = renderer.start();
        System.out.println("UPnP renderer on http://127.0.0.1:" + port + "/description.xml; run the app with -D"
            + "tubio.ssdp.address=" + renderer.ssdpAddress());
    }
}
