// Stand-in for the Fire TV Fling SDK's CustomMediaPlayer types that the app uses (the SDK is served
// by no registry): the status listener and the seek mode.
package com.amazon.whisperplay.fling.media.service;

public interface CustomMediaPlayer {

    interface StatusListener {
        /** position is in milliseconds. */
        void onStatusChange(MediaPlayerStatus status, long position);
    }

    enum PlayerSeekMode { Absolute }
}
