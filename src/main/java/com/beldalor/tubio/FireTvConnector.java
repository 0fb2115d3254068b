package com.beldalor.tubio;

/**
 * Runnable that calls AirPlayCastSession.probeFireTv with the session given at construction.
 */
public final class FireTvConnector implements Runnable {
    public final AirPlayCastSession session;

    public FireTvConnector(AirPlayCastSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        AirPlayCastSession.probeFireTv(this.session);
    }
}
