package com.beldalor.tubio;

/**
 * Runnable that reports the stored media info to the callback through
 * MediaInspector.notifySuccess.
 */
public final class SuccessNotifier implements Runnable {
    public final InspectCallback callback;
    public final MediaInfo2 info;

    public SuccessNotifier(InspectCallback inspectCallback, MediaInfo2 mediaInfo2) {
        this.callback = inspectCallback;
        this.info = mediaInfo2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MediaInspector.notifySuccess(this.callback, this.info);
    }
}
