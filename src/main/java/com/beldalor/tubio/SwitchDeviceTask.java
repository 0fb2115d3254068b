package com.beldalor.tubio;

/**
 * Runnable that makes the given device the activity's playback device, through
 * BrowserActivity.applyPlaybackSource.
 */
public final class SwitchDeviceTask implements Runnable {

    public final BrowserActivity activity;
    public final RemoteDevice2 device;

    public SwitchDeviceTask(BrowserActivity browserActivity, RemoteDevice2 remoteDevice2) {
        this.activity = browserActivity;
        this.device = remoteDevice2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        BrowserActivity.applyPlaybackSource(this.activity, this.device);
    }
}
