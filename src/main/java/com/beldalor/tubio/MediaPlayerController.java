package com.beldalor.tubio;

import java.util.Map;

public interface MediaPlayerController {
    boolean adjustVolume(long amount);

    /**
     * Returns void, so this call hands no position back.
     */
    void getPosition();

    boolean isPaused();

    boolean isPlaying();

    void pause();

    void play(String url, String title, String mimeType, String subtitleUrl, String thumbnailUrl, long startPosition, Map headers, RemoteDevice2 device);

    void setPaused(boolean paused);

    void setSeek(int position);

    void stop();
}
