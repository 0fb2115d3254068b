package com.beldalor.tubio;

/**
 * Wraps BrowserActivity.refreshMenu for one activity as a Runnable.
 */
public final class ActivityRefreshRunnable implements Runnable {
    public final BrowserActivity activity;

    public ActivityRefreshRunnable(BrowserActivity browserActivity) {
        this.activity = browserActivity;
    }

    @Override
    public final void run() {
        this.activity.refreshMenu();
    }
}
