// Stand-in for the Fire TV Fling SDK's MediaPlayerStatus (the SDK is served by no registry): the
// state and condition that a RemoteMediaPlayer reports to its status listeners.
package com.amazon.whisperplay.fling.media.service;

public class MediaPlayerStatus {

    public enum MediaState { NoSource, Playing, Paused, Finished, Error }

    public enum MediaCondition { Good, ErrorContent, ErrorChannel, ErrorUnknown }

    private final MediaState state;
    private final MediaCondition condition;

    public MediaPlayerStatus(MediaState state, MediaCondition condition) {
        this.state = state;
        this.condition = condition;
    }

    public MediaState getState() {
        return state;
    }

    public MediaCondition getCondition() {
        return condition;
    }
}
