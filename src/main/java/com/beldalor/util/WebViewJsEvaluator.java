/*
 * Runs a script synchronously for a background caller. evaluate posts a JsEvalTask to the main
 * looper, and the task calls evaluateWithCallback. The WebView's reply reaches storeResult through
 * an EvaluationCallback, which fills a one-slot array and counts down the latch that evaluate
 * waits on.
 */
package com.beldalor.util;

import android.os.Handler;
import android.os.Looper;

import com.beldalor.tubio.TubioWebView;
import com.beldalor.tubio.HlsExtractor;

import org.json.JSONException;
import org.json.JSONTokener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of {@link HlsExtractor.ScriptEvaluator} which evaluates scripts
 * inside a {@link TubioWebView} using Android's JavaScript engine.
 * <p>
 * This class wraps a {@link TubioWebView} and uses its {@code evaluateJs}
 * method to execute JavaScript snippets on the main thread. Results are
 * retrieved asynchronously and returned synchronously to the caller via a
 * countdown latch.
 * </p>
 */
public class WebViewJsEvaluator implements HlsExtractor.ScriptEvaluator {

    private final TubioWebView webView; // private final target

    public WebViewJsEvaluator(TubioWebView webView) {
        this.webView = webView;
    }

    public static void evaluateWithCallback(final WebViewJsEvaluator webViewJsEvaluator,
                                            final String script,
                                            final String[] result,
                                            final CountDownLatch countDownLatch) {
        webViewJsEvaluator.webView.evaluateJs(script, new EvaluationCallback(webViewJsEvaluator, result, countDownLatch));
    }

    public static void storeResult(final WebViewJsEvaluator webViewJsEvaluator,
                             final String[] res,
                             final CountDownLatch countDownLatch,
                             final String result) {
        // The value is stored before countDown, so the thread returning from await reads it.
        res[0] = webViewJsEvaluator.unescapeJs(result);
        countDownLatch.countDown();
    }

    /**
     * Example: the raw reply "\"a\\nb\"" decodes through JSONTokener to a, a newline, then b.
     * Unquoted values such as 42 skip decoding and only go through the two replacements below.
     */
    private String unescapeJs(String str) {
        if (str == null)
            return null;

        // A string result comes JSON-encoded: its quotes and all its escapes (newline, tab,
        // unicode, ...) are decoded at once. Else strip surrounding quotes if present
        String s = str;
        if (s.startsWith("\"") && s.endsWith("\"")) {
            try {
                return (String) new JSONTokener(s).nextValue();
            } catch (JSONException e) {
                // A quoted string that fails JSON parsing loses only its outer quotes and falls
                // back to manual unescaping.
                s = s.substring(1, s.length() - 1);
            }
        }

        // First, unescape backslashes
        s = s.replace("\\\\", "\\");

        // Then, unescape escaped quotes (\")
        s = s.replace("\\\"", "\"");

        return s;
    }

    @Override
    public String evaluate(final String script) {
        // A one-element array lets the callback on the main thread hand its value back.
        String [] result = {null};
        CountDownLatch latch = new CountDownLatch(1);
        // evaluateJavascript must be running on main application thread
        Handler handler = new Handler(Looper.getMainLooper());
        // Must not be called on the main thread: the posted task would only run after this method
        // returns, so every call would time out.
        handler.post(new JsEvalTask(this, script, result, latch));
        try {
            // A reply arriving after three seconds still writes into the array, but nothing reads
            // it any more.
            if(!latch.await(3, TimeUnit.SECONDS)) {
                return "ERROR: execution timeout";
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            return "ERROR: latch.await " + e.getMessage();
        }
        return result[0];
    }

    // Runnable(s)

    private class JsEvalTask implements Runnable {

        private String js;
        private String[] result;
        private CountDownLatch cdl;
        private WebViewJsEvaluator instance; // instance

        public JsEvalTask(WebViewJsEvaluator anInstance,
                          final String s,
                          final String[] res,
                          final CountDownLatch countDownLatch) {
            instance = anInstance;
            js = s;
            result = res;
            cdl = countDownLatch;
        }

        @Override
        public void run() {
            evaluateWithCallback(instance, js, result, cdl);
        }
    }
}
