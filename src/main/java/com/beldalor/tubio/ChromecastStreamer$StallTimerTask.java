package com.beldalor.tubio;

import java.util.TimerTask;

/**
 * Fires once, 60 s after startStallTimer schedules it, unless cancelled before then.
 */
class StallTimerTask extends TimerTask {
    final ChromecastStreamer owner;
    StallTimerTask(ChromecastStreamer owner) {
        this.owner = owner;
    }

    // Runs on the UI thread once the stall timer has expired
    public static void onExpired(StallTimerTask task) {
        task.owner.fallBackFromHlsJs(true);
        task.owner.stallTimer = null;
    }

    @Override
    public void run() {
        // run() executes on the Timer's own thread, so the follow-up is posted to the UI thread.
        BrowserActivity.instance().runOnUiThread(new StreamStartRunnable(this));
    }
}
