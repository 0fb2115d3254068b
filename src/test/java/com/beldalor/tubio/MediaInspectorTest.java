package com.beldalor.tubio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaInspectorTest {
    private HttpServer server;
    private String base;
    private final Map<String, String> referers = new HashMap<>();

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, ex -> {
            referers.put(path, ex.getRequestHeaders().getFirst("Referer"));
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
            ex.close();
        });
    }

    private static byte[] mp4(int timescale, int duration) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(16); out.writeBytes("ftypisom"); out.writeInt(0);
        out.writeInt(8 + 108); out.writeBytes("moov");
        out.writeInt(108); out.writeBytes("mvhd"); out.writeInt(0); out.writeInt(0); out.writeInt(0);
        out.writeInt(timescale); out.writeInt(duration); out.write(new byte[108 - 28]);
        return bytes.toByteArray();
    }

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String hls = "application/vnd.apple.mpegurl";
        serve("/hls/master.m3u8", hls, ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.4d401f,mp4a.40.2\"\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh.m3u8\n").getBytes(StandardCharsets.UTF_8));
        serve("/hls/high.m3u8", hls, "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:9.9805,\na.ts\n#EXTINF:10.0,\nb.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8));
        serve("/hls/low.m3u8", hls, "#EXTM3U\n#EXTINF:1.0,\na.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8));
        serve("/live/audio", null, "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n#EXTINF:6.0,CODECS=\"mp4a.40.2\"\nx.aac\n".getBytes(StandardCharsets.UTF_8));
        serve("/clip.mp4", "video/mp4", mp4(600, 72000));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void probesTypeAndDuration() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", "https://page.example/");
        headers.put("Cookie", "s=1");

        // master: duration of the highest-bandwidth variant, which is 9980 + 10000 ms
        MediaInfo2 master = MediaInspector.inspect(base + "/hls/master.m3u8", headers);
        assertEquals("application/vnd.apple.mpegurl", master.contentType);
        assertEquals(19980, master.durationMs);
        assertFalse(master.audioOnly);
        assertEquals("https://page.example/", referers.get("/hls/high.m3u8"));

        // no Content-Type: the sniffed playlist is live and audio-only
        MediaInfo2 live = MediaInspector.inspect(base + "/live/audio", null);
        assertEquals("application/vnd.apple.mpegurl", live.contentType);
        assertEquals(-2, live.durationMs);
        assertTrue(live.audioOnly);

        MediaInfo2 mp4 = MediaInspector.inspect(base + "/clip.mp4", headers);
        assertEquals(120000, mp4.durationMs);

        assertEquals(-1, MediaInspector.inspect("http://127.0.0.1:1/none.mp4", null).durationMs);
    }

    @Test
    public void aStalledPlaylistIsGivenUpOn() throws Exception {
        // HEAD is answered, but the playlist's GET never is: the probe times out and reports unknown.
        CountDownLatch stalled = new CountDownLatch(1);
        server.createContext("/stalled.m3u8", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
            if ("GET".equals(ex.getRequestMethod())) try { stalled.await(); } catch (InterruptedException ignored) {}
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        Future<MediaInfo2> info = Executors.newSingleThreadExecutor().submit(() -> MediaInspector.inspect(base + "/stalled.m3u8", null));
        try {
            assertEquals(-1, info.get(20, TimeUnit.SECONDS).durationMs);
        } finally {
            stalled.countDown();
        }
    }
}
