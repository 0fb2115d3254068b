package com.beldalor.tubio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Browsing as a user does it: an address or search words in the URL bar, go, back, and the options menu. Pages come
 * from a local HTTP server; the test does the WebView engine's part (fetching the page, history, the client's
 * callbacks), which Robolectric's WebView lacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowServiceWorkerController.class)
public class BrowseJobTest {

    private HttpServer server;
    private String base;
    private BrowserActivity activity;
    private WebView web;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("<html><title>" + exchange.getRequestURI().getPath() + "</title></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "127.0.0.1:" + server.getAddress().getPort();
        launch();
    }

    private void launch() throws Exception {
        activity = Host.launch(null).get();
        web = Host.find(activity.getWindow().getDecorView(), WebView.class);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Waits out the purchase check (unpaid here), after which the options menu is built. */
    private static void awaitPurchaseCheck() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    }

    @Test
    public void typeAnAddressGoAndGoBack() throws Exception {
        EditText input = activity.findViewById(R.id.input_url);
        input.setText(base + "/one");
        tap(activity.findViewById(R.id.btn_go));
        assertEquals("http://" + base + "/one", web.getUrl());
        engineLoads();
        // The page's arrival builds the options menu, before the purchase check has answered.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_block_ads));

        input.setText(base + "/two");
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://" + base + "/two", web.getUrl());
        engineLoads();

        back();
        assertEquals("http://" + base + "/one", web.getUrl());
        engineReports(web.getUrl());
        assertEquals("http://" + base + "/one", input.getText().toString());

        // At the first page, back leaves the history for a blank page.
        back();
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        // A page opened from a file reaches neither other files nor other sites.
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs() || web.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void wordsBecomeASearchAndTheSiteOrDesktopSettingPicksTheAgent() throws Exception {
        awaitPurchaseCheck();
        assertEquals("http://google.com/search?q=cast+a+video", submit("cast a video"));
        assertEquals("http://google.com/search?q=", submit(""));
        // Suggestion text has its four-digit escapes decoded; a backslash-u without them stays as it is.
        java.lang.reflect.Method decode = BrowserActivity.class.getDeclaredMethod("decodeUnicodeEscapes", String.class);
        decode.setAccessible(true);
        assertEquals("caf\u00e9 c:\\users \\u12", decode.invoke(activity, "caf\\u00e9 c:\\users \\u12"));
        String defaultAgent = android.webkit.WebSettings.getDefaultUserAgent(activity);
        assertEquals("http://" + base + "/a", submit(base + "/a"));
        assertEquals(defaultAgent, web.getSettings().getUserAgentString());
        submit("https://pluto.tv/live");
        assertTrue(web.getSettings().getUserAgentString().contains("iPhone OS 18_7"));
        submit("tiktok.com/v");
        assertTrue(web.getSettings().getUserAgentString().contains("iPhone OS 5_0_0"));
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menu_desktop_site, 0);
        submit("pluto.tv");
        assertTrue(web.getSettings().getUserAgentString().contains("Macintosh"));
    }

    @Test
    public void menuSwitchesAreSavedAndShownCheckedOnTheNextStart() throws Exception {
        awaitPurchaseCheck();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        assertFalse(chrome.onCreateWindow(web, false, true, popupMessage()));
        assertEquals(activity.getString(R.string.popup_disabled), ShadowToast.getTextOfLatestToast());

        Menu menu = shadowOf(activity).getOptionsMenu();
        int[] ids = {R.id.menu_block_ads, R.id.menu_allow_popups, R.id.menu_desktop_site, R.id.menu_video_list};
        boolean[] was = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            was[i] = menu.findItem(ids[i]).isChecked();
            menu.performIdentifierAction(ids[i], 0);
            assertEquals(!was[i], menu.findItem(ids[i]).isChecked());
        }
        menu.performIdentifierAction(R.id.quality_1080, 0);
        SharedPreferences prefs = activity.getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE);
        assertEquals(!was[0], prefs.getBoolean("BLOCK_ADS", was[0]));
        assertEquals(BrowserActivity.QualityMode.HD1080.ordinal(), prefs.getInt("AUTO_QUALITY", -1));

        Message message = popupMessage();
        assertTrue(chrome.onCreateWindow(web, false, true, message));
        assertNotNull(((WebView.WebViewTransport) message.obj).getWebView());

        activity.finish();
        launch();
        awaitPurchaseCheck();
        menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < ids.length; i++) {
            assertEquals(!was[i], menu.findItem(ids[i]).isChecked());
        }
        assertTrue(menu.findItem(R.id.quality_1080).isChecked());
    }

    @Test
    public void otherMenuItemsAndFullscreen() {
        awaitPurchaseCheck();
        Menu menu = shadowOf(activity).getOptionsMenu();
        shadowOf(activity).getNextStartedActivity(); // the help screen of the first start
        menu.performIdentifierAction(R.id.menu_help, 0);
        assertEquals(HelpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.beldalor.tubio"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store";
        storeApp.activityInfo.name = "store.Listing";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        menu.performIdentifierAction(R.id.menu_rate, 0);
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());

        menu.performIdentifierAction(R.id.menu_feedback, 0);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());

        menu.performIdentifierAction(R.id.menu_about, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Version 1.0", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // A page's video asks for fullscreen; back asks the page to leave it, and the engine hides the view.
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        boolean[] hidden = {false};
        chrome.onShowCustomView(new View(activity), () -> hidden[0] = true);
        Dialog fullscreen = ShadowDialog.getLatestDialog();
        assertTrue(fullscreen.isShowing());
        back();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("exitFullscreen"));
        chrome.onHideCustomView();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fullscreen.isShowing());
        assertTrue(hidden[0]);
    }

    private String submit(String text) {
        EditText input = activity.findViewById(R.id.input_url);
        input.setText(text);
        tap(activity.findViewById(R.id.btn_go));
        return shadowOf(web).getLastLoadedUrl();
    }

    private static Message popupMessage() {
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = new WebView(org.robolectric.RuntimeEnvironment.getApplication()).new WebViewTransport();
        return message;
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine's part for the page the app loaded: the app's client may answer the request, else the engine fetches it; then the page enters history. */
    private void engineLoads() throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        if (client.shouldInterceptRequest(web, request(url)) == null) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                assertEquals(200, connection.getResponseCode());
            }
        }
        shadowOf(web).pushEntryToHistory(url);
        engineReports(url);
    }

    /** The engine reports the page now shown (after a load or a step back). */
    private void engineReports(String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.doUpdateVisitedHistory(web, url, false);
        client.onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
