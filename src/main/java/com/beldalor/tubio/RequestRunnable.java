package com.beldalor.tubio;

/**
 * Runnable that hands the stored scheduler and request to AirPlayCastSession.executeRequest.
 */
public final class RequestRunnable implements Runnable {
    public final AirPlayCastSession scheduler;
    public final okhttp3.Request request;

    public RequestRunnable(AirPlayCastSession taskScheduler, okhttp3.Request request) {
        this.scheduler = taskScheduler;
        this.request = request;
    }

    @Override
    public final void run() {
        AirPlayCastSession.executeRequest(this.scheduler, this.request);
    }
}
