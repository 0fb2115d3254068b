package com.beldalor.tubio;

/**
 * Runnable that calls TaskScheduler.probeFireTv with the scheduler given at construction.
 */
public final class FireTvConnector implements Runnable {
    public final TaskScheduler scheduler;

    public FireTvConnector(TaskScheduler taskScheduler) {
        this.scheduler = taskScheduler;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TaskScheduler.probeFireTv(this.scheduler);
    }
}
