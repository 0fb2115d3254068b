package com.beldalor.tubio;

/**
 * Runnable that calls AirPlayCastSession.listenSsdp with the stored session.
 */
public final class DiscoveryRunnable implements Runnable {
    public final AirPlayCastSession session;

    public DiscoveryRunnable(AirPlayCastSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        AirPlayCastSession.listenSsdp(this.session);
    }
}
