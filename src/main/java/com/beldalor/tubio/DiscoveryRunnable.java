package com.beldalor.tubio;

/**
 * Runnable that calls TaskScheduler.listenSsdp with the stored scheduler.
 */
public final class DiscoveryRunnable implements Runnable {
    public final TaskScheduler scheduler;

    public DiscoveryRunnable(TaskScheduler taskScheduler) {
        this.scheduler = taskScheduler;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TaskScheduler.listenSsdp(this.scheduler);
    }
}
