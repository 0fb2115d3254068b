package com.beldalor.tubio;

import android.media.MediaMetadataRetriever;

/**
 * Takes a video frame as the thumbnail off the main thread (BrowserActivity.extractFrame).
 */
final class FrameGrabber implements Runnable {
    final BrowserActivity activity;
    final MediaMetadataRetriever retriever;
    final long timeUs;
    final String path;

    FrameGrabber(BrowserActivity activity, MediaMetadataRetriever retriever, long timeUs, String path) {
        this.activity = activity;
        this.retriever = retriever;
        this.timeUs = timeUs;
        this.path = path;
    }

    @Override
    public void run() {
        BrowserActivity.extractFrame(activity, retriever, timeUs, path);
    }
}
