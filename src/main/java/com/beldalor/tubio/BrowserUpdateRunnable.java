package com.beldalor.tubio;

/**
 * Defers BrowserActivity.hideAdContainer for the captured activity until the runnable is executed.
 */
public final class BrowserUpdateRunnable implements Runnable {
    public final BrowserActivity activity;

    public BrowserUpdateRunnable(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        BrowserActivity.hideAdContainer(activity);
    }
}
