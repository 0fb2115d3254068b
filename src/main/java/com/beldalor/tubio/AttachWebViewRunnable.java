package com.beldalor.tubio;

import android.view.ViewGroup;

/**
 * Posted to the page layout: creates and attaches the web view (BrowserActivity.attachWebView), then runs the callback.
 */
final class AttachWebViewRunnable implements Runnable {
    final BrowserActivity activity;
    final Runnable callback;
    final ViewGroup page;

    AttachWebViewRunnable(BrowserActivity activity, Runnable callback, ViewGroup page) {
        this.activity = activity;
        this.callback = callback;
        this.page = page;
    }

    @Override
    public void run() {
        BrowserActivity.attachWebView(activity, callback, page);
    }
}
