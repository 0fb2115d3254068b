package com.beldalor.tubio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.SeekBar;

import app.hls.HlsSegmentStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/** Playing a detected video on a UPnP/DLNA renderer (the stand-in TV in stubs/devices). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class UpnpJobTest {
    private final Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<>();
    @Rule
    public final OriginAndRenderer local = new OriginAndRenderer("/", ex -> {
        if (ex.getRequestURI().getPath().equals("/old.mp4")) {
            ex.getResponseHeaders().set("Location", this.local.url("/clip.mp4"));
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        }
        byte[] body = files.get(ex.getRequestURI().getPath());
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { if (body != null) os.write(body); }
    }, 500);

    @Before
    public void setUp() {
        files.put("/clip.mp4", new byte[200000]);
        files.put("/en.vtt", "WEBVTT\n\n00:00:01.000 --> 00:00:02.500\nHello\n".getBytes(StandardCharsets.UTF_8));
        files.put("/en.srt", "1\n00:00:01,000 --> 00:00:02,500\nHello\n".getBytes(StandardCharsets.UTF_8));
        files.put("/hls/master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh.m3u8\n").getBytes(StandardCharsets.UTF_8));
        files.put("/hls/high.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\na.ts\n#EXTINF:10.0,\nb.ts\n"
                + "#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        files.put("/hls/a.ts", new byte[188 * 100]);
        files.put("/hls/b.ts", new byte[188 * 50]);
    }

    @Test
    public void detectedMp4PlaysOnTheRendererAndTheControlsReachIt() throws Exception {
        BrowserActivity activity = Host.launch(null).get();
        assertEquals("Stand-in TV", local.pick(activity).getDisplayName());

        VideoInfo video = local.playClip(activity);
        assertEquals(Arrays.asList("Stop", "SetAVTransportURI", "Play"), local.tv.actions());
        assertTrue(local.tv.uri(), local.tv.uri().contains("/stream.mp4"));
        assertTrue(local.tv.metadata(), local.tv.metadata().contains("protocolInfo=\"http-get:*:video/mp4:DLNA.ORG_PN=")
                && local.tv.metadata().contains(">" + local.tv.uri().replace("&", "&amp;") + "</res>"));
        local.await("fetched through the restream", () -> local.tv.fetches().size() == 1 && local.tv.fetches().get(0).bytesRead == 200000);
        MenuItem pause = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(2131361868);
        activity.onOptionsItemSelected(pause);
        local.await("paused", () -> local.tv.transportState().equals("PAUSED_PLAYBACK"));
        activity.onOptionsItemSelected(pause);
        local.await("resumed", () -> local.tv.transportState().equals("PLAYING"));
        SeekBar bar = activity.findViewById(R.id.seek_bar);
        bar.setProgress(120);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        local.await("seeked", () -> local.tv.positionMs() >= 120000);
        // The bar ticks on its own between polls; the renderer's reported position sets it.
        bar.setProgress(5);
        local.await("seek bar follows", () -> bar.getProgress() >= 120);
        assertTrue(local.tv.actions().contains("GetPositionInfo"));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        local.await("louder", () -> local.tv.volume() == 52);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        local.await("quieter", () -> local.tv.volume() == 50);
        activity.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(2131361873));
        local.await("stopped", () -> local.tv.transportState().equals("STOPPED"));
        assertEquals(Arrays.asList("Pause", "Play", "Seek"), local.tv.actions().subList(3, 6));

        // An HLS source reaches the TV (the 720p variant, as the quality setting asks: the other isn't served) through RestreamService as one MPEG-TS stream of its segments.
        video.url = local.url("/hls/master.m3u8");
        video.name = "application/x-mpegURL";
        BrowserActivity.onPlaybackResolved(activity, video);
        local.await("HLS fetched", () -> local.tv.fetches().size() == 2 && local.tv.fetches().get(1).bytesRead >= 188 * 150);
        assertTrue(local.tv.uri(), local.tv.uri().contains("/stream.ts"));
        assertEquals("video/mpeg", local.tv.fetches().get(1).contentType);
        activity.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(2131361873));
    }

    /** GETs the service's URL on this machine's loopback; returns status, named header and body. */
    private static String[] get(String serviceUrl, String range, String header) throws Exception {
        URL url = new URL(serviceUrl);
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + url.getPort() + url.getFile())
                .openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        if (range != null) conn.setRequestProperty("Range", range);
        try (InputStream in = conn.getInputStream()) {
            return new String[] {String.valueOf(conn.getResponseCode()), conn.getHeaderField(header),
                    new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)};
        }
    }

    /**
     * An origin that answers each request in one write and closes: /moved redirects with a lowercase header to /open,
     * which sends no length; /cut announces ten bytes and sends five, or from the asked range on to the end.
     */
    private static ServerSocket rawOrigin() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    byte[] buf = new byte[4096];
                    String req = new String(buf, 0, Math.max(0, s.getInputStream().read(buf)), StandardCharsets.ISO_8859_1);
                    Matcher range = Pattern.compile("Range: bytes=(\\d+)-").matcher(req);
                    int from = range.find() ? Integer.parseInt(range.group(1)) : -1;
                    String answer = req.startsWith("GET /moved") ? "302 Found\r\nlocation: http://127.0.0.1:" + server.getLocalPort() + "/open\r\n\r\n"
                            : req.startsWith("GET /open") ? (from < 0 ? "200 OK\r\n\r\nhello" : "416 Range Not Satisfiable\r\n\r\n")
                            : from < 0 ? "200 OK\r\nContent-Length: 10\r\n\r\n01234"
                            : "206 Partial Content\r\nContent-Length: " + (10 - from) + "\r\n\r\n" + "0123456789".substring(from);
                    s.getOutputStream().write(("HTTP/1.1 " + answer).getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        return server;
    }

    @Test
    public void restreamAnswersRangesFollowsRedirectsAndConvertsSubtitles() throws Exception {
        BrowserActivity activity = Host.launch(null).get();
        RestreamService.RestreamBinder binder = (RestreamService.RestreamBinder)
                Robolectric.buildService(RestreamService.class).create().get().onBind(null);
        binder.startServer();

        // A local file: a Range request is answered 206 with just those bytes.
        File file = File.createTempFile("clip", ".mp4");
        file.deleteOnExit();
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        Files.write(file.toPath(), data);
        activity.isLocalFile = true;
        activity.mimeType = "video/mp4";
        binder.setSourceUrl(file.getPath(), null);
        String[] part = get(binder.getStreamUrl("mp4"), "bytes=100-199", "Content-Range");
        assertEquals("206", part[0]);
        assertEquals("bytes 100-199/1000", part[1]);
        assertEquals(new String(data, 100, 100, StandardCharsets.ISO_8859_1), part[2]);

        // A remote source that redirects is followed to where it points.
        activity.isLocalFile = false;
        binder.setSourceUrl(local.url("/old.mp4"), new HashMap<>());
        String[] whole = get(binder.getStreamUrl("mp4"), null, "Content-Length");
        assertEquals("200", whole[0]);
        assertEquals(200000, whole[2].length());
        // A lowercase redirect header is followed too, and a body sent without a length ends where the origin ends it.
        // An origin breaking off is resumed where this request, not the seek before it, had got to.
        try (ServerSocket raw = rawOrigin()) {
            String origin = "http://127.0.0.1:" + raw.getLocalPort();
            binder.setSourceUrl(origin + "/moved", new HashMap<>());
            assertEquals("hello", get(binder.getStreamUrl("mp4"), null, "")[2]);
            binder.setSourceUrl(origin + "/cut", new HashMap<>());
            assertEquals("23456789", get(binder.getStreamUrl("mp4"), "bytes=2-", "")[2]);
            assertEquals("0123456789", get(binder.getStreamUrl("mp4"), null, "")[2]);
        }

        // Subtitles: WebVTT served as SRT, and SRT served as WebVTT.
        binder.setMedia(local.url("/en.vtt"), false);
        assertEquals("1\n00:00:01,000 --> 00:00:02,500\nHello\n", get(binder.getSubtitleUrl("srt"), null, "")[2]);
        binder.setMedia(local.url("/en.srt"), true);
        assertEquals("WEBVTT\nKind: captions\n\n00:00:01.000 --> 00:00:02.500\nHello\n",
                get(binder.getSubtitleUrl("vtt"), null, "")[2]);
        // SRT asked for as SRT passes through whole.
        binder.setMedia(local.url("/en.srt"), false);
        assertEquals("1\n00:00:01,000 --> 00:00:02,500\nHello\n", get(binder.getSubtitleUrl("srt"), null, "")[2]);
        binder.stopServer();
    }

    private static byte[] encrypt(byte[] key, byte[] iv, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(plain);
    }

    /** SystemClock.sleep as a device does it: the thread really waits (Robolectric's only moves its clock). */
    @Implements(SystemClock.class)
    public static class ShadowSleepingSystemClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Test
    @Config(shadows = {ShadowServiceWorkerController.class, ShadowSleepingSystemClock.class})
    public void hlsSegmentsAreDecryptedAndALivePlaylistIsFollowed() throws Exception {
        Host.launch(null);
        // AES-128: the first key names its IV, the second takes the media sequence number as IV.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        byte[] iv = new byte[16];
        iv[15] = 1;
        byte[] seq = new byte[16];
        seq[15] = 6;
        files.put("/k.key", key);
        files.put("/s1.ts", encrypt(key, iv, "first segment ".getBytes(StandardCharsets.UTF_8)));
        files.put("/s2.ts", encrypt(key, seq, "second segment".getBytes(StandardCharsets.UTF_8)));
        files.put("/aes.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:5\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\",IV=0x00000000000000000000000000000001\n#EXTINF:10.0,\ns1.ts\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n#EXTINF:10.0,\ns2.ts\n#EXT-X-ENDLIST\n")
                .getBytes(StandardCharsets.UTF_8));
        try (InputStream in = new HlsSegmentStream(local.url("/aes.m3u8"), new HashMap<>())) {
            assertEquals('f', in.read());
            assertEquals("irst segment second segment", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // Live: the stream waits for the playlist to list the next segment and goes on with it.
        files.put("/c.ts", "live one ".getBytes(StandardCharsets.UTF_8));
        files.put("/d.ts", "live two".getBytes(StandardCharsets.UTF_8));
        String live = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1.0,\nc.ts\n";
        files.put("/live.m3u8", live.getBytes(StandardCharsets.UTF_8));
        new Thread(() -> {
            try {
                Thread.sleep(700);
            } catch (InterruptedException ignored) {
            }
            files.put("/live.m3u8", (live + "#EXTINF:1.0,\nd.ts\n#EXTINF:1.0,\nc.ts\n").getBytes(StandardCharsets.UTF_8));
        }).start();
        try (InputStream in = new HlsSegmentStream(local.url("/live.m3u8"), new HashMap<>())) {
            assertEquals("live one live two", new String(in.readNBytes(17), StandardCharsets.UTF_8));
        }

        // Failures are errors, not an early end: a missing playlist, and a segment that cannot be opened.
        assertThrows(IOException.class, () -> new HlsSegmentStream(local.url("/none.m3u8"), new HashMap<>()));
        files.put("/gap.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\nc.ts\n#EXTINF:1.0,\nhttp://127.0.0.1:1/d.ts\n#EXT-X-ENDLIST\n"
                .getBytes(StandardCharsets.UTF_8));
        try (InputStream in = new HlsSegmentStream(local.url("/gap.m3u8"), new HashMap<>())) {
            assertThrows(IOException.class, in::readAllBytes);
        }

        // A live playlist that loads once and never again: opening gives up after its wait.
        ServerSocket once = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket server = once; Socket socket = server.accept()) {
                socket.getInputStream().read(new byte[4096]);
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n" + live).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        }).start();
        Future<HlsSegmentStream> opening = Executors.newSingleThreadExecutor()
                .submit(() -> new HlsSegmentStream("http://127.0.0.1:" + once.getLocalPort() + "/live.m3u8", new HashMap<>()));
        assertThrows(ExecutionException.class, () -> opening.get(30, TimeUnit.SECONDS));
    }
}
