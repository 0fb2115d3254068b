// Stand-in for Cling's org.fourthline.cling.controlpoint.ControlPoint (Cling is not served): finds devices by
// SSDP and runs their actions by SOAP.
// search() sends an M-SEARCH to the address named by the system property tubio.ssdp.address ("host:port",
// by default the UPnP multicast group 239.255.255.250:1900) and reads the answers sent back to its socket;
// each new description URL is fetched, and the device it describes goes into the registry. execute() posts
// an action to the service's control URL and hands its output values to the callback.
package org.fourthline.cling.controlpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDAServiceId;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.registry.Registry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ControlPoint {

    public static final String SSDP_ADDRESS_PROPERTY = "tubio.ssdp.address";
    private static final String SSDP_ADDRESS = "239.255.255.250:1900";
    private static final Logger LOG = Logger.getLogger(ControlPoint.class.getName());

    private final Registry registry;
    // Sends searches and reads descriptions one at a time, off the caller's (main) thread.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Set<String> locations = Collections.synchronizedSet(new HashSet<String>());
    private DatagramSocket socket;

    public ControlPoint(Registry registry) {
        this.registry = registry;
    }

    public void search() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    sendSearch();
                } catch (IOException | RuntimeException e) {
                    LOG.warning("SSDP search failed: " + e);
                }
            }
        });
    }

    public synchronized void shutdown() {
        executor.shutdownNow();
        if (socket != null) {
            socket.close();
        }
    }

    private synchronized void sendSearch() throws IOException {
        String address = System.getProperty(SSDP_ADDRESS_PROPERTY, SSDP_ADDRESS);
        int colon = address.lastIndexOf(':');
        InetAddress host = InetAddress.getByName(address.substring(0, colon));
        int port = Integer.parseInt(address.substring(colon + 1));
        if (socket == null) {
            final DatagramSocket receiving = new DatagramSocket();
            socket = receiving;
            Thread receiver = new Thread(new Runnable() {
                @Override
                public void run() {
                    receive(receiving);
                }
            }, "SSDP receiver");
            receiver.setDaemon(true);
            receiver.start();
        }
        byte[] request = ("M-SEARCH * HTTP/1.1\r\n" + "HOST: " + address + "\r\n"
            + "MAN: \"ssdp:discover\"\r\n" + "MX: 3\r\n" + "ST: ssdp:all\r\n\r\n")
            .getBytes(StandardCharsets.US_ASCII);
        socket.send(new DatagramPacket(request, request.length, host, port));
    }

    /** Reads search answers until the socket is closed; each device is described once per location. */
    private void receive(DatagramSocket socket) {
        byte[] buffer = new byte[8192];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String[] lines = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)
                .split("\r?\n");
            if (!lines[0].startsWith("HTTP/1.1 200")) {
                continue;
            }
            String location = null;
            String usn = null;
            String searchTarget = "";
            for (String line : lines) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String name = line.substring(0, colon).trim();
                    if (name.equalsIgnoreCase("LOCATION")) {
                        location = line.substring(colon + 1).trim();
                    } else if (name.equalsIgnoreCase("USN")) {
                        usn = line.substring(colon + 1).trim();
                    } else if (name.equalsIgnoreCase("ST")) {
                        searchTarget = line.substring(colon + 1).trim();
                    }
                }
            }
            if (location == null || usn == null || !locations.add(location)) {
                continue;
            }
            // USN is "uuid:ID" or "uuid:ID::TYPE".
            String id = usn.startsWith("uuid:") ? usn.substring(5) : usn;
            if (id.contains("::")) {
                id = id.substring(0, id.indexOf("::"));
            }
            final RemoteDevice device;
            try {
                device = new RemoteDevice(new DeviceIdentity(new UDN(id)), DeviceType.valueOf(searchTarget),
                    new URL(location));
            } catch (IOException e) {
                continue;
            }
            try {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        describe(device);
                    }
                });
            } catch (RuntimeException e) {
                return;
            }
        }
    }

    /** Reads the device description; a device that fails is forgotten, so a later search tries again. */
    private void describe(RemoteDevice device) {
        registry.discoveryStarted(device);
        try {
            URL url = device.getDescriptorURL();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            Element root;
            try (InputStream in = connection.getInputStream()) {
                root = parse(in);
            } finally {
                connection.disconnect();
            }
            Element base = child(root, "URLBase");
            URL baseUrl = base != null && !base.getTextContent().trim().isEmpty()
                ? new URL(base.getTextContent().trim()) : url;
            Element description = child(root, "device");
            if (description == null) {
                throw new IOException("No device in " + url);
            }
            // The services of embedded devices count as the device's own.
            List<Service> services = new ArrayList<>();
            NodeList serviceList = description.getElementsByTagNameNS("*", "service");
            for (int i = 0; i < serviceList.getLength(); i++) {
                Element service = (Element) serviceList.item(i);
                services.add(new Service(text(service, "serviceType"),
                    new UDAServiceId(text(service, "serviceId")),
                    new URL(baseUrl, text(service, "controlURL"))));
            }
            device.describe(DeviceType.valueOf(text(description, "deviceType")),
                new DeviceDetails(text(description, "friendlyName"),
                    new ManufacturerDetails(text(description, "manufacturer")),
                    new ModelDetails(text(description, "modelName"), text(description, "modelDescription"),
                        text(description, "modelNumber"))),
                services);
        } catch (Exception e) {
            locations.remove(device.getDescriptorURL().toString());
            registry.discoveryFailed(device, e);
            return;
        }
        registry.addDevice(device);
    }

    /** Posts the callback's action as a SOAP request and calls its success or failure. */
    void execute(ActionCallback callback) {
        ActionInvocation invocation = callback.actionInvocation;
        Service service = invocation.getService();
        String action = invocation.getActionName();
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
        body.append("<u:").append(action).append(" xmlns:u=\"").append(escape(service.getServiceType())).append("\">");
        for (Map.Entry<String, String> argument : invocation.getInput().entrySet()) {
            body.append('<').append(argument.getKey()).append('>').append(escape(argument.getValue()))
                .append("</").append(argument.getKey()).append('>');
        }
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");

        UpnpResponse failure = null;
        String message = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) service.getControlURL().openConnection();
            try {
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                connection.setRequestProperty("SOAPACTION", "\"" + service.getServiceType() + "#" + action + "\"");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
                int status = connection.getResponseCode();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                Element result = null;
                if (in != null) {
                    try {
                        Element soapBody = child(parse(in), "Body");
                        result = soapBody == null ? null : firstChild(soapBody);
                    } finally {
                        in.close();
                    }
                }
                if (status == HttpURLConnection.HTTP_OK && result != null && !"Fault".equals(result.getLocalName())) {
                    for (Node node = result.getFirstChild(); node != null; node = node.getNextSibling()) {
                        if (node instanceof Element) {
                            invocation.setOutput(node.getLocalName(), node.getTextContent());
                        }
                    }
                } else {
                    failure = new UpnpResponse(status, connection.getResponseMessage());
                    message = action + " failed: " + failure;
                    NodeList code = result == null ? null : result.getElementsByTagNameNS("*", "errorCode");
                    if (code != null && code.getLength() > 0) {
                        NodeList description = result.getElementsByTagNameNS("*", "errorDescription");
                        message = action + " failed: UPnP error " + code.item(0).getTextContent().trim()
                            + (description.getLength() > 0 ? " " + description.item(0).getTextContent().trim() : "")
                            + " (" + failure + ")";
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            message = action + " failed: no response received: " + e;
        }
        if (message == null) {
            callback.success(invocation);
        } else {
            callback.failure(invocation, failure, message);
        }
    }

    private static Element parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in).getDocumentElement();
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

    private static String text(Element parent, String localName) {
        Element element = child(parent, localName);
        return element == null ? null : element.getTextContent().trim();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
