package com.beldalor.tubio;

/**
 * Runnable that calls AirPlayCastSession.sendSsdpSearch with the session given at construction.
 */
public final class SsdpSearchRunnable implements Runnable {

    public final AirPlayCastSession session;

    public SsdpSearchRunnable(AirPlayCastSession airPlayCastSession) {
        this.session = airPlayCastSession;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AirPlayCastSession.sendSsdpSearch(this.session);
    }
}
