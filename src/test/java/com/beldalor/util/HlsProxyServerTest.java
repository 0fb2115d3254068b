package com.beldalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HlsProxyServerTest {
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",URI=\"subs/en.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,SUBTITLES=\"subs\"\nlow.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,SUBTITLES=\"subs\"\nhigh.m3u8\n";
    private HttpServer origin;
    private HlsProxyServer proxy;
    private final List<Map<String, String>> seen = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void start() throws IOException {
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", ex -> {
            Map<String, String> headers = new HashMap<>();
            for (String name : ex.getRequestHeaders().keySet()) headers.put(name.toLowerCase(), ex.getRequestHeaders().getFirst(name));
            seen.add(headers);
            byte[] body = (ex.getRequestURI().getPath().endsWith("master.m3u8") ? MASTER : "gone").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
            ex.sendResponseHeaders(body.length == 4 ? 404 : 200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        origin.start();
        Map<String, String> stored = new HashMap<>();
        stored.put("X-Token", "stored");
        stored.put("Cookie", "sid=1");
        stored.put("Referer", "https://page.example/");
        proxy = new HlsProxyServer(RuntimeEnvironment.getApplication(), stored);
        proxy.restart();
    }

    @After
    public void stop() {
        proxy.stop();
        origin.stop(0);
    }

    private HttpURLConnection open(String path) throws IOException {
        int port = new URL(proxy.buildUrl("")).getPort();
        String target = "http://127.0.0.1:" + origin.getAddress().getPort() + path;
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + target).openConnection();
        conn.setRequestProperty("X-Token", "client");
        conn.setRequestProperty("User-Agent", "receiver");
        return conn;
    }

    @Test
    public void servesPlaylistWithStoredHeadersAndCorsWithoutSubtitles() throws IOException {
        HttpURLConnection conn = open("/v/master.m3u8");
        assertEquals(200, conn.getResponseCode());
        assertEquals("*", conn.getHeaderField("Access-Control-Allow-Origin"));
        byte[] body;
        try (InputStream in = conn.getInputStream()) { body = in.readAllBytes(); }
        String playlist = new String(body, StandardCharsets.UTF_8);
        assertFalse(playlist.contains("TYPE=SUBTITLES"));
        assertTrue(playlist.contains("low.m3u8") && playlist.contains("high.m3u8"));
        assertEquals(body.length, conn.getContentLength());

        Map<String, String> request = seen.get(0);
        assertEquals("stored", request.get("x-token"));
        assertEquals("receiver", request.get("user-agent"));
        assertNull(request.get("cookie"));   // sent from the first retry on
        assertNull(request.get("referer"));
    }

    @Test
    public void failingOriginIsRetriedTwiceThenAnswered500() throws IOException {
        HttpURLConnection conn = open("/v/missing.m3u8");
        assertEquals(500, conn.getResponseCode());
        assertEquals(3, seen.size());
        assertNull(seen.get(0).get("cookie"));
        assertEquals("sid=1", seen.get(1).get("cookie"));
        assertEquals("client", seen.get(2).get("x-token")); // last try: the client's headers only
    }
}
