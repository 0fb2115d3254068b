package com.beldalor.tubio;

/**
 * Receives the play, pause, stop and skip commands forwarded from MediaNotificationController's
 * media session.
 */
public interface PlaybackControls {
    void play2();

    void pause2();

    void stop2();

    void next();

    void previous();
}
