package com.beldalor.tubio;

/**
 * Callbacks for route added or changed events and cast errors.
 */
public interface MediaRouteListener {
   void onRouteAdded(androidx.mediarouter.media.S_2 router, androidx.mediarouter.media.S_2.h_2 route);

   void onRouteChanged(androidx.mediarouter.media.S_2 router, androidx.mediarouter.media.S_2.h_2 route);

   void onCastError(String message, int code);
}
