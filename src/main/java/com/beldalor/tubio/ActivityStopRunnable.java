package com.beldalor.tubio;

/**
 * Runnable wrapper whose only step is the activity's showMediaNotification call.
 */
class ActivityStopRunnable implements Runnable {
    final BrowserActivity activity;

    ActivityStopRunnable(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.showMediaNotification();
    }
}
