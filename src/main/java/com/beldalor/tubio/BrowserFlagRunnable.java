/*
 * Defers BrowserActivity.updateBadge until the runnable is executed, passing the activity and the
 * boolean captured at construction.
 */
package com.beldalor.tubio;

public final class BrowserFlagRunnable implements Runnable {
    public final BrowserActivity activity;

    public final boolean enabled;

    public BrowserFlagRunnable(BrowserActivity activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        BrowserActivity.updateBadge(activity, enabled);
    }
}
