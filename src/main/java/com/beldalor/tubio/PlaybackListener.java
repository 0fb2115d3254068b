package com.beldalor.tubio;

/**
 * Receives the Android Auto player's car-connection changes and its report that the player
 * service was not ready to play, and AndroidAutoService's reports: the car connected, each
 * playback state and messages.
 */
public interface PlaybackListener {
    void onMessage(String message);

    void onStateChanged(String state);

    void onConnected();
}
