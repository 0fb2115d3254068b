package com.beldalor.tubio;

import androidx.mediarouter.media.MediaRouter;

/**
 * Receives Chromecast route events.
 */
public interface MediaRouterCallback extends MediaRouteListener {

    /**
     * Called when Chromecast device is added
     */
    void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route);

    /**
     * Called when Chromecast device is removed
     */
    void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route);

    /**
     * Called when Chromecast device volume has changed
     */
    void onRouteVolumeChanged(String routeId, int volume);
}
