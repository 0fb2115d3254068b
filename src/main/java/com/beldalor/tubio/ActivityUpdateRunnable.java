/*
 * Defers the static BrowserActivity.markAdsInitialized call for the stored activity until run, so
 * it can be handed to a thread or handler.
 */
package com.beldalor.tubio;

/**
 * Wraps BrowserActivity.markAdsInitialized for one activity as a Runnable.
 */
public final class ActivityUpdateRunnable implements Runnable {
    public final BrowserActivity activity;

    public ActivityUpdateRunnable(BrowserActivity browserActivity) {
        this.activity = browserActivity;
    }

    @Override
    public final void run() {
        BrowserActivity.markAdsInitialized(this.activity);
    }
}
