package com.beldalor.tubio;

import androidx.mediarouter.media.Q_2;

/**
 * Receives Chromecast route events.
 */
public interface MediaRouterCallback {

    /**
     * Called when Chromecast device is added
     */
    void onRouteAdded(Q_2 router, Q_2.h_2 route);

    /**
     * Called when Chromecast device is removed
     */
    void onRouteRemoved(Q_2 router, Q_2.h_2 route);

    /**
     * Called when Chromecast device volume has changed
     */
    void onRouteVolumeChanged(String routeId, int volume);
}
