package com.beldalor.tubio;

import androidx.mediarouter.media.MediaRouter;

/**
 * Callbacks for route added or removed events and cast errors.
 */
public interface MediaRouteListener {
   void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route);

   void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route);

   void onCastError(String message, int code);
}
