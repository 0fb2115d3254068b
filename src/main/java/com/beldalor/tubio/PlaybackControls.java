/*
 * Transport commands that the media session callback forwards from media buttons and controls.
 */
package com.beldalor.tubio;

public interface PlaybackControls {
    void play();

    void pause();

    void stop();

    void next();

    void previous();
}
