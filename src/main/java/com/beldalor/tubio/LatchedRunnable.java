package com.beldalor.tubio;

import java.util.concurrent.CountDownLatch;

/**
 * Carries the session and latch into CookieWebSession.startWebViewSetup on whichever thread
 * runs it.
 */
public final class LatchedRunnable implements Runnable {
    public LatchedRunnable(CookieWebSession captureSession, CountDownLatch latch) {
        this.captureSession = captureSession;
        this.latch = latch;
    }
    @Override
    public final void run() {
        CookieWebSession.startWebViewSetup(this.captureSession, this.latch);
    }

    public final CookieWebSession captureSession;
    public final CountDownLatch latch;
}
