package com.beldalor.tubio;

/**
 * Runnable that reports the stored media info to the callback through
 * MediaInspector.deliverResult.
 */
public final class SuccessNotifier implements Runnable {
    public final MediaInspectionCallback callback;
    public final MediaInfo2 info;

    public SuccessNotifier(MediaInspectionCallback inspectCallback, MediaInfo2 mediaInfo2) {
        this.callback = inspectCallback;
        this.info = mediaInfo2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MediaInspector.deliverResult(this.callback, this.info);
    }
}
