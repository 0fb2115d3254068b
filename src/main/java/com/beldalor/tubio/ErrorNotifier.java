package com.beldalor.tubio;

/**
 * Runnable that reports the stored exception to the callback through MediaInspector.deliverError.
 */
public final class ErrorNotifier implements Runnable {
    public final MediaInspectionCallback callback;
    public final Exception exception;

    public ErrorNotifier(MediaInspectionCallback inspectCallback, Exception exc) {
        this.callback = inspectCallback;
        this.exception = exc;
    }

    @Override
    public final void run() {
        MediaInspector.deliverError(this.callback, this.exception);
    }
}
