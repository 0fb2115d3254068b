/*
 * Observes the car connection type and passes each value, cast to Integer, to
 * AndroidAutoPlayer.onCarConnectionChanged for its player.
 */
package com.beldalor.tubio;

public final class CarConnectionObserver implements androidx.lifecycle.Observer {
    public final AndroidAutoPlayer player;

    public CarConnectionObserver(AndroidAutoPlayer androidAutoPlayer) {
        this.player = androidAutoPlayer;
    }

    @Override
    public final void onChanged(Object obj) {
        AndroidAutoPlayer.onCarConnectionChanged(this.player, (Integer) obj);
    }
}
