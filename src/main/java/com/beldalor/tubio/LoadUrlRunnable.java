package com.beldalor.tubio;

/**
 * Loads the URL in the browser once its web view is ready.
 */
final class LoadUrlRunnable implements Runnable {
    final BrowserActivity activity;
    final String url;

    LoadUrlRunnable(BrowserActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        BrowserActivity.loadUrlFor(activity, url);
    }
}
