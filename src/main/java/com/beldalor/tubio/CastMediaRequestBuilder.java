/*
 * Discovers Fire TV media players and controls playback on the one chosen. The DiscoveryController
 * reports players to this class, which tracks their unique ids so each player is passed to the
 * discovery listener once until lost. play() stores the device, attaches a status listener, and
 * sends the URL with JSON metadata built from a CastMediaRequest. Status updates fill the shared
 * playbackState. getPosition() reads that state to report progress to BrowserActivity. pause,
 * stop, setSeek and adjustVolume use the device stored by play(), so play() must come first.
 */
package com.beldalor.tubio;

import json.JsonArray;
import json.JsonObject;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * {@link MediaPlayerController} that discovers Fire TV players and controls playback on them.
 */
public class CastMediaRequestBuilder implements MediaPlayerController, DiscoveryController.IDiscoveryListener {

    /**
     * Latest status reported by the remote player. Position is in milliseconds and is written
     * under this object's lock by PlayerStatusListener.
     */
    private static class PlaybackState {
        public long position;
        public MediaPlayerStatus.MediaState state;
        public MediaPlayerStatus.MediaCondition condition;
    }

    private boolean discovering;

    /**
     * Unique ids of players reported as discovered and not yet lost; used to drop duplicate
     * discover and lose events.
     */
    private ArrayList discoveredPlayerIds;

    private boolean paused;

    private boolean playing;

    // The RemoteMediaPlayer used.
    private RemoteDevice2 remotePlayer;

    // The RemoteMediaPlayer discovery listener.
    private PlayerDiscoveryListener discoveryListener;

    // The RemoteMediaPlayer discovery controller.
    private DiscoveryController discoveryController;

    // The status listener for the RemoteMediaPlayer.
    private CustomMediaPlayer.StatusListener statusListener;

    PlaybackState playbackState;
    protected TextTrack subtitles;

    /**
     * Creates a controller that reports discovered and lost players to the given
     * {@link PlayerDiscoveryListener}.
     */
    CastMediaRequestBuilder(PlayerDiscoveryListener listener) {
        paused = false;
        playing = false;
        discoveredPlayerIds = new ArrayList();
        playbackState = new PlaybackState();
        statusListener = new PlayerStatusListener();
        discoveryListener = listener;
        // The listener is cast to BrowserActivity, so it must be a BrowserActivity instance or
        // construction throws ClassCastException.
        discoveryController = new DiscoveryController((BrowserActivity)discoveryListener);
    }

    private String buildMediaMetadata(CastMediaRequest request) {
        // Builds the JSON metadata string sent with the media source. Title and description are
        // added only when non-empty. The type is always added and noreplay is set to true.
        JsonObject mediaInfo = new JsonObject();
        if(request.getTitle() != null && !request.getTitle().isEmpty())
            mediaInfo.put("title", request.getTitle());

        if(request.getDescription() != null && !request.getDescription().isEmpty())
            mediaInfo.put("description", request.getDescription());

        mediaInfo.put("type", request.getContentType());

        if(request.getImages() != null && request.getImages().size() > 0) {
            request.getImages().get(0);
        }

        mediaInfo.putBoolean("noreplay", true);

        // A subtitle becomes a one-element tracks array. A missing label or language is written as
        // an empty string so the keys are always present.
        if(request.getSubtitles() != null) {
            JsonArray tracks = new JsonArray();
            JsonObject aTrack = new JsonObject();
            aTrack.put("kind", "subtitles");
            aTrack.put("src", request.getSubtitles().getUrl());
            String lab = request.getSubtitles().getLabel();
            aTrack.put("label", lab != null ? lab : "");
            String lang = request.getSubtitles().getLanguage();
            aTrack.put("srclang", lang != null ? lang : "");
            tracks.add(aTrack);
            mediaInfo.put("tracks", tracks);
        }

        return mediaInfo.toString();
    }

    @Override
    public boolean adjustVolume(final long direction) {
        // Each step of direction changes volume by a tenth, for example 1 adds 0.1 and -2
        // subtracts 0.2 from the current value. The read and set are asynchronous, so true is
        // returned before the volume changes, and any failure is ignored.
        final double delta = direction / 10.;
        remotePlayer.getPlayer().getVolume().getAsync(
            new RemoteMediaPlayer.FutureListener()
            {
                public void futureIsNow(Future future)
                {
                    try
                    {
                        double cv = ((Double)future.get()).doubleValue();
                        remotePlayer.getPlayer().setVolume(cv + delta);
                    }
                    catch (Exception ignored) {}
                }
            }
        );
        return true;
    }

    public void setSubtitleTrack(String surl, String lang, String lab) {

        subtitles = null;

        if(surl != null)
            subtitles = new TextTrack.Builder(surl)
                                .setContentType("text/vtt")
                                .setLabel(lab)
                                .setLanguage(lang).build();

    }

    public void startDiscovery() {

        // The discovering flag makes start and stop idempotent, so the controller is never started
        // or stopped twice in a row.
        if (discovering) return;
        discoveryController.start(this);
        discovering = true;
    }

    public void stopDiscovery() {

        if (!discovering) return;
        discoveryController.stop();
        discovering = false;
    }

    @Override
    public void getPosition() {

        BrowserActivity activity = BrowserActivity.instance();
        if(activity != null) {
            // Playback counts as finished on the Finished or Error state, or on a content, channel
            // or unknown error condition.
            boolean finished = (playbackState.state == MediaPlayerStatus.MediaState.Finished ||
                    playbackState.state == MediaPlayerStatus.MediaState.Error ||
                    playbackState.condition == MediaPlayerStatus.MediaCondition.ErrorContent ||
                    playbackState.condition == MediaPlayerStatus.MediaCondition.ErrorChannel ||
                    playbackState.condition == MediaPlayerStatus.MediaCondition.ErrorUnknown);

            // Milliseconds are reported as whole seconds, for example 125400 becomes 125. Nothing
            // is reported when there is no activity instance.
            activity.updateProgress(playbackState.position/1000, finished);
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isPlaying() { return playing; }

    @Override
    public void pause() {

        if (!playing) return;
        // Toggles between pause and play on the remote player, and only while playing.
        paused = !paused;
        if (paused) {
            remotePlayer.getPlayer().pause();
        } else {
            remotePlayer.getPlayer().play();
        }
    }

    @Override
    public void play(String url, String title, String description, String poster, String contentType, long position, Map headers, final RemoteDevice2 player) {

        remotePlayer = player;
        remotePlayer.getPlayer().addStatusListener(statusListener);
        // Requests position updates every 1000 ms, which sets how often onStatusChange refreshes
        // playbackState.position.
        remotePlayer.getPlayer().setPositionUpdateInterval(1000);
        CastMediaRequest request;

        try {
            // A missing content type defaults to the HLS MIME type. The subtitle is attached only
            // if setSubtitleTrack left one.
            if(subtitles != null)
                request = new CastMediaRequest.Builder(url, contentType != null ? contentType : "application/vnd.apple.mpegurl").setTitle(title).setSubtitles(subtitles).build();
            else
                request = new CastMediaRequest.Builder(url, contentType != null ? contentType : "application/vnd.apple.mpegurl").setTitle(title).build();
            String metadata = buildMediaMetadata(request);
            remotePlayer.getPlayer().setMediaSource(request.getUrl(), metadata, true, false);

        } catch(Exception e) {
            e.printStackTrace();
            // If building or sending the request fails, playing keeps its earlier value.
            return;
        }

        playing = true;
    }

    @Override
    public void playerDiscovered(RemoteMediaPlayer player) {

        if (player != null) {
            String playerID = player.getUniqueIdentifier();
            // A player is reported only the first time its id is seen. playerLost removes the id,
            // so the same player can be reported again later.
            if (!discoveredPlayerIds.contains(playerID)) {
                discoveredPlayerIds.add(playerID);
                discoveryListener.onPlayerDiscovered(player);
            }
        }
    }

    @Override
    public void playerLost(RemoteMediaPlayer player) {

        if (player != null) {
            String playerID = player.getUniqueIdentifier();
            if (discoveredPlayerIds.contains(playerID)) {
                discoveredPlayerIds.remove(playerID);
                discoveryListener.onPlayerLost(player);
            }
        }
    }

    @Override
    public void setPaused(boolean state) {
        paused = state;
    }

    @Override
    public void setSeek(int seconds) {

        // Seconds are sent as an absolute position in milliseconds, for example 90 becomes 90000.
        // Failures are printed and otherwise ignored.
        if (remotePlayer.getPlayer() == null) {
            return;
        }

        try {
            remotePlayer.getPlayer().seek(CustomMediaPlayer.PlayerSeekMode.Absolute, seconds * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        remotePlayer.getPlayer().stop();
        paused = false;
        playing = false;
    }

    @Override
    public void discoveryFailure() {

    }

    /**
     * Records the player's state and position, and once playback runs, updates the duration shown
     * by the {@link BrowserActivity} and applies a pending seek.
     */
    private class PlayerStatusListener implements CustomMediaPlayer.StatusListener {

        @Override
        public void onStatusChange(MediaPlayerStatus status, long time) {
            // State, condition and position are written together under the lock, so a reader that
            // takes the same lock sees one consistent update.
            synchronized (playbackState) {
                playbackState.state = status.getState();
                playbackState.condition = status.getCondition();
                playbackState.position = time;

                MediaPlayerStatus.MediaState state = status.getState();
                MediaPlayerStatus.MediaState noSource = MediaPlayerStatus.MediaState.NoSource;

                final BrowserActivity browser = BrowserActivity.instance();
                if (status.getState() == MediaPlayerStatus.MediaState.Playing) {
                    // The duration is fetched asynchronously and applied on the UI thread.
                    remotePlayer.getPlayer().getDuration().getAsync(
                        new RemoteMediaPlayer.FutureListener()
                        {
                            public void futureIsNow(Future future) {
                                browser.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            long dur = (long)future.get();
                                            // When a duration is already known (zero or more), a
                                            // non-positive or unchanged value only refreshes
                                            // controls. For example, a known 600000 with a new
                                            // 600000 is ignored. An unknown negative duration is
                                            // always replaced.
                                            if(browser.durationMs >= 0 && (dur <= 0 || browser.durationMs == dur)) {
                                                browser.refreshControlVisibility();
                                                return; // uninterested in this call
                                            }
                                            browser.durationMs = dur;
                                            browser.updateDurationDisplay();
                                            browser.scheduleRefresh();
                                        }  catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    );
                    // A saved position in seconds is applied once, on a Playing update, and then
                    // cleared so later updates do not seek again.
                    if (browser.savedProgress > 0) {
                        setSeek(browser.savedProgress);
                        browser.savedProgress = 0;
                    }
                }

            }
        }
    }

}
