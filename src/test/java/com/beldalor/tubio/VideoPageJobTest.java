package com.beldalor.tubio;

import static com.beldalor.tubio.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.beldalor.util.WebViewJsEvaluator;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Playing a video page whose stream is no plain file: the app reads its remote configuration at start, the page's
 * stream is detected while a TV is picked, and the page is resolved through the player request, the watch page,
 * its player script (evaluated in the web view) or, without one, the cookie session and the signed request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ShadowServiceWorkerController.class, VideoPageJobTest.ShadowEngineWebView.class})
public class VideoPageJobTest {

    private static final String PAGE = "https://www.youtube.com/watch?v=vid12345678";
    private static final String CONFIG = "{\"version\":\"7\",\"nsrx\":{"
            + "\"playerScriptRegex\":\"src=\\\"(/s/player/[^\\\"]+/base\\\\.js)\\\"\","
            + "\"nFunctionRegex\":\"var (\\\\w+)=function\\\\(a\\\\)\","
            + "\"replaceRegexFormat\":\"/n/%s\",\"replacementText\":\"/n/%s\","
            + "\"decodeScriptFormat\":\"%1$s;%2$s('%3$s')\"}}";
    private static final String SCRIPT = "var nf=function(a){return a.split('').reverse().join('')};";

    /** The cookie session's page loads; the engine answers each with a failed load. */
    static final List<String> sessionLoads = new CopyOnWriteArrayList<>();

    /** The engine's part for the hidden cookie web view: its page load ends in onReceivedError. */
    @Implements(WebView.class)
    public static class ShadowEngineWebView extends ShadowWebView {
        @RealObject
        WebView engine;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            WebViewClient client = getWebViewClient();
            if (client != null && client.getClass().getName().startsWith(CookieWebSession.class.getName())) {
                sessionLoads.add(url);
                new Handler(Looper.getMainLooper()).post(() -> client.onReceivedError(engine, -2, "unreachable", url));
            }
        }
    }

    private HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final String fetchUrl = Endpoints.fetchUrl;
    private final String playerBase = HlsExtractor.playerBaseUrl;
    private final String apiEndpoint = TubioApi.ENDPOINT_URL;

    @After
    public void tearDown() {
        System.clearProperty("fling.players");
        System.clearProperty("tubio.player.api");
        Endpoints.fetchUrl = fetchUrl;
        HlsExtractor.playerBaseUrl = playerBase;
        TubioApi.ENDPOINT_URL = apiEndpoint;
        sessionLoads.clear();
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(String path, String type, String body) {
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** Serves the configuration, points the settings at this machine, starts the app and picks the Fire TV. */
    private BrowserActivity startOnTv(String base) throws Exception {
        serve("/config", "application/json", CONFIG);
        server.start();
        Endpoints.fetchUrl = base + "/fetch";
        HlsExtractor.playerBaseUrl = base;
        System.setProperty("tubio.player.api", base + "/player");
        System.setProperty("fling.players", "ftv-1=Den");
        BrowserActivity browser = Host.launch(null).get();
        await(() -> requests.contains("GET /config"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Host.pickFirstDevice();
        // The user is on the video page and it starts its stream (what the web view reports).
        browser.setAddressText(PAGE);
        browser.onMediaDetected(base + "/videoplayback?id=1", new HashMap<>(), null, "application/vnd.yt-ump", 0, true);
        return browser;
    }

    @Test
    public void theVideoPageResolvesToItsHlsStreamThroughThePlayerScriptAndPlaysOnTheTv() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        serve("/player", "application/json",
                "{\"streamingData\":{\"hlsManifestUrl\":\"" + base + "/manifest/n/abc/index.m3u8\"},\"audioTracks\":["
                + "{\"audioTrackId\":\"en.4\",\"audioTrack\":{\"id\":\"en.4\",\"displayName\":\"English\"}},"
                + "{\"audioTrackId\":\"de.3\",\"audioTrack\":{\"id\":\"de.3\",\"displayName\":\"Deutsch\"}}]}");
        serve("/watch", "text/html", "<html><script src=\"/s/player/ab12/base.js\"></script>\"sts\":19999</html>");
        serve("/s/player/ab12/base.js", "text/javascript", SCRIPT);
        serve("/manifest/n/cba/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-ENDLIST\n");
        BrowserActivity browser = startOnTv(base);
        RemoteMediaPlayer player = browser.getCastSession().getPlayer();

        // The page has two audio tracks: the user is asked and keeps the default one.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && browser.getString(R.string.select_dialog)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog tracks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(List.of("Deutsch", "English"), List.of(shadowOf(tracks).getItems()));
        tracks.cancel();

        // The web view evaluates the player script's n function (the engine's part: it returns the value).
        ShadowWebView engine = Shadow.extract(Host.find(browser.getWindow().getDecorView(), WebView.class));
        await(() -> (SCRIPT + ";nf('abc')").equals(engine.getLastEvaluatedJavascript()));
        ValueCallback<String> result = engine.getLastEvaluatedJavascriptCallback();
        result.onReceiveValue("\"cba\"");

        String stream = base + "/manifest/n/cba/index.m3u8";
        await(() -> stream.equals(player.getMediaSource()));
        assertEquals(List.of("GET /config", "POST /player", "GET /watch", "GET /s/player/ab12/base.js",
                "GET /manifest/n/cba/index.m3u8"), requests.subList(0, 5));
        assertEquals(0, sessionLoads.size());
    }

    @Test
    public void aScriptsMultiLineTextComesBackDecodedFromTheEnginesJsonForm() throws Exception {
        BrowserActivity browser = Host.launch(null).get();
        WebViewJsEvaluator evaluator = new WebViewJsEvaluator(Host.find(browser.getWindow().getDecorView(), TubioWebView.class));
        FutureTask<String> text = new FutureTask<>(() -> evaluator.evaluate("playlist()"));
        new Thread(text).start();
        ShadowWebView engine = Shadow.extract(Host.find(browser.getWindow().getDecorView(), WebView.class));
        await(() -> "playlist()".equals(engine.getLastEvaluatedJavascript()));
        engine.getLastEvaluatedJavascriptCallback().onReceiveValue("\"#EXTM3U\\n#EXT-X-TARGETDURATION:6\\n\"");
        assertEquals("#EXTM3U\n#EXT-X-TARGETDURATION:6\n", text.get());
    }

    @Test
    public void aPageWithoutThePlayerScriptTakesTheCookiePathThenTheSignedRequestAndEndsInTheErrorMessage()
            throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        serve("/player", "application/json", "{\"playabilityStatus\":{\"status\":\"OK\"}}");
        serve("/watch", "text/html", "<html>consent</html>");
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        TubioApi.ENDPOINT_URL = "http://127.0.0.1:" + closed + "/api";
        BrowserActivity browser = startOnTv(base);

        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && browser.getString(R.string.unsupported)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(browser.getString(R.string.malformed_media, -1463),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Three cookie sessions on the watch page (each failing), then the player request's retry.
        assertEquals(3, sessionLoads.size());
        assertTrue(sessionLoads.get(0).startsWith(base + "/watch?v=vid12345678&"));
        assertEquals(List.of("GET /config", "POST /player", "GET /watch", "POST /player"), requests);
    }

    @Test
    public void theRemoteConfigurationKeepsAForcedTimestampAndItsPatternsAndAFailedAnswerChangesNothing() throws Exception {
        AtomicReference<String> config = new AtomicReference<>();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/config", exchange -> {
            byte[] body = config.get() == null ? new byte[0] : config.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(config.get() == null ? 500 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Endpoints.fetchUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/fetch";
        config.set("{\"mode\":\"forced\",\"sts\":\"20123\",\"nsrx\":{\"replacementText\":\"/n/%s\"}}");
        BrowserActivity.fetchRemoteConfig();
        assertEquals(20123, BrowserActivity.signatureTimestamp);
        assertEquals("/n/%s", StreamExtractor.replacementText);
        config.set("{\"mode\":\"forced\",\"sts\":-5}");
        BrowserActivity.fetchRemoteConfig();
        assertEquals(20123, BrowserActivity.signatureTimestamp);
        assertEquals("/n/%s", StreamExtractor.replacementText);
        config.set(null);
        BrowserActivity.fetchRemoteConfig();
        assertEquals(20123, BrowserActivity.signatureTimestamp);
        config.set("{\"mode\":\"auto\",\"sts\":20124}");
        BrowserActivity.fetchRemoteConfig();
        assertEquals(0, BrowserActivity.signatureTimestamp);
        StreamExtractor.replacementText = null;
    }
}
