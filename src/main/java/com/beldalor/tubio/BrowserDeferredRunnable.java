package com.beldalor.tubio;

/**
 * Runnable that calls BrowserActivity.initAds on the activity given at construction.
 */
public final class BrowserDeferredRunnable implements Runnable {
    public final BrowserActivity activity;

    public BrowserDeferredRunnable(BrowserActivity browserActivity) {
        this.activity = browserActivity;
    }

    @Override
    public final void run() {
        BrowserActivity.initAds(this.activity);
    }
}
