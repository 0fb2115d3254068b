package com.beldalor.tubio;

/**
 * Fetches and rewrites the stream manifest off the main thread, then plays it (BrowserActivity.startPlayback).
 */
final class ManifestFetchTask implements Runnable {
    final BrowserActivity activity;
    final String url;

    ManifestFetchTask(BrowserActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        BrowserActivity.startPlayback(activity, url);
    }
}
