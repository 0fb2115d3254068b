package com.beldalor.util;

import static org.junit.Assert.assertTrue;

import com.beldalor.tubio.RestreamService;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LocalPlaylistServerTest {
    private static String request(LocalPlaylistServer server, String path) throws Exception {
        try (ServerSocket listen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), listen.getLocalPort())) {
            client.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: tv\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            LocalPlaylistServer.handleClient(server, listen.accept());
            InputStream in = client.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesItsPlaylistAndNothingElse() throws Exception {
        LocalPlaylistServer server = LocalPlaylistServer.getInstance();
        String playlist = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nhttp://cdn/a.m3u8\n";
        server.setPlaylist(playlist);
        String reply = request(server, "/master.m3u8?t=17");
        assertTrue(reply.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(reply.contains("Content-Type: application/vnd.apple.mpegurl\r\n"));
        assertTrue(reply.contains("Access-Control-Allow-Origin: *\r\n"));
        assertTrue(reply.endsWith("\r\n\r\n" + playlist));
        assertTrue(request(server, "/other.m3u8").startsWith("HTTP/1.1 404 Not Found\r\n"));
    }

    @Test
    public void aStartWhoseListenerCouldNotBindTheAddressLetsALaterStartServe() throws Exception {
        LocalPlaylistServer server = LocalPlaylistServer.getInstance();
        server.setPlaylist("#EXTM3U\n");
        InetAddress local = RestreamService.getLocalAddress();
        try (ServerSocket taken = new ServerSocket(8081, 0, local)) {
            server.start();
            Thread.sleep(1000);
        }
        String reply = null;
        for (int i = 0; i < 50 && reply == null; i++) {
            server.start();
            try (Socket client = new Socket(local, 8081)) {
                client.getOutputStream().write("GET /master.m3u8 HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                reply = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (ConnectException e) {
                Thread.sleep(100);
            }
        }
        server.stop();
        assertTrue(reply != null && reply.endsWith("\r\n\r\n#EXTM3U\n"));
    }
}
