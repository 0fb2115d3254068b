package com.beldalor.tubio;

/**
 * Runnable that calls AirPlayCastSession.sendSsdpSearch with the session given at construction.
 */
public final class MdnsRunnable implements Runnable {

    public final AirPlayCastSession session;

    public MdnsRunnable(AirPlayCastSession airPlayCastSession) {
        this.session = airPlayCastSession;
    }

    @Override
    public final void run() {
        AirPlayCastSession.sendSsdpSearch(this.session);
    }
}
