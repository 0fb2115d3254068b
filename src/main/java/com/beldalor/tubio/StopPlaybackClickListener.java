package com.beldalor.tubio;

import android.content.DialogInterface;

/**
 * Dialog button handler that stops current playback, then switches to the chosen device.
 */
class StopPlaybackClickListener implements DialogInterface.OnClickListener {
    final RemoteDevice2 device;
    final BrowserActivity activity;

    StopPlaybackClickListener(BrowserActivity activity, RemoteDevice2 device) {
        this.device = device;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.getActivePlayer().stop();
        this.activity.resetPlayerState();
        // The separate audio player is stopped only for an adaptive stream, with it ready and audio routed
        // to the device.
        if (this.activity.adaptiveStream && this.activity.audioPlayerReady && this.activity.playAudioOnDevice) {
            this.activity.audioPlayer.stop();
        }
        // The device switch waits until the view is ready.
        this.activity.runWhenViewReady(() -> this.activity.onSessionChanged(this.device));
    }
}
