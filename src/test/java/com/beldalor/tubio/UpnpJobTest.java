package com.beldalor.tubio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.SeekBar;

import com.android.billingclient.api.BillingResult;
import app.hls.HlsSegmentStream;

import com.sun.net.httpserver.HttpServer;

import devices.UpnpRenderer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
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
    private HttpServer origin;
    private UpnpRenderer tv;
    private final Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.put("/clip.mp4", new byte[200000]);
        files.put("/en.vtt", "WEBVTT\n\n00:00:01.000 --> 00:00:02.500\nHello\n".getBytes(StandardCharsets.UTF_8));
        files.put("/en.srt", "1\n00:00:01,000 --> 00:00:02,500\nHello\n".getBytes(StandardCharsets.UTF_8));
        files.put("/hls/master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh.m3u8\n").getBytes(StandardCharsets.UTF_8));
        files.put("/hls/high.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\na.ts\n#EXTINF:10.0,\nb.ts\n"
                + "#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        files.put("/hls/a.ts", new byte[188 * 100]);
        files.put("/hls/b.ts", new byte[188 * 50]);
        origin.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().equals("/old.mp4")) {
                ex.getResponseHeaders().set("Location", origin("/clip.mp4"));
                ex.sendResponseHeaders(302, -1);
                ex.close();
                return;
            }
            byte[] body = files.get(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) { if (body != null) os.write(body); }
        });
        origin.start();
        tv = new UpnpRenderer("Stand-in TV", 600);
        tv.start();
        System.setProperty("tubio.ssdp.address", tv.ssdpAddress());
    }

    @After
    public void tearDown() {
        System.clearProperty("tubio.ssdp.address");
        tv.stop();
        origin.stop(0);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void detectedMp4PlaysOnTheRendererAndTheControlsReachIt() throws Exception {
        BrowserActivity activity = Host.launch(null).get();
        // Play Billing on a phone answers the purchase query: nothing bought.
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), new ArrayList<>());
        await("renderer listed", () -> activity.getAdapter().getCount() > 0);
        RemoteDevice2 device = (RemoteDevice2) activity.getAdapter().getItem(0);
        assertEquals("Stand-in TV", device.getDisplayName());
        activity.switchDevice(device);
        shadowOf(Looper.getMainLooper()).idle();

        VideoInfo video = new VideoInfo();
        video.url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/clip.mp4";
        video.name = "video/mp4";
        video.duration = 600000;
        BrowserActivity.onPlaybackResolved(activity, video);
        await("playing", () -> tv.transportState().equals("PLAYING"));
        assertEquals(Arrays.asList("Stop", "SetAVTransportURI", "Play"), tv.actions());
        assertTrue(tv.uri(), tv.uri().contains("/stream.mp4"));
        assertTrue(tv.metadata(), tv.metadata().contains("protocolInfo=\"http-get:*:video/mp4:DLNA.ORG_PN=")
                && tv.metadata().contains(">" + tv.uri().replace("&", "&amp;") + "</res>"));
        await("fetched through the restream", () -> tv.fetches().size() == 1 && tv.fetches().get(0).bytesRead == 200000);
        MenuItem pause = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(2131361868);
        activity.onOptionsItemSelected(pause);
        await("paused", () -> tv.transportState().equals("PAUSED_PLAYBACK"));
        activity.onOptionsItemSelected(pause);
        await("resumed", () -> tv.transportState().equals("PLAYING"));
        SeekBar bar = activity.findViewById(R.id.seek_bar);
        bar.setProgress(120);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        await("seeked", () -> tv.positionMs() >= 120000);
        // The bar ticks on its own between polls; the renderer's reported position sets it.
        bar.setProgress(5);
        await("seek bar follows", () -> bar.getProgress() >= 120);
        assertTrue(tv.actions().contains("GetPositionInfo"));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        await("louder", () -> tv.volume() == 52);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        await("quieter", () -> tv.volume() == 50);
        activity.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(2131361873));
        await("stopped", () -> tv.transportState().equals("STOPPED"));
        assertEquals(Arrays.asList("Pause", "Play", "Seek"), tv.actions().subList(3, 6));

        // An HLS source reaches the TV (the 720p variant, as the quality setting asks: the other isn't served) through RestreamService as one MPEG-TS stream of its segments.
        video.url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/hls/master.m3u8";
        video.name = "application/x-mpegURL";
        BrowserActivity.onPlaybackResolved(activity, video);
        await("HLS fetched", () -> tv.fetches().size() == 2 && tv.fetches().get(1).bytesRead >= 188 * 150);
        assertTrue(tv.uri(), tv.uri().contains("/stream.ts"));
        assertEquals("video/mpeg", tv.fetches().get(1).contentType);
        activity.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(2131361873));
    }

    private String origin(String path) {
        return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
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
        binder.setSourceUrl(origin("/old.mp4"), new HashMap<>());
        String[] whole = get(binder.getStreamUrl("mp4"), null, "Content-Length");
        assertEquals("200", whole[0]);
        assertEquals(200000, whole[2].length());

        // Subtitles: WebVTT served as SRT, and SRT served as WebVTT.
        binder.setMedia(origin("/en.vtt"), false);
        assertEquals("1\n00:00:01,000 --> 00:00:02,500\nHello\n", get(binder.getSubtitleUrl("srt"), null, "")[2]);
        binder.setMedia(origin("/en.srt"), true);
        assertEquals("WEBVTT\nKind: captions\n\n00:00:01.000 --> 00:00:02.500\nHello\n",
                get(binder.getSubtitleUrl("vtt"), null, "")[2]);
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
        try (InputStream in = new HlsSegmentStream(origin("/aes.m3u8"), new HashMap<>())) {
            assertEquals("first segment second segment", new String(in.readAllBytes(), StandardCharsets.UTF_8));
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
        try (InputStream in = new HlsSegmentStream(origin("/live.m3u8"), new HashMap<>())) {
            assertEquals("live one live two", new String(in.readNBytes(17), StandardCharsets.UTF_8));
        }
    }
}
