package com.beldalor.tubio;

/**
 * Callbacks for route added or changed events and cast errors.
 */
public interface MediaRouteListener {
   void onRouteAdded(androidx.mediarouter.media.MediaRouter router, androidx.mediarouter.media.MediaRouter.RouteInfo route);

   void onRouteChanged(androidx.mediarouter.media.MediaRouter router, androidx.mediarouter.media.MediaRouter.RouteInfo route);

   void onCastError(String message, int code);
}
