/*
 * Carries the start position and MediaInfo of a load request, so that when the load result arrives
 * ChromecastStreamer.handleLoadResult receives them together with the result. The result must be a
 * RemoteMediaClient.MediaChannelResult, because it is cast to one.
 */
package com.beldalor.tubio;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

public final class MediaLoadCallback implements ResultCallback {
   public final ChromecastStreamer streamer;
   public final long startPosition;
   public final MediaInfo mediaInfo;

   public MediaLoadCallback(ChromecastStreamer streamer, long startPosition, MediaInfo mediaInfo) {
      this.streamer = streamer;
      this.startPosition = startPosition;
      this.mediaInfo = mediaInfo;
   }

   @Override
   public final void onResult(Result result) {
      ChromecastStreamer.handleLoadResult(this.streamer, this.startPosition, this.mediaInfo, (RemoteMediaClient.MediaChannelResult) result);
   }
}
