package com.beldalor.tubio;

/**
 * Runnable that hands the stored scheduler and request to TaskScheduler.executeRequest.
 */
public final class RequestRunnable implements Runnable {
    public final TaskScheduler scheduler;
    public final y2.E_2 request;

    public RequestRunnable(TaskScheduler taskScheduler, y2.E_2 request) {
        this.scheduler = taskScheduler;
        this.request = request;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TaskScheduler.executeRequest(this.scheduler, this.request);
    }
}
