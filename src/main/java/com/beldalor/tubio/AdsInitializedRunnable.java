package com.beldalor.tubio;

/**
 * Wraps BrowserActivity.markAdsInitialized for one activity as a Runnable.
 */
public final class AdsInitializedRunnable implements Runnable {
    public final BrowserActivity activity;

    public AdsInitializedRunnable(BrowserActivity browserActivity) {
        this.activity = browserActivity;
    }

    @Override
    public final void run() {
        BrowserActivity.markAdsInitialized(this.activity);
    }
}
