package com.beldalor.tubio;

/**
 * Runnable that passes the stored scheduler and description string to
 * TaskScheduler.checkFireTvDescription.
 */
public final class DescriptionCheckRunnable implements Runnable {
    public final TaskScheduler scheduler;
    public final String description;

    public DescriptionCheckRunnable(TaskScheduler taskScheduler, String str) {
        this.scheduler = taskScheduler;
        this.description = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TaskScheduler.checkFireTvDescription(this.scheduler, this.description);
    }
}
