package com.beldalor.tubio;

/**
 * Runnable that calls AirPlayCastSession.DiscoveryTask.startFireTvIfUndiscovered on the task given at
 * construction.
 */
public final class DiscoveryTimeout implements Runnable {
    public final AirPlayCastSession.DiscoveryTask task;

    public DiscoveryTimeout(AirPlayCastSession.DiscoveryTask discoveryTask) {
        this.task = discoveryTask;
    }

    @Override
    public final void run() {
        AirPlayCastSession.DiscoveryTask.startFireTvIfUndiscovered(this.task);
    }
}
