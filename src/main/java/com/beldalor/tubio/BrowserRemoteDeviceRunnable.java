package com.beldalor.tubio;

/**
 * Runnable that passes the stored activity and device to BrowserActivity.applyPlaybackSource when
 * it is run.
 */
public final class BrowserRemoteDeviceRunnable implements Runnable {
    public final BrowserActivity activity;
    public final RemoteDevice2 device;

    public BrowserRemoteDeviceRunnable(BrowserActivity browserActivity, RemoteDevice2 remoteDevice2) {
        this.activity = browserActivity;
        this.device = remoteDevice2;
    }

    @Override
    public final void run() {
        BrowserActivity.applyPlaybackSource(this.activity, this.device);
    }
}
