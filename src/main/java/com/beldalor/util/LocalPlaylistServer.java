/*
 * Serves one in-memory HLS master playlist over plain HTTP on port 8081 of the device's local
 * address. start sets running and spawns a thread that runs the accept loop through
 * StartServerRunnable. Each accepted socket is answered on its own thread through
 * ClientHandlerRunnable, and stop closes the listening socket to end the loop. setPlaylist
 * supplies the text that is served, and getPlaylistUrl builds the address for clients.
 */
package com.beldalor.util;

import com.beldalor.tubio.RestreamService;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LocalPlaylistServer {

    private volatile ServerSocket serverSocket;
    /**
     * Client threads read this without locking; set it before handing out the URL from
     * getPlaylistUrl.
     */
    private String playlist;
    private Thread serverThread;
    private volatile boolean running = false;
    private static LocalPlaylistServer instance;
    /**
     * Filled by startListening, or lazily by getPlaylistUrl; null until a local address is found.
     */
    private String hostAddress;
    private LocalPlaylistServer() {
        // Private constructor for singleton
    }

    public static void handleClient(LocalPlaylistServer localPlaylistServer, Socket socket) {
        localPlaylistServer.handleConnection(socket);
    }

    public static void runListener(LocalPlaylistServer localPlaylistServer) {
        localPlaylistServer.startListening();
    }

    /** Get the singleton instance */
    public static synchronized LocalPlaylistServer getInstance() {
        if (instance == null) {
            instance = new LocalPlaylistServer();
        }
        return instance;
    }

    private void handleConnection(Socket socket) {
        BufferedWriter out = null;
        OutputStream rawOut = null;
        try {
            rawOut = socket.getOutputStream();
            out = new BufferedWriter(new OutputStreamWriter(rawOut));
            byte[] buffer = new byte[1024];
            // Only the first read of up to 1024 bytes is examined; the rest of the request is
            // never read.
            int bytesRead = socket.getInputStream().read(buffer);
            if (bytesRead == -1) return;

            String request = new String(buffer, 0, bytesRead);
            // Substring match, so "GET /master.m3u8?t=123" is served too, and any other path gets
            // a 404.
            if (!request.contains("/master.m3u8")) {
                sendNotFound(out);
                return;
            }

            // Content-Length is counted in bytes of the default charset, not in characters, so the
            // length stays correct for non-ASCII text.
            byte[] bodyBytes = playlist.getBytes();

            out.write("HTTP/1.1 200 OK\r\n");
            out.write("Content-Type: application/vnd.apple.mpegurl\r\n");
            out.write("Content-Length: " + bodyBytes.length + "\r\n");
            out.write("Access-Control-Allow-Origin: *\r\n");
            out.write("\r\n");
            // The headers are flushed through the writer before the body goes to the raw stream;
            // otherwise the buffered headers would be sent after the body.
            out.flush();

            rawOut.write(bodyBytes);
            rawOut.flush();

        } catch (Exception e) {

            BlankStrings.logError("LocalPlaylistServer", "Client error: " + e.getMessage());

        } finally {

            // Each connection gets one response and is then closed.
            if (out != null) try { out.close(); } catch (IOException ignored) {}
            if (rawOut != null) try { rawOut.close(); } catch (IOException ignored) {}
            try { socket.close(); } catch (IOException ignored) {}

        }
    }

    private void startListening() {
        try {

            InetAddress inetAddress = RestreamService.getLocalAddress();
            if (inetAddress == null) {
                BlankStrings.logError("LocalPlaylistServer", "No valid local IP found!");
                return;
            }
            hostAddress = inetAddress.getHostAddress();
            // Binds only to the local address; a backlog of 0 makes the platform use its default
            // queue length.
            ServerSocket socket = serverSocket = new ServerSocket(8081, 0, inetAddress);
            BlankStrings.logInfo("LocalPlaylistServer", "Server started at http://" + hostAddress + ":8081/master.m3u8");

            // stop() closes the socket, which makes accept() throw and ends this loop through the
            // catch. A stop() that came before the socket was set ends it here, closing the socket.
            while (running) {
                Socket clientSocket = serverSocket.accept();
                // One thread per client, so a slow client does not hold up accept.
                new Thread(new ClientHandlerRunnable(this, clientSocket)).start();
            }
            socket.close();
        } catch (Exception e) {
            BlankStrings.logError("LocalPlaylistServer", "Server error: " + e.getMessage());
        }
    }

    private void sendNotFound(BufferedWriter out) throws IOException {
        out.write("HTTP/1.1 404 Not Found\r\n");
        out.write("Content-Length: 0\r\n\r\n");
        out.flush();
    }

    public String getPlaylistUrl() {
        // Look up hostAddress if not available
        if (hostAddress == null) {
            InetAddress inetAddress = RestreamService.getLocalAddress();
            if (inetAddress != null) {
                hostAddress = inetAddress.getHostAddress();
            }
        }
        // The seconds value changes the URL between calls more than a second apart; for example,
        // 1,234,567 ms gives "?t=1234".
        Long now = System.currentTimeMillis()/1000;
        if (hostAddress != null)
            return "http://" + hostAddress + ":8081/master.m3u8"+"?t="+now.toString();
        // Null when no local address can be found.
        return null;
    }

    public void setPlaylist(String playlist) {
        this.playlist = playlist;
    }

    /** Start the server if not already running. */
    public void start() {
        // running is checked first, so after stop() has nulled serverThread, isAlive is never
        // called on null.
        if (running && serverThread.isAlive()) return;
        // Set before the thread starts, so the accept loop sees it true. A second start call
        // while running does nothing; after a listener that ended on its own (no local address,
        // port taken) it starts a new one.
        running = true;
        serverThread = new Thread(new StartServerRunnable(this));
        serverThread.start();
    }



    /** Stop the server. */
    public void stop() {
        if (!running) return;
        running = false;
        if (serverSocket != null) {
            try { serverSocket.close(); } catch (IOException ignored) {}
        }
        // Nulling the references lets a later start() create a fresh thread and socket.
        serverSocket = null;
        serverThread = null;
    }
}
