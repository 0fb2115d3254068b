package com.beldalor.tubio;

class TimerCheckRunnable implements Runnable {
    final ClearPendingTimerTask timerTask;

    TimerCheckRunnable(ClearPendingTimerTask clearPendingTimerTask) {
        this.timerTask = clearPendingTimerTask;
    }

    @Override
    public void run() {
        if (this.timerTask.activity.mediaNotification != null && this.timerTask.activity.mediaNotification.sessionId != null) {
            // Released only while the session still matches sessionId, so a newer session outlives
            // this timer.
            if (this.timerTask.sessionId != null && this.timerTask.activity.mediaNotification.sessionId.equals(this.timerTask.sessionId)) {
                this.timerTask.activity.releaseMediaNotification();
            }
        }
        // Cleared whether or not it matched, marking no timer as pending.
        this.timerTask.activity.retryTimer = null;
    }
}
