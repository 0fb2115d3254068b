/*
 * Casts media to a Cast receiver. MediaRouter route events and Cast session events feed this
 * class, and play turns a URL into a MediaInfo with metadata, an optional subtitle track and
 * custom data (CORS proxy URL, TS audio and HLS.js switches), which it loads on the session's
 * RemoteMediaClient. HLS sources run through a local HlsProxyServer, and with no seek position a
 * background PlaylistProbeTask inspects the playlist before loading. handleLoadResult may flip
 * custom-data switches and reload. Buffering messages from the receiver drive a stall timer and a
 * rate check that reload without HLS.js. A play call made before a session exists sets
 * pendingPlay, and startCastSession picks it up once a RemoteMediaClient is available.
 */
package com.beldalor.tubio;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.app.ActivityManagerCompat;
import androidx.mediarouter.media.MediaRouter;

import com.beldalor.util.HlsProxyServer;

import app.hls.PlaylistFetcher;

import json.JsonException;
import json.JsonObject;

import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("unused")
public class ChromecastStreamer implements MediaPlayerController, OptionsProvider, SessionManagerListener<Session> {

    private final MediaRouter mediaRouter;
    private final RouteCallback routeCallback;
    private final MediaRouteListener host;
    private final Context context;
    private MediaRouter.RouteInfo selectedRoute;
    private SessionManager sessionManager;
    private RemoteMediaClient remoteMediaClient;
    private boolean sessionActive;
    private boolean pendingPlay;
    private boolean paused = false;
    private boolean playing = false;
    List routeNames = new ArrayList();
    private String webImageUrl;
    private String currentUrl;
    private boolean loaded = false;
    private HlsProxyServer proxyServer;
    private boolean proxyRunning;
    private boolean hlsJsEnabled;

    private List<Long> bufferingTimestamps = new ArrayList<>();

    protected MediaTrack subtitleTrack;
    private boolean tsAudioEnabled;
    Timer stallTimer;
    private MessageListener messageListener;
    Map headers;
    private MediaInfo currentMediaInfo;

    /**
     * Leaves the router, callback, host, context and session manager null, so only getCastOptions
     * and release work on such an instance; selectDisplay and the route callbacks need the
     * two-argument constructor.
     */
    @SuppressWarnings("unused")
    public ChromecastStreamer() {
        mediaRouter = null;
        routeCallback = null;
        host = null;
        context = null;
    }

    @SuppressLint("WrongConstant")
    public ChromecastStreamer(final MediaRouteListener host, Context context) {
        this.host = host;
        this.context = context;
        mediaRouter = MediaRouter.getInstance(context);
        routeCallback = new RouteCallback();
        sessionManager = CastContext.getSharedInstance(context).getSessionManager();
        sessionManager.addSessionManagerListener(this);
        // The low-RAM check picks between two callback flag values for route discovery; the
        // @SuppressLint on the constructor covers passing these as plain int literals.
        boolean lowRam = ActivityManagerCompat.isLowRamDevice(
                (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE));
        int flags = lowRam ? 8 : 4;
        mediaRouter.addCallback(CastContext.getSharedInstance(context)
                .getMergedSelector(), routeCallback, flags);
    }

    @Override
    public CastOptions getCastOptions(Context appContext) {
        // Targets the default media receiver application.
        return new CastOptions.Builder()
                .setReceiverApplicationId(com.google.android.gms.cast.CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID).build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null means the framework gets no session providers beyond its own.
        return null;
    }

    public void release() {
        // Stops route events, ends any active session and stops the proxy before detaching the
        // session listener.
        removeCallback();
        endSession();
        stopProxy();
        if (sessionManager != null) {
            sessionManager.removeSessionManagerListener(this);
        }
    }

    public boolean selectDisplay(RemoteDevice2 display) {
        MediaRouter.RouteInfo route = display.getRoute();
        if (route == null)
            return false;
        // An existing Cast session is reused when its device ID appears inside the route ID;
        // otherwise the route is selected through MediaRouter and the session arrives later via
        // onSessionStarted.
        CastSession session = sessionManager.getCurrentCastSession();
        if (session != null) {
            CastDevice sessionDevice = session.getCastDevice();
            if (sessionDevice != null) {
                if (route.getId()
                    .contains(sessionDevice.getDeviceId())) {
                    selectedRoute = display.getRoute();
                    return startCastSession(session);
                }
            }
        }
        if (mediaRouter.getRoutes().contains(route)) {
            mediaRouter.selectRoute(display.getRoute());
            // True here only means selection was requested; remoteMediaClient stays null until
            // startCastSession runs.
            return true;
        }
        return false;
    }

    /*
            Stall detection and HLS.js fallback.
        */

    private void startStallTimer() {
        // Only one timer is armed at a time, so repeated buffering messages do not push the
        // 60-second deadline back; it counts from the first buffering message since the last
        // cancel.
        if (stallTimer != null)
            return;
        TimerTask t;
        t = new StallTimerTask(this);
        stallTimer = new Timer();
        // Fires once after 60000 ms on the Timer's own thread; StallTimerTask.run posts its work
        // to the UI thread, and StallTimerTask.onExpired falls back from HLS.js and clears this
        // field.
        stallTimer.schedule(t, 60000);
    }

    private void cancelStallTimer() {
        if (stallTimer == null)
            return;
        stallTimer.cancel();
        stallTimer.purge();
        // Nulling the field is what lets startStallTimer arm a new timer.
        stallTimer = null;
    }

    final void fallBackFromHlsJs(boolean timerExpired) {
        cancelStallTimer();
        if (hlsJsEnabled) {
            BrowserActivity activity = BrowserActivity.instance();
            if (activity != null && remoteMediaClient != null) {
                // Stores the position in seconds so onStatusUpdated can seek back to it once the
                // reloaded stream reports PLAYING.
                activity.savedProgress = (int)remoteMediaClient.getApproximateStreamPosition() / 1000;
            }
            hlsJsEnabled = false;
            if (currentMediaInfo != null) {
                try {
                    org.json.JSONObject customData;
                    customData = currentMediaInfo.getCustomData();
                    // Changes the custom data of the current MediaInfo in place; if that throws,
                    // the method returns without reloading, with hlsJsEnabled already false.
                    customData.put("enableHLSJS", hlsJsEnabled);
                } catch (Exception ignored) {
                    return;
                }
                // Reload with HLS.js disabled
                if (remoteMediaClient != null)
                    loadMedia(currentMediaInfo, remoteMediaClient.getStreamDuration());
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    class MessageListener implements Cast.MessageReceivedCallback {

        public String getNamespace() {
            // Receiver messages arrive on this custom namespace, separate from the media channel.
            return "urn:x-cast:com.example.player";
        }

        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            // Messages count only while HLS.js is on; they are JSON strings, so the quotes are
            // part of the comparison.
            if (hlsJsEnabled) {
                if (message.equalsIgnoreCase("\"buffering\"")) {
                    Long now = System.currentTimeMillis() / 1000;
                    bufferingTimestamps.add(now);
                    startStallTimer();
                    // Keeps a sliding window of the last ten buffering times in seconds. For
                    // example, messages at 0, 3, 6 … 27 give 27 - 0 <= 30 and trigger the
                    // fallback; at 0, 5 … 45 the span is 45, the oldest entry is dropped and nine
                    // remain.
                    if (bufferingTimestamps.size() >= 10) {
                        Long oldest = bufferingTimestamps.get(0);
                        Long newest = bufferingTimestamps.get(bufferingTimestamps.size() - 1);
                        bufferingTimestamps.remove(0);
                        if (newest - oldest <= 30.0) {
                            fallBackFromHlsJs(false);
                        }
                    }
                } else if (message.equalsIgnoreCase("\"playing\"") ||
                        message.equalsIgnoreCase("\"idle\"")) {
                    // Playback resuming or stopping disarms the stall timer but leaves the
                    // buffering window intact.
                    cancelStallTimer();
                }
            }
        }
    }

    /*
            MediaPlayerController implementation.
    */
    @Override
    public boolean adjustVolume(long volume) {
        if (selectedRoute != null) {
            // The long volume is narrowed to int; its scale is whatever the selected route
            // defines.
            selectedRoute.requestUpdateVolume((int)volume);
            return true;
        }
        return false;
    }

    @Override
    public void getPosition() {
        long position = 0;
        try {
            if (remoteMediaClient != null && sessionManager != null
                    && BrowserActivity.instance() != null) {
                position = remoteMediaClient.getApproximateStreamPosition();
                // Position goes to the activity in seconds, e.g. 83500 ms becomes 83, and the
                // paused flag is sent as not playing.
                BrowserActivity.instance().updateProgress(position / 1000, !playing);
            }
        } catch (Exception e) {
            // Any failure reports position 0 as paused.
            if (BrowserActivity.instance() != null)
                BrowserActivity.instance().updateProgress(0, true);
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void pause() {
        if (playing && remoteMediaClient != null) {
            // Flips the flag first and sends the matching command; if the command throws, the flag
            // is flipped back so it still mirrors the receiver.
            paused = !paused;
            try {
                if (paused) {
                    remoteMediaClient.pause();
                } else {
                    remoteMediaClient.play();
                }
            } catch (Exception ignored) {
                paused = !paused;
            }
        }
    }

    @Override
    public void play(String url,
                     String title,
                     String streamUrlBase,
                     String contentId,
                     String contentType,
                     long seekPosition,
                     Map header,
                     RemoteDevice2 device) {

        if (url == null)
            return;
        // With no media client yet, selects a display if none is chosen and defers playback to
        // startCastSession through pendingPlay.
        if (remoteMediaClient == null) {
            if (selectedRoute == null) {
                selectDisplay(device);
            }
            pendingPlay = true;
            return;
        }

        currentUrl = url;
        headers = header;

        boolean hlsSource = MediaTypes.isHlsPlaylist(url, contentType);
        boolean audioSource =
                contentType != null && contentType.contains("audio/");

        // Audio content types, or the activity's audio-only mode, mark the media as a music track
        // rather than a movie.
        MediaMetadata metadata = new MediaMetadata(
                audioSource || BrowserActivity.instance().audioOnly ?
                        MediaMetadata.MEDIA_TYPE_MUSIC_TRACK :
                        MediaMetadata.MEDIA_TYPE_MOVIE
        );
        metadata.putString(MediaMetadata.KEY_TITLE, title);
        if (webImageUrl != null)
            metadata.addImage(new WebImage(Uri.parse(webImageUrl)));

        // The proxy must exist before buildCustomData(true) asks it for the CORS router URL.
        if (hlsSource)
            startProxy();
        else stopProxy();
        // Reset on each play so the error-315 retry in handleLoadResult can happen once per play.
        tsAudioEnabled = false;
        // HLS.js starts on only for HLS with a positive seek position and a manifest that
        // isGoogleVideoManifest rejects; without a seek position the playlist probe decides
        // instead.
        hlsJsEnabled =
                hlsSource && seekPosition > 0 && !BrowserActivity.isGoogleVideoManifest(url);

        MediaInfo.Builder builder = null;
        try {
            builder = new MediaInfo
                    .Builder(url)
                    .setContentType(
                            hlsSource ? "application/vnd.apple.mpegurl" : contentType)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(metadata);
            if (subtitleTrack != null) {
                List<MediaTrack> tracks = new ArrayList<>();
                // The subtitle track carries ID 1, which handleLoadResult activates after a
                // successful load.
                tracks.add(subtitleTrack);
                builder.setMediaTracks(tracks);
            }
        } catch (Exception e) {
            // A failed builder leaves builder null, so nothing is loaded and playing is unchanged.
            e.printStackTrace();
        }

        if (builder != null) {
            // Set before the load finishes so pause and stop act during loading.
            playing = true;
            if (hlsSource) {
                if (seekPosition <= 0) {
                    // HLS without a seek position probes the playlist off the UI thread; the probe
                    // result performs the load.
                    new PlaylistProbeTask(builder).execute(new String[]{url});
                } else {
                    builder.setCustomData(buildCustomData(true));
                    loadMedia(builder.build(), seekPosition);
                }
            } else {
                builder.setCustomData(buildCustomData(false));
                loadMedia(builder.build(), seekPosition);
            }
        }
    }

    public void removeCallback() {
        try {
            // Exceptions are swallowed, which also covers an instance whose router is null.
            mediaRouter.removeCallback(routeCallback);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void setSeek(int seekPosition) {
        if (remoteMediaClient == null)
            return;
        // Seconds become milliseconds, e.g. 90 becomes 90000.
        long mseconds = seekPosition * 1000;
        try {
            remoteMediaClient.seek(mseconds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSubtitle(String url, String language, String name) {
        if (url != null) {
            // A WebVTT subtitle track with ID 1; it is attached only on the next play, and a null
            // URL removes it.
            subtitleTrack = new MediaTrack.Builder(1, MediaTrack.TYPE_TEXT)
                    .setName(name)
                    .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                    .setContentId(url)
                    .setContentType("text/vtt")
                    .setLanguage(language)
                    .build();
        } else subtitleTrack = null;
    }

    public void setWebImage(String uri) {

        webImageUrl = uri;
    }

    @Override
    public void stop() {
        if (playing && remoteMediaClient != null) {
            paused = false;
            playing = false;
            // Clears the subtitle so the next play carries none unless setSubtitle is called
            // again.
            subtitleTrack = null;
            try {
                remoteMediaClient.stop();
            } catch (Exception ignored) {
            }
        }
    }

    /*
            Result of RemoteMediaClient.load().
        */
    public static void handleLoadResult(
            ChromecastStreamer streamer, long position,
            final MediaInfo mediaInfo, RemoteMediaClient.MediaChannelResult result) {

        // On success, resets the buffering window, activates subtitle track 1 and, for a start at
        // position 0 or less, pushes the receiver's stream duration to the activity.
        if (result.getStatus()
                .isSuccess()) {
            streamer.loaded = true;
            streamer.bufferingTimestamps.clear();
            if (streamer.subtitleTrack != null) {
                streamer.remoteMediaClient.setActiveMediaTracks(new long[]{1});
            }
            if (position <= 0) {
                MediaInfo info = streamer.remoteMediaClient.getMediaInfo();
                if (info != null) {
                    long duration = info.getStreamDuration();
                    if (duration > 0) {
                        BrowserActivity activity = BrowserActivity.instance();
                        if (activity != null) {
                            activity.durationMs = duration;
                            activity.updateDurationDisplay();
                            activity.scheduleRefresh();
                        }
                    }
                }
            }
            BrowserActivity.instance().dismissProgressDialog();
            return;
        }

        // On failure the receiver's custom data and detailed error code choose between two
        // retries; disableHLSJS takes precedence over error 315.
        MediaError error = result.getMediaError();
        org.json.JSONObject data = null;
        Integer errorCode = null;
        try {
            if (error != null) {
                data = error.getCustomData();
                errorCode = error.getDetailedErrorCode();
            }
        } catch (Exception ignored) {
        }

        boolean retry = false;
        boolean disableHlsJs = false;
        if (data != null) {
            try {
                disableHlsJs = data.getBoolean("disableHLSJS");
            } catch (org.json.JSONException ignored) {
            }
        }
        // The receiver asked to stop using HLS.js
        if (disableHlsJs) {
            // Changes the MediaInfo's custom data in place so the reload sends enableHLSJS false.
            streamer.hlsJsEnabled = false;
            try {
                mediaInfo.getCustomData()
                        .put("enableHLSJS", streamer.hlsJsEnabled);
                retry = true;
            } catch (org.json.JSONException ignored) {
            }
        }
        // Error 315: retry once with TS audio enabled
        else if ((errorCode != null) && (
                errorCode == 315 && !streamer.tsAudioEnabled)) {
            // tsAudioEnabled stays true until the next play, so code 315 leads to at most one
            // TS-audio retry per play.
            streamer.tsAudioEnabled = true;
            try {
                mediaInfo.getCustomData()
                        .put("enableTSAudio", streamer.tsAudioEnabled);
                retry = true;
            } catch (org.json.JSONException ignored) {
            }
        }
        if (retry) {
            // Reloads the same MediaInfo with the same position argument.
            streamer.loadMedia(mediaInfo, position);
        } else {
            // With no retry, the proxy is stopped and the activity is told the load failed.
            streamer.stopProxy();
            if (BrowserActivity.instance() != null)
                BrowserActivity.instance()
                        .onCastLoadFailed();
        }
    }

    /*
        SessionManagerListener implementation.
    */
    @Override
    public void onSessionEnded(Session session, int error) {
        // The session is already gone, so only local state is cleared.
        resetSession();
    }

    @Override
    public void onSessionEnding(Session session) {
    }

    @Override
    public void onSessionResumeFailed(Session session, int error) {
    }

    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {
    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {
    }

    @Override
    public void onSessionStartFailed(Session session, int error) {
        resetSession();
    }

    @Override
    public void onSessionStarted(Session session, String sessionId) {
        // A session without a media client is ended and forgotten.
        if (!startCastSession((CastSession)session)) {
            sessionManager.endCurrentSession(true);
            resetSession();
        }
    }

    @Override
    public void onSessionStarting(Session session) {
    }

    @Override
    public void onSessionSuspended(Session session, int error) {
    }

    private class RouteCallback extends MediaRouter.Callback {

        /**
         * Keeps the ID from its first colon on, colon included, e.g. "abc:dev1" becomes ":dev1";
         * IDs without a colon are used whole.
         */
        private String routeName(MediaRouter.RouteInfo route) {
            String name = route.getId();
            if (name != null && name.contains(":")) {
                name = name.substring(name.indexOf(':'));
            }
            return name;
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
            String name = routeName(route);
            // Names already seen are skipped, so the host hears about each name once until it is
            // removed.
            if (!routeNames.contains(name)) {
                routeNames.add(name);
                host.onRouteAdded(router, route);
            }
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteChanged(router, route);
            String name = routeName(route);
            // A changed route whose name was never seen is reported to the host as an added route.
            if (!routeNames.contains(name)) {
                routeNames.add(name);
                host.onRouteAdded(router, route);
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);
            String name = routeName(route);
            if (routeNames.contains(name)) {
                routeNames.remove(name);
                host.onRouteRemoved(router, route);
            }
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteSelected(router, route);
            // adjustVolume uses this route, and play tests it before calling selectDisplay.
            selectedRoute = route;
        }
    }


    /*
            Misc other functions.
        */

    private void startProxy() {

        if (proxyServer == null) {
            // Created once with the headers current at that time and reused afterwards.
            proxyServer = new HlsProxyServer(context, headers);
        }
        // A stopped proxy is restarted with the pending token; a running one only gets the token
        // updated, and only when pending headers are present.
        if (!proxyRunning) {
            proxyServer.restartWithAudioContentId(BrowserActivity.pendingToken);
        } else if (BrowserActivity.pendingHeaders != null) {
            proxyServer.setAudioContentId(BrowserActivity.pendingToken);
        }

        proxyRunning = true;
    }

    private void stopProxy() {
        // Keeps the server object so startProxy can restart it later.
        if (proxyServer != null && proxyRunning) {
            proxyServer.stop();
        }
        proxyRunning = false;
    }

    /**
     * Clears local state without asking the session manager to end anything.
     */
    private void resetSession() {
        sessionActive = false;
        selectedRoute = null;
        remoteMediaClient = null;
    }

    private void loadMedia(MediaInfo info, long position) {

        // Recorded so fallBackFromHlsJs can reload the same media.
        currentMediaInfo = info;
        try {
            // loaded stays false until a successful result, so onStatusUpdated ignores idle states
            // between loads.
            loaded = false;
            MediaLoadRequestData req = new MediaLoadRequestData
                    .Builder()
                    .setMediaInfo(info)
                    .build();
            // The position and MediaInfo go to MediaLoadCallback rather than into the request.
            remoteMediaClient.load(req)
                    .setResultCallback(
                            new MediaLoadCallback(this, position, info));
        } catch (Exception e) {
            // Load errors are ignored
        }
    }

    private JsonObject buildCustomData(boolean enableCors) {
        JsonObject data = new JsonObject();
        try {
            data.putBoolean("enableCors", enableCors);
            // corsRouter is the proxy's base URL when CORS is on and empty otherwise; proxyServer
            // must exist in the first case.
            data.putValue("corsRouter", enableCors ? proxyServer.buildUrl("") : "");
            data.putBoolean("enableTSAudio", tsAudioEnabled);
            data.putBoolean("enableHLSJS", hlsJsEnabled);
        } catch (JsonException e) {
            e.printStackTrace();
        }
        return data;
    }

    private boolean startCastSession(CastSession castSession) {
        sessionActive = true;
        // Listener registration failures are ignored, which turns off only stall detection, not
        // playback.
        messageListener = new MessageListener();
        //noinspection EmptyCatchBlock
        try {
            castSession.setMessageReceivedCallbacks(
                    messageListener.getNamespace(), messageListener);
        }
        catch (Exception ignored) {}

        remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient != null) {
            remoteMediaClient.registerCallback(new RemoteMediaClient.Callback() {

                @Override
                public void onMediaError(MediaError error) {
                    if (error != null) {
                        // 999 is reported when the error has no detailed code.
                        int errorCode = 999;
                        Integer detailed = error.getDetailedErrorCode();
                        if (detailed != null) {
                            errorCode = detailed;
                        }
                        host.onCastError(currentUrl, errorCode);
                    }
                }

                @Override
                public void onStatusUpdated() {
                    MediaStatus status = remoteMediaClient.getMediaStatus();
                    if (status != null) {
                        int state = status.getPlayerState();
                        // Any state other than idle, including buffering and paused, counts as
                        // playing.
                        playing = state != MediaStatus.PLAYER_STATE_IDLE;
                        paused = state == MediaStatus.PLAYER_STATE_PAUSED;
                        // The first PLAYING status after a fallback seeks to the saved position
                        // once and then clears it.
                        if (state == MediaStatus.PLAYER_STATE_PLAYING &&
                                BrowserActivity.instance().savedProgress > 0) {
                            setSeek(BrowserActivity.instance().savedProgress);
                            BrowserActivity.instance().savedProgress = 0;
                        } else if (loaded && !playing) {
                            if (proxyRunning) {
                                stopProxy();
                            }
                            if (status.getIdleReason() ==
                                    MediaStatus.IDLE_REASON_ERROR) {
                                host.onCastError(currentUrl, MediaStatus.IDLE_REASON_ERROR);
                            }
                        }
                    }
                }
            });

            try {
                // Asks for a first status so the callback state is filled in at once.
                remoteMediaClient.requestStatus();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Resumes a play that arrived before the session had a media client.
            if (pendingPlay) {
                pendingPlay = false;
                if (BrowserActivity.instance() != null) {
                    BrowserActivity.instance()
                            .showProgressDialog();
                    BrowserActivity.instance()
                            .resumePlayback(true, false);
                }
            }
            // The return value tells onSessionStarted whether a media client was found.
            return true;
        }
        return false;
    }

    private void endSession() {

        // Ends the session only when this class started it; route and client are cleared either
        // way.
        if (sessionManager != null && sessionActive) {
            sessionManager.endCurrentSession(true);
            sessionActive = false;
        }
        selectedRoute = null;
        remoteMediaClient = null;
    }

    /**
     * doInBackground runs probePlaylist off the UI thread, and onPostExecute hands its result to
     * onProbeResult on the UI thread.
     */
    private class PlaylistProbeTask extends AsyncTask {

        MediaInfo.Builder builder;

        public PlaylistProbeTask(MediaInfo.Builder builder) {
            this.builder = builder;
        }

        protected Long probePlaylist(String... urls) {
            HlsPlaylist playlist = null;
            try {
                playlist = PlaylistFetcher
                        .fetchPlaylist(urls[0], headers, true);
            }
            catch (Exception ignored) {
            }
            // A failed fetch yields null, which onProbeResult treats as 0.
            if (playlist == null)
                return null;

            // HLS.js stays enabled only when the first variant has an end tag (VOD).
            if (playlist instanceof HlsMasterPlaylist) {

                // Only a master playlist is inspected further; a top-level media playlist returns
                // null and leaves hlsJsEnabled false, as play set it for this path.
                HlsMasterPlaylist master = (HlsMasterPlaylist)playlist;
                if (master.variants.size() > 0) {
                    HlsMasterPlaylist.Variant v = master.variants.get(0);
                    HlsPlaylist mediaPlaylist = null;
                    try {
                        mediaPlaylist = PlaylistFetcher
                                .fetchPlaylist(v.url.toString(), headers, false);
                    } catch (Exception ignored) {
                    }
                    if (mediaPlaylist != null) {
                        if (mediaPlaylist instanceof HlsMediaPlaylist) {
                            HlsMediaPlaylist media = (HlsMediaPlaylist)mediaPlaylist;
                            // Only the first variant is fetched; an end tag keeps HLS.js on and a
                            // missing one turns it off.
                            hlsJsEnabled = media.hasEndTag;
                            if (media.hasEndTag) {
                                // Converts microseconds to milliseconds with integer division,
                                // e.g. 125400000 becomes 125400.
                                Long duration = (long) Math.round(media.durationUs / 1000);
                                return duration;
                            }
                        }
                    }
                }
            }
            return null;
        }

        // Duration is in milliseconds.
        protected void onProbeResult(Long duration) {
            long position = 0;
            if (duration != null)
                position = duration;
            // Custom data is built here, after the probe has set hlsJsEnabled, so the load carries
            // the probed value.
            builder.setCustomData(buildCustomData(true));
            loadMedia(builder.build(), position);
            BrowserActivity activity = BrowserActivity.instance();
            if (activity != null) {
                // The probed duration, or 0, is passed to loadMedia as its position and also shown
                // as the activity's duration.
                activity.durationMs = position;
                activity.updateDurationDisplay();
                activity.scheduleRefresh();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return probePlaylist((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onProbeResult((Long)result);
        }
    }

}
