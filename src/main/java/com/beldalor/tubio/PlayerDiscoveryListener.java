package com.beldalor.tubio;

import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;

/**
 * The {@code PlayerDiscoveryListener} is an interface passed to {@link MediaPlayerController} instances
 * to listen to the {@link MediaPlayerController} result when attempting to discover a
 * {@link RemoteMediaPlayer} instance.
 */
public interface PlayerDiscoveryListener {

    /**
     * Callback invoked when a {@link RemoteMediaPlayer} is discovered.
     *
     * @param player
     *            {@code RemoteMediaPlayer} instance discovered.
     */
    void onPlayerDiscovered(RemoteMediaPlayer player);

    /**
     * Callback invoked when a {@link RemoteMediaPlayer} is lost.
     * @param player
     *            {@code RemoteMediaPlayer} instance lost.
     */
    void onPlayerLost(RemoteMediaPlayer player);

}
