package com.beldalor.tubio;

import java.util.TimerTask;

class ClearPendingTimerTask extends TimerTask {
    final String sessionId;
    final BrowserActivity activity;

    ClearPendingTimerTask(BrowserActivity browserActivity, String str) {
        this.sessionId = str;
        this.activity = browserActivity;
    }

    @Override
    public void run() {
        // Timer tasks run on the Timer thread, so the check is posted to the UI thread.
        this.activity.runOnUiThread(new TimerCheckRunnable(this));
    }
}
