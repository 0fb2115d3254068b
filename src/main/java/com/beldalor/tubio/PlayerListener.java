/*
 * Callbacks for a remote media player appearing or disappearing.
 */
package com.beldalor.tubio;

import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;

public interface PlayerListener {
   void onPlayerLost(RemoteMediaPlayer player);

   void onPlayerFound(RemoteMediaPlayer player);
}
