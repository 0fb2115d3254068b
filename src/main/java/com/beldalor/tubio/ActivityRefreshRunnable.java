package com.beldalor.tubio;

/**
 * Wraps BrowserActivity.refreshActivity for one activity as a Runnable.
 */
public final class ActivityRefreshRunnable implements Runnable {
    public final BrowserActivity activity;

    public ActivityRefreshRunnable(BrowserActivity browserActivity) {
        this.activity = browserActivity;
    }

    @Override
    public final void run() {
        BrowserActivity.refreshActivity(this.activity);
    }
}
