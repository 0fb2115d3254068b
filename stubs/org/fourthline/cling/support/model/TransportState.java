// Stand-in for Cling's org.fourthline.cling.support.model.TransportState (Cling is not served): the states an
// AVTransport reports, in the order of jUPnP's (Cling's continuation) TransportState, which callers switch on.
package org.fourthline.cling.support.model;

public enum TransportState {
    STOPPED, PLAYING, TRANSITIONING, PAUSED_PLAYBACK, PAUSED_RECORDING, RECORDING, NO_MEDIA_PRESENT, CUSTOM;

    /** A state this enum does not name, or none, is CUSTOM. */
    public static TransportState valueOrCustomOf(String state) {
        try {
            return valueOf(state.trim());
        } catch (RuntimeException e) {
            return CUSTOM;
        }
    }
}
