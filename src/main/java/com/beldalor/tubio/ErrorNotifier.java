package com.beldalor.tubio;

/**
 * Runnable that reports the stored exception to the callback through MediaInspector.notifyError.
 */
public final class ErrorNotifier implements Runnable {
    public final InspectCallback callback;
    public final Exception exception;

    public ErrorNotifier(InspectCallback inspectCallback, Exception exc) {
        this.callback = inspectCallback;
        this.exception = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MediaInspector.notifyError(this.callback, this.exception);
    }
}
