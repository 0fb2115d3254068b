/*
 * Bridges a WebView script result back to the caller waiting for it. The value delivered to
 * onReceiveValue is cast to String and passed to WebViewJsEvaluator.storeResult, which unescapes
 * it into result[0] and releases the latch.
 */
package com.beldalor.util;

import android.webkit.ValueCallback;

import java.util.concurrent.CountDownLatch;

public final class EvaluationCallback implements ValueCallback {
    public final WebViewJsEvaluator owner;
    public final String[] result;
    public final CountDownLatch latch;

    public EvaluationCallback(final WebViewJsEvaluator owner, final String[] result, final CountDownLatch latch) {
        this.owner = owner;
        this.result = result;
        this.latch = latch;
    }

    @Override
    public final void onReceiveValue(final Object o) {
        WebViewJsEvaluator.storeResult(this.owner, this.result, this.latch, (String)o);
    }
}
