package com.beldalor.tubio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The job as a user does it: a page with an MP4 video, an HLS playlist and an ad clip loads; the badge counts the
 * finds; tapping it lists them; picking one plays it on the chosen device (the devices page opens while none is).
 * Pages come from a local server; the test does the WebView engine's part by calling the app's WebViewClient, and
 * the platform media extractor's and player's parts by describing the clips; the phone's player notes each play.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowServiceWorkerController.class)
public class VideoListJobTest {
    private HttpServer server;
    private String base;
    private final Map<String, Integer> failWith = new HashMap<>();

    private void serve(String path, String type, String body) {
        server.createContext(path, ex -> {
            Integer code = failWith.get(path);
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code != null ? code : 200, bytes.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
            ex.close();
        });
    }

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/page.html", "text/html", "<script type=\"application/ld+json\">{\"@type\":\"VideoObject\","
                + "\"duration\":\"PT2M5S\"}</script><video src=\"clip.mp4\"></video>");
        // served as plain text: the client sniffs the playlist from its name
        serve("/hls/master.m3u8", "text/plain", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow.m3u8\n");
        serve("/hls/live.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXTINF:6.0,\na.ts\n");
        // no Content-Type: the type comes from the extension
        serve("/clip.mp4", null, "mp4 bytes");
        serve("/ads/spot.mp4", "video/mp4", "mp4 bytes");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** The platform extractor's view of a clip: a video track and an audio track of the given length. */
    private static void clip(String url, long durationMs) {
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        audio.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(url), MediaFormat.createVideoFormat("video/avc", 640, 360), new byte[0]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(url), audio, new byte[0]);
    }

    private static WebResourceRequest get(String url, String page) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", page);
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** The engine asks the client for a subresource off the main thread, as WebView does. */
    private static void request(WebViewClient client, WebView web, String url, String page) throws Exception {
        ExecutorService engine = Executors.newSingleThreadExecutor();
        try {
            engine.submit(() -> client.shouldInterceptRequest(web, get(url, page))).get(10, TimeUnit.SECONDS);
        } finally {
            engine.shutdown();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The badge: the view whose click opens the list. */
    private static View find(View view) {
        if (shadowOf(view).getOnClickListener() instanceof BrowserClickListener) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static VideoListDialogFragment sheet(BrowserActivity activity) {
        return (VideoListDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(BrowserActivity.VIDEOS_PAGE_TAG);
    }

    private static List<String> openList(BrowserActivity activity, View badge) {
        if (sheet(activity) != null) {
            sheet(activity).dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        badge.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return rows(activity);
    }

    private static void pick(BrowserActivity activity, String title) {
        RecyclerView list = sheet(activity).getDialog().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.video_title)).getText().toString().equals(title)) row.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows(BrowserActivity activity) {
        RecyclerView list = sheet(activity).getDialog().findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, 1280);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.video_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.video_details)).getText());
        }
        return rows;
    }

    @Test
    public void pageFindsAreListedAndTheChosenOnePlays() throws Exception {
        BrowserActivity activity = Host.launch(null).get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String page = base + "/page.html";
        String clipUrl = base + "/clip.mp4";
        String adUrl = "http://localhost:" + server.getAddress().getPort() + "/ads/spot.mp4";
        clip(clipUrl, 125_000);
        clip(adUrl, 15_000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clipUrl), new ShadowMediaPlayer.MediaInfo(125_000, 0));

        activity.loadUrl(page);
        client.onPageStarted(web, page, null);
        client.doUpdateVisitedHistory(web, page, false);
        long started = System.currentTimeMillis();
        await(() -> com.beldalor.util.AdBlocker.getInstance().isBlocked(adUrl));
        await(() -> activity.videoList.size() == 1); // the page's own video, read from the page
        // the client takes a first progressive stream only 2 s into a page
        Thread.sleep(Math.max(0, started + 2000 - System.currentTimeMillis()));
        request(client, web, clipUrl, page);
        request(client, web, base + "/hls/master.m3u8", page);
        request(client, web, clipUrl, page); // the same stream again
        request(client, web, base + "/hls/live.m3u8", page); // a media playlist beside a master: a variant
        request(client, web, adUrl, page);
        client.onPageFinished(web, page);
        await(() -> activity.videoList.size() == 3);
        // the badge counts the finds; tapping it lists them: streams first, each with its label, type and length
        View badge = find(activity.getWindow().getDecorView());
        assertEquals("3", ((TextView) ((ViewGroup) badge).getChildAt(1)).getText().toString());
        List<String> rows = openList(activity, badge);
        assertEquals(3, rows.size());
        assertTrue(rows.contains("master.m3u8 | Stream \u2022 vnd.apple.mpegurl"));
        assertTrue(rows.contains("clip.mp4 | Stream \u2022 mp4 \u2022 02:05"));
        assertEquals("spot.mp4 | Ad \u2022 mp4 \u2022 00:15", rows.get(2));

        // with no device chosen, the pick is probed and opens the devices page with its URL
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // screens the start opened (help)
        }
        pick(activity, "clip.mp4");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent devices = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicesActivity.class.getName(), devices.getComponent().getClassName());
        assertEquals(clipUrl, devices.getStringExtra("videoUrl"));
        // there the user chooses this phone
        DevicesActivity chooser = Robolectric.buildActivity(DevicesActivity.class, devices).setup().get();
        chooser.findViewById(R.id.localToggle).performClick();
        chooser.finish();
        shadowOf(Looper.getMainLooper()).idle();

        // picked again, it plays on the phone: the page's own player is told to play, with the probed type kept
        openList(activity, badge);
        pick(activity, "clip.mp4");
        await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("'play'"));
        assertEquals(6, activity.getCastSession().getType());
        assertEquals("video/mp4", activity.mimeType);

        // an HTTP error on the probe is shown with its code
        failWith.put("/clip.mp4", 403);
        openList(activity, badge);
        pick(activity, "clip.mp4");
        String message = activity.getString(R.string.http_error_message, 403);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }
}
