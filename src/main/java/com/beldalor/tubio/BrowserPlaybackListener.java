/*
 * Turns a video choice from VideoListDialogFragment into a BrowserActivity.onPlaybackResolved
 * call, passing the captured activity and the selected VideoInfo.
 */
package com.beldalor.tubio;

public final class BrowserPlaybackListener implements VideoListDialogFragment.OnVideoSelectedListener {
    public final BrowserActivity activity;

    public BrowserPlaybackListener(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onVideoSelected(VideoInfo video) {
        BrowserActivity.onPlaybackResolved(activity, video);
    }
}
