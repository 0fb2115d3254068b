package com.beldalor.tubio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Fetches fresh cookies for a video page in a hidden web view: the page is loaded, a consent page
 * met on the way is accepted with ConsentManager.script, and the cookies the web view holds for the
 * page once it has loaded are the result. Used from a background thread (UrlFetchTask); the web
 * view itself lives on the main thread.
 */
public class CookieWebSession {

    public enum ConsentStatus {
        SUCCESS,
        FAILED,
        TIMEOUT
    }

    public static class SessionResult {
        public final ConsentStatus status;
        public final String cookies;

        public SessionResult(ConsentStatus status, String cookies) {
            this.status = status;
            this.cookies = cookies;
        }
    }

    private static final long TIMEOUT_SECONDS = 20;

    private final Context context;
    private final String url;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebView webView;
    private volatile SessionResult result;

    private CookieWebSession(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public static CookieWebSession create(Context context, String url) {
        return new CookieWebSession(context, url);
    }

    /** Loads the page in the hidden web view and waits (up to 20 s) for its cookies. */
    public SessionResult fetchResult() {
        result = null;
        CountDownLatch latch = new CountDownLatch(1);
        mainHandler.post(new LatchedRunnable(this, latch));
        try {
            if (!latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS))
                return new SessionResult(ConsentStatus.TIMEOUT, null);
        } catch (InterruptedException e) {
            return new SessionResult(ConsentStatus.FAILED, null);
        }
        return result;
    }

    /** Runs on the main thread: sets up the hidden web view and starts loading the page. */
    public static void startWebViewSetup(final CookieWebSession session, final CountDownLatch latch) {
        if (session.webView == null) {
            session.webView = new WebView(session.context);
            session.webView.getSettings().setJavaScriptEnabled(true);
            session.webView.getSettings().setDomStorageEnabled(true);
            session.webView.getSettings().setUserAgentString(BrowserActivity.USER_AGENT);
            CookieManager.getInstance().setAcceptCookie(true);
        }
        session.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
                if (latch.getCount() == 0)
                    return;
                if (loadedUrl != null && loadedUrl.contains("consent.")) {
                    // a consent page: accept it, which leads back to the page
                    if (ConsentManager.script == null) {
                        session.finish(latch, ConsentStatus.FAILED, null);
                        return;
                    }
                    view.evaluateJavascript(ConsentManager.script, null);
                    return;
                }
                String cookies = CookieManager.getInstance().getCookie(session.url);
                CookieManager.getInstance().flush();
                session.finish(latch, (cookies == null || cookies.isEmpty()) ? ConsentStatus.FAILED : ConsentStatus.SUCCESS, cookies);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (session.url.equals(failingUrl))
                    session.finish(latch, ConsentStatus.FAILED, null);
            }
        });
        session.webView.loadUrl(session.url);
    }

    private void finish(CountDownLatch latch, ConsentStatus status, String cookies) {
        result = new SessionResult(status, cookies);
        latch.countDown();
    }

    /** Destroys the hidden web view. */
    public void close() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.stopLoading();
                    webView.destroy();
                    webView = null;
                }
            }
        });
    }
}
