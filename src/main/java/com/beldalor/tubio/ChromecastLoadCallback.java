/*
 * Adapts a Cast load ResultCallback by passing the result, cast to MediaChannelResult, to
 * ChromecastStreamer.handleLoadResult together with the position and MediaInfo captured at
 * construction.
 */
package com.beldalor.tubio;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

public final class ChromecastLoadCallback implements ResultCallback {
    public final ChromecastStreamer streamer;

    public final long position;

    public final MediaInfo mediaInfo;

    public ChromecastLoadCallback(ChromecastStreamer chromecastStreamer, long position, MediaInfo mediaInfo) {
        this.streamer = chromecastStreamer;
        this.position = position;
        this.mediaInfo = mediaInfo;
    }

    @Override
    public final void onResult(Result result) {
        ChromecastStreamer.handleLoadResult(this.streamer, this.position, this.mediaInfo, (RemoteMediaClient.MediaChannelResult) result);
    }
}
