package com.beldalor.tubio;

/**
 * Runnable wrapper whose only step is BrowserActivity.showAdContainer on the held activity.
 */
public final class BrowserActivityRunnable implements Runnable {
    public final BrowserActivity activity;

    @Override
    public final void run() {
        BrowserActivity.showAdContainer(this.activity);
    }

    public BrowserActivityRunnable(BrowserActivity browserActivity) {
        this.activity = browserActivity;
    }
}
