/*
 * Defers BrowserActivity.hideOverlays for the activity captured at construction until the runnable
 * is executed.
 */
package com.beldalor.tubio;

public final class BrowserRefreshRunnable implements Runnable {
    public final BrowserActivity activity;

    public BrowserRefreshRunnable(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        BrowserActivity.hideOverlays(activity);
    }
}
