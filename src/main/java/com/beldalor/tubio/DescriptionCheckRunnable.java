package com.beldalor.tubio;

/**
 * Runnable that passes the stored scheduler and description string to
 * AirPlayCastSession.checkFireTvDescription.
 */
public final class DescriptionCheckRunnable implements Runnable {
    public final AirPlayCastSession scheduler;
    public final String description;

    public DescriptionCheckRunnable(AirPlayCastSession taskScheduler, String str) {
        this.scheduler = taskScheduler;
        this.description = str;
    }

    @Override
    public final void run() {
        AirPlayCastSession.checkFireTvDescription(this.scheduler, this.description);
    }
}
