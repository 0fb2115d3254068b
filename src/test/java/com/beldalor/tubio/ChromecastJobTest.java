package com.beldalor.tubio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Playing on a Chromecast. The Cast device and the Play services module are not on this machine, so the session
 * the framework would hand to onSessionStarted is a CastSession whose RemoteMediaClient records the load requests
 * (the receiver's side); everything from play() to the request, the proxy, the stall and retry rules is the app's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class ChromecastJobTest {
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"English\",URI=\"en.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,SUBTITLES=\"s\"\nlow.m3u8\n";
    private static final String MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\na.ts\n#EXTINF:5.0,\nb.ts\n"
            + "#EXT-X-ENDLIST\n";

    private HttpServer origin;
    private ChromecastStreamer streamer;
    private final List<JSONObject> sent = new ArrayList<>();
    private final List<MediaLoadRequestData> requests = new ArrayList<>();
    private final List<ResultCallback> callbacks = new ArrayList<>();
    private Cast.MessageReceivedCallback messages;

    @Before
    public void setUp() throws Exception {
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", ex -> {
            byte[] body = (ex.getRequestURI().getPath().endsWith("master.m3u8") ? MASTER : MEDIA)
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        origin.start();
        Host.launch(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // Play Billing answers (unavailable here)
        // The framework makes the manifest's OptionsProvider with the no-argument constructor and reads its options.
        streamer = new ChromecastStreamer();
        assertEquals(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID,
                streamer.getCastOptions(RuntimeEnvironment.getApplication()).getReceiverApplicationId());
        streamer.onSessionStarted(new ReceiverSession(), "session-1");
        assertNotNull(messages);
    }

    @After
    public void tearDown() {
        streamer.play("http://127.0.0.1:1/end.mp4", "", null, null, "video/mp4", 0, null, null); // stops the proxy
        origin.stop(0);
    }

    private String source(String path) {
        return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
    }

    private Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", "sid=1");
        return headers;
    }

    private JSONObject lastData() {
        return sent.get(sent.size() - 1);
    }

    @Test
    public void loadRequestsForMp4AndHlsCarryTheCustomDataAndTheProxyServesTheSource() throws Exception {
        streamer.play(source("/clip.mp4"), "Clip", null, null, "video/mp4", 0, headers(), null);
        MediaInfo info = requests.get(0).getMediaInfo();
        assertEquals(source("/clip.mp4"), info.getContentId());
        assertEquals("video/mp4", info.getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, info.getStreamType());
        assertEquals("Clip", info.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("{\"enableCors\":false,\"corsRouter\":\"\",\"enableTSAudio\":false,\"enableHLSJS\":false}",
                lastData().toString());

        // An HLS source with a known duration loads at once, through the proxy, with HLS.js on.
        streamer.play(source("/v/master.m3u8"), "Live", null, null, null, 120000, headers(), null);
        assertEquals("application/vnd.apple.mpegurl", requests.get(1).getMediaInfo().getContentType());
        JSONObject data = lastData();
        assertTrue(data.getBoolean("enableCors") && data.getBoolean("enableHLSJS"));
        assertFalse(data.getBoolean("enableTSAudio"));
        String router = data.getString("corsRouter");
        assertTrue(router, router.startsWith("http://127.0.0.1:"));

        // The receiver fetches the source through corsRouter: CORS allowed, subtitle renditions gone.
        HttpURLConnection conn = (HttpURLConnection) new URL(router + source("/v/master.m3u8")).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        assertEquals(200, conn.getResponseCode());
        assertEquals("*", conn.getHeaderField("Access-Control-Allow-Origin"));
        try (InputStream in = conn.getInputStream()) {
            String playlist = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(playlist.contains("low.m3u8") && !playlist.contains("TYPE=SUBTITLES"));
        }

        // From the start, the playlist is probed first: a VOD variant turns HLS.js on and gives the duration.
        streamer.play(source("/w/master.m3u8"), "Vod", null, null, null, 0, headers(), null);
        for (int i = 0; i < 250 && requests.size() < 3; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, requests.size());
        assertTrue(lastData().getBoolean("enableHLSJS"));
        assertEquals(15000, BrowserActivity.instance().durationMs);
    }

    @Test
    public void stallsSwitchHlsJsOffAndError315RetriesOnce() throws Exception {
        streamer.play(source("/v/master.m3u8"), "Live", null, null, null, 120000, headers(), null);
        // Ten "buffering" messages within 30 s reload the item without HLS.js; later ones are ignored.
        for (int i = 0; i < 9; i++) messages.onMessageReceived(null, "ns", "\"buffering\"");
        assertNotNull(streamer.stallTimer);
        assertEquals(1, requests.size());
        messages.onMessageReceived(null, "ns", "\"buffering\"");
        assertNull(streamer.stallTimer);
        assertEquals(2, requests.size());
        assertFalse(lastData().getBoolean("enableHLSJS"));
        assertTrue(lastData().getBoolean("enableCors"));
        messages.onMessageReceived(null, "ns", "\"buffering\"");
        assertNull(streamer.stallTimer);

        // "playing" cancels the stall timer; its expiry (60 s) switches HLS.js off the same way.
        streamer.play(source("/v/master.m3u8"), "Live", null, null, null, 120000, headers(), null);
        messages.onMessageReceived(null, "ns", "\"buffering\"");
        messages.onMessageReceived(null, "ns", "\"playing\"");
        assertNull(streamer.stallTimer);
        messages.onMessageReceived(null, "ns", "\"buffering\"");
        new StallTimerTask(streamer).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, requests.size());
        assertFalse(lastData().getBoolean("enableHLSJS"));

        // The receiver's disableHLSJS reloads without HLS.js; error 315 retries once with TS audio, a second fails.
        streamer.play(source("/v/master.m3u8"), "Live", null, null, null, 120000, headers(), null);
        fail(null, new JSONObject().put("disableHLSJS", true));
        assertEquals(6, requests.size());
        assertFalse(lastData().getBoolean("enableHLSJS"));
        fail(315, null);
        assertEquals(7, requests.size());
        assertTrue(lastData().getBoolean("enableTSAudio"));
        fail(315, null);
        assertEquals(7, requests.size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cast_load_failed),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void releaseWhileAnHlsItemCastsStopsTheProxy() throws Exception {
        streamer.play(source("/v/master.m3u8"), "Live", null, null, null, 120000, headers(), null);
        URL router = new URL(lastData().getString("corsRouter") + source("/v/master.m3u8"));
        streamer.release();
        HttpURLConnection conn = (HttpURLConnection) router.openConnection();
        conn.setConnectTimeout(5000);
        assertThrows(java.net.ConnectException.class, conn::getResponseCode);
        // The activity made anew makes a new streamer, which the session's events reach.
        streamer = new ChromecastStreamer();
        streamer.onSessionStarted(new ReceiverSession(), "session-2");
    }

    /** The receiver answers the last load with an error. */
    private void fail(Integer code, JSONObject data) {
        MediaError error = new MediaError(MediaError.ERROR_TYPE_LOAD_FAILED, 1, code, null, data);
        callbacks.get(callbacks.size() - 1).onResult(new RemoteMediaClient.MediaChannelResult() {
            public MediaError getMediaError() { return error; }
            public JSONObject getCustomData() { return null; }
            public Status getStatus() { return new Status(2100); }
        });
    }

    /** The session of a Cast device: its media client records each load and keeps its result callback. */
    private class ReceiverSession extends CastSession {
        private final RemoteMediaClient client = new RemoteMediaClient(new com.google.android.gms.cast.internal.zzar(null)) {
            @Override
            public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
                requests.add(request);
                try {
                    sent.add(new JSONObject(request.getMediaInfo().getCustomData().toString()));
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
                return new PendingResult<MediaChannelResult>() {
                    public MediaChannelResult await() { return null; }
                    public MediaChannelResult await(long time, TimeUnit unit) { return null; }
                    public void cancel() { }
                    public boolean isCanceled() { return false; }
                    public void setResultCallback(ResultCallback<? super MediaChannelResult> callback) { callbacks.add(callback); }
                    public void setResultCallback(ResultCallback<? super MediaChannelResult> callback, long time, TimeUnit unit) { callbacks.add(callback); }
                };
            }
        };

        ReceiverSession() {
            super(RuntimeEnvironment.getApplication(), "cast", "session-1",
                    new ChromecastStreamer().getCastOptions(RuntimeEnvironment.getApplication()), null, null);
        }

        @Override
        public RemoteMediaClient getRemoteMediaClient() {
            return client;
        }

        @Override
        public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) {
            messages = callback;
        }
    }
}
