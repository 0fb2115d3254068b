// Part of the device stand-ins in this folder: the SSDP side of the UPnP renderer and Roku stand-ins. It listens
// for M-SEARCH requests on a UDP port of 127.0.0.1 (the address the system property tubio.ssdp.address names) and
// answers each search target a registered device serves, from that socket to the searcher, as devices answer the
// multicast group. Several stand-ins can share one responder, so one search finds them all.
package devices;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SsdpResponder {

    /** One device: the search targets it answers, its USN's id part and its LOCATION. */
    private static class Entry {
        final List<String> targets;
        final boolean answersAll;
        final String usn;
        final String location;

        Entry(List<String> targets, boolean answersAll, String usn, String location) {
            this.targets = targets;
            this.answersAll = answersAll;
            this.usn = usn;
            this.location = location;
        }
    }

    private final int requestedPort;
    private final List<Entry> entries = new ArrayList<>();
    private final List<String> searches = Collections.synchronizedList(new ArrayList<String>());
    private DatagramSocket socket;

    /** Port 0 takes a free port. */
    public SsdpResponder(int port) {
        this.requestedPort = port;
    }

    public synchronized int start() throws IOException {
        if (socket == null) {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
            final DatagramSocket listening = socket;
            Thread thread = new Thread(() -> listen(listening), "SSDP stand-in");
            thread.setDaemon(true);
            thread.start();
        }
        return socket.getLocalPort();
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /** The value for tubio.ssdp.address ("127.0.0.1:port"); the responder must have started. */
    public synchronized String address() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    /**
     * Answers a search for each of targets, and, when answersAll, an ssdp:all search with one reply per target. The
     * reply's USN is "uuid:" + usn, followed by "::" + target unless the target is the uuid or roku:ecp.
     */
    synchronized void add(List<String> targets, boolean answersAll, String usn, String location) {
        entries.add(new Entry(targets, answersAll, usn, location));
    }

    synchronized void remove(String location) {
        entries.removeIf(entry -> entry.location.equals(location));
    }

    /** The search requests received, as sent. */
    public List<String> searches() {
        synchronized (searches) {
            return new ArrayList<>(searches);
        }
    }

    private void listen(DatagramSocket socket) {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (!request.startsWith("M-SEARCH")) {
                continue;
            }
            searches.add(request);
            String target = null;
            for (String line : request.split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("ST")) {
                    target = line.substring(colon + 1).trim();
                }
            }
            List<String> replies = new ArrayList<>();
            synchronized (this) {
                for (Entry entry : entries) {
                    for (String served : entry.targets) {
                        if (served.equalsIgnoreCase(target) || ("ssdp:all".equalsIgnoreCase(target) && entry.answersAll)) {
                            replies.add("HTTP/1.1 200 OK\r\n" + "CACHE-CONTROL: max-age=1800\r\n" + "EXT:\r\n"
                                + "LOCATION: " + entry.location + "\r\n" + "SERVER: Linux/5 UPnP/1.0 stand-in/1.0\r\n"
                                + "ST: " + served + "\r\n"
                                + "USN: uuid:" + entry.usn + (served.startsWith("uuid:") || served.equals("roku:ecp") ? "" : "::" + served)
                                + "\r\n\r\n");
                        }
                    }
                }
            }
            for (String reply : replies) {
                byte[] bytes = reply.getBytes(StandardCharsets.US_ASCII);
                try {
                    socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                } catch (IOException e) {
                    return;
                }
            }
        }
    }

    /**
     * Starts a UPnP renderer and a Roku that answer on one SSDP port, as the app's one setting needs: args SSDP port
     * (0 for any). The receivers found by mDNS start on their own (AirPlayReceiver).
     */
    public static void main(String[] args) throws Exception {
        SsdpResponder ssdp = new SsdpResponder(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        int rendererPort = new UpnpRenderer("Stand-in TV", 600, ssdp).start();
        int rokuPort = new RokuDevice("Roku Express", "Stand-in", "11.5.0.4312", ssdp).start();
        System.out.println("UPnP renderer on http://127.0.0.1:" + rendererPort + "/description.xml, Roku ECP on http://127.0.0.1:"
            + rokuPort + "/; run the app with -Dtubio.ssdp.address=" + ssdp.address());
    }
}
