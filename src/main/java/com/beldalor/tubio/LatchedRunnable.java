package com.beldalor.tubio;

import java.util.concurrent.CountDownLatch;

/**
 * Carries the session and latch into HiddenWebViewSession.startWebViewSetup on whichever thread
 * runs it.
 */
public final class LatchedRunnable implements Runnable {
    public LatchedRunnable(HiddenWebViewSession captureSession, CountDownLatch latch) {
        this.captureSession = captureSession;
        this.latch = latch;
    }
    @Override
    public final void run() {
        HiddenWebViewSession.startWebViewSetup(this.captureSession, this.latch);
    }

    public final HiddenWebViewSession captureSession;
    public final CountDownLatch latch;
}
