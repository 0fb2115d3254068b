package com.beldalor.tubio;

/**
 * Runnable that calls AirPlayCastSession.probeFireTv with the scheduler given at construction.
 */
public final class FireTvConnector implements Runnable {
    public final AirPlayCastSession scheduler;

    public FireTvConnector(AirPlayCastSession taskScheduler) {
        this.scheduler = taskScheduler;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AirPlayCastSession.probeFireTv(this.scheduler);
    }
}
