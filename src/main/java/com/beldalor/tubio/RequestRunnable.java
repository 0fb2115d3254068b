package com.beldalor.tubio;

/**
 * Runnable that hands the stored scheduler and request to TaskScheduler.executeRequest.
 */
public final class RequestRunnable implements Runnable {
    public final TaskScheduler scheduler;
    public final okhttp3.Request request;

    public RequestRunnable(TaskScheduler taskScheduler, okhttp3.Request request) {
        this.scheduler = taskScheduler;
        this.request = request;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TaskScheduler.executeRequest(this.scheduler, this.request);
    }
}
