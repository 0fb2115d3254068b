package com.beldalor.tubio;

/**
 * Runnable that reports the stored media info to the callback through
 * MediaInspector.deliverResult.
 */
public final class SuccessNotifier implements Runnable {
    public final MediaInspectionCallback callback;
    public final MediaInfo2 info;

    public SuccessNotifier(MediaInspectionCallback inspectCallback, MediaInfo2 inspectedMedia) {
        this.callback = inspectCallback;
        this.info = inspectedMedia;
    }

    @Override
    public final void run() {
        MediaInspector.deliverResult(this.callback, this.info);
    }
}
