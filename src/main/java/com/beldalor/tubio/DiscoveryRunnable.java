package com.beldalor.tubio;

/**
 * Runnable that calls AirPlayCastSession.listenSsdp with the stored scheduler.
 */
public final class DiscoveryRunnable implements Runnable {
    public final AirPlayCastSession scheduler;

    public DiscoveryRunnable(AirPlayCastSession taskScheduler) {
        this.scheduler = taskScheduler;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AirPlayCastSession.listenSsdp(this.scheduler);
    }
}
