/*
 * Drives playback on a remote media player found by the discovery controller. Discovery callbacks
 * report each new or lost player to the listener only once. play binds a RemoteDevice2, registers
 * a status listener and loads the stream with JSON metadata, and the transport methods then act on
 * that device's player. Status callbacks write position, state and condition into the shared
 * PlaybackState, which getPosition turns into a progress update for BrowserActivity. play must run
 * before pause, stop, setSeek or adjustVolume, because those use the device it stores.
 */
package com.beldalor.tubio;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;

import json.JsonArray;
import json.JsonObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Future;

public class FlingMediaController implements RemoteControl, DiscoveryController.IDiscoveryListener {
   private boolean discovering;
   private DiscoveryController discovery;
   private RemoteDevice2 device;
   /**
    * Unique identifiers of players already reported, so repeated discovery callbacks for one
    * player reach the listener only once.
    */
   private ArrayList discoveredPlayerIds;
   private boolean paused = false;
   /**
    * playing is set only after play loads a source and is cleared by stop; paused flips in pause
    * only while playing is true.
    */
   private boolean playing = false;
   /**
    * Written by the status listener under a lock on this object and read by getPosition.
    */
   PlaybackState state;
   private PlayerDiscoveryListener listener;
   private CustomMediaPlayer.StatusListener statusListener;
   /**
    * Set by setSubtitles and attached by the next play call; null means the stream is sent without
    * a subtitle track.
    */
   protected TextTrack subtitleTrack;

   /**
    * The listener must also be a BrowserActivity, because it is cast to one to build the discovery
    * controller.
    */
   FlingMediaController(PlayerDiscoveryListener playerListener) {
      this.discoveredPlayerIds = new ArrayList();
      this.state = new PlaybackState();
      this.statusListener = new PlayerStatusListener();
      this.listener = playerListener;
      this.discovery = new DiscoveryController((BrowserActivity) playerListener);
   }

   /**
    * Builds the JSON string sent with the media source. Title and description are added only when
    * non-empty, type and noreplay=true are always added, and a one-element tracks array is added
    * when subtitles exist. For example, title "Clip" with type "video/mp4" and no subtitles yields
    * the keys title, type and noreplay.
    */
   private String buildMetadata(StreamInfo info) {
      JsonObject metadata = new JsonObject();
      if (info.getTitle() != null && !info.getTitle().isEmpty()) {
         metadata.put("title", info.getTitle());
      }

      if (info.getDescription() != null && !info.getDescription().isEmpty()) {
         metadata.put("description", info.getDescription());
      }

      metadata.put("type", info.getMimeType());
      if (info.getTracks() != null && info.getTracks().size() > 0) {
         info.getTracks().get(0);
      }

      metadata.putBoolean("noreplay", true);
      if (info.getSubtitles() != null) {
         JsonArray tracks = new JsonArray();
         JsonObject track = new JsonObject();
         track.put("kind", "subtitles");
         track.put("src", info.getSubtitles().getUrl());
         String value = info.getSubtitles().getLabel();
         // A missing label or language becomes an empty string, so the track object always carries
         // both label and srclang.
         String language = "";
         if (value == null) {
            value = "";
         }

         track.put("label", value);
         value = info.getSubtitles().getLanguage();
         if (value != null) {
            language = value;
         }

         track.put("srclang", language);
         tracks.add(track);
         metadata.put("tracks", tracks);
      }

      return metadata.toString();
   }

   @Override
   public boolean adjustVolume(long amount) {
      // The amount is scaled by a tenth and added to the volume the player reports; amount 2 at a
      // current volume of 0.5 requests 0.7. Errors while reading or setting are ignored, and true
      // is returned before the asynchronous read finishes.
      final double delta = (double) amount / 10.0D;
      this.device.getPlayer().getVolume().getAsync(new RemoteMediaPlayer.FutureListener() {
         @Override
         public void futureIsNow(Future future) {
            try {
               Double volume = (Double) future.get();
               FlingMediaController.this.device.getPlayer().setVolume(volume + delta);
            } catch (Exception e) {
            }
         }
      });
      return true;
   }

   /**
    * A null url clears the track; any other url is tagged as WebVTT.
    */
   public void setSubtitles(String url, String label, String language) {
      if (url != null) {
         this.subtitleTrack = (new TextTrack.Builder(url)).setContentType("text/vtt").setLabel(label).setLanguage(language).build();
      } else {
         this.subtitleTrack = null;
      }
   }

   public void startDiscovery() {
      // The flag stops repeated start calls from restarting discovery, and stops stopDiscovery
      // from acting when discovery was never started.
      if (!this.discovering) {
         this.discovery.start(this);
         this.discovering = true;
      }
   }

   public void stopDiscovery() {
      if (this.discovering) {
         this.discovery.stop();
         this.discovering = false;
      }
   }

   @Override
   public void discoveryFailure() {

   }

   @Override
   public void getPosition() {
      if (BrowserActivity.instance() != null) {
         boolean finished;
         // Playback counts as finished when the player reports Finished or Error, or any of the
         // three error conditions.
         if (this.state.state != MediaPlayerStatus.MediaState.Finished && this.state.state != MediaPlayerStatus.MediaState.Error && this.state.condition != MediaPlayerStatus.MediaCondition.ErrorContent && this.state.condition != MediaPlayerStatus.MediaCondition.ErrorChannel && this.state.condition != MediaPlayerStatus.MediaCondition.ErrorUnknown) {
            finished = false;
         } else {
            finished = true;
         }

         // The position is kept in milliseconds and passed on in whole seconds; 65400 ms becomes
         // 65.
         BrowserActivity.instance().updateProgress(this.state.position / 1000L, finished);
      }

   }

   @Override
   public boolean isPaused() {
      return this.paused;
   }

   @Override
   public boolean isPlaying() {
      return this.playing;
   }

   @Override
   public void pause() {
      if (this.playing) {
         // Toggles state: the first call while playing pauses the player and the next call resumes
         // it. The call does nothing when playing is false.
         this.paused = this.paused ^ true;
         if (this.paused) {
            this.device.getPlayer().pause();
         } else {
            this.device.getPlayer().play();
         }

      }
   }

   @Override
   public void play(String url, String title, String posterUrl, String pageUrl, String mimeType, long position, Map headers, RemoteDevice2 remoteDevice) {
      this.device = remoteDevice;
      remoteDevice.getPlayer().addStatusListener(this.statusListener);
      // Requests status callbacks with the position about every 1000 ms, which keeps PlaybackState
      // current for getPosition.
      this.device.getPlayer().setPositionUpdateInterval(1000L);

      try {
         StreamInfo info;
         if (this.subtitleTrack != null) {
            // A null mimeType falls back to the HLS playlist type.
            info = (new StreamInfo.StreamInfoBuilder(url, mimeType == null ? "application/vnd.apple.mpegurl" : mimeType)).withTitle(title).withSubtitles(this.subtitleTrack).build();
         } else {
            info = (new StreamInfo.StreamInfoBuilder(url, mimeType == null ? "application/vnd.apple.mpegurl" : mimeType)).withTitle(title).build();
         }

         String metadata = this.buildMetadata(info);
         this.device.getPlayer().setMediaSource(info.getUrl(), metadata, true, false);
      } catch (Exception e) {
         e.printStackTrace();
         return;
      }

      this.playing = true;
   }

   @Override
   public void playerDiscovered(RemoteMediaPlayer player) {
      if (player != null) {
         String uniqueIdentifier = player.getUniqueIdentifier();
         // A player whose identifier is already recorded is not reported again.
         if (!this.discoveredPlayerIds.contains(uniqueIdentifier)) {
            this.discoveredPlayerIds.add(uniqueIdentifier);
            this.listener.onPlayerDiscovered(player);
         }
      }

   }

   @Override
   public void playerLost(RemoteMediaPlayer player) {
      if (player != null) {
         String uniqueIdentifier = player.getUniqueIdentifier();
         // Only players that were reported as discovered are reported as lost.
         if (this.discoveredPlayerIds.contains(uniqueIdentifier)) {
            this.discoveredPlayerIds.remove(uniqueIdentifier);
            this.listener.onPlayerLost(player);
         }
      }

   }

   @Override
   public void setPaused(boolean paused) {
      // Only records the flag; no command is sent to the player.
      this.paused = paused;
   }

   @Override
   public void setSeek(int seconds) {
      if (this.device.getPlayer() != null) {
         try {
            // Seconds are converted to an absolute position in milliseconds, so 90 becomes 90000.
            this.device.getPlayer().seek(CustomMediaPlayer.PlayerSeekMode.Absolute, seconds * 1000);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   @Override
   public void stop() {
      this.device.getPlayer().stop();
      // Both flags are reset, so pause does nothing until play succeeds again.
      this.paused = false;
      this.playing = false;
   }

   /**
    * The latest status snapshot: position is in milliseconds, and state and condition are stored
    * as the player reports them.
    */
   private static class PlaybackState {
      public long position;
      public MediaPlayerStatus.MediaState state;
      public MediaPlayerStatus.MediaCondition condition;
   }

   private class PlayerStatusListener implements CustomMediaPlayer.StatusListener {
      @Override
      public void onStatusChange(MediaPlayerStatus status, long position) {
         // Locks the shared state so that the three fields are written together.
         synchronized (FlingMediaController.this.state) {
            FlingMediaController.this.state.state = status.getState();
            FlingMediaController.this.state.condition = status.getCondition();
            FlingMediaController.this.state.position = position;
            status.getState();
            MediaPlayerStatus.MediaState noSource = MediaPlayerStatus.MediaState.NoSource;
            BrowserActivity browser = BrowserActivity.instance();
            // On each Playing status, the duration is fetched asynchronously and any pending
            // resume position is applied.
            if (status.getState() == MediaPlayerStatus.MediaState.Playing) {
               FlingMediaController.this.device.getPlayer().getDuration().getAsync(new RemoteMediaPlayer.FutureListener() {
                  @Override
                  public void futureIsNow(Future future) {
                     // The result is handled on the UI thread because it updates BrowserActivity
                     // fields and display.
                     browser.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           try {
                              long duration = (Long) future.get();
                              BrowserActivity activity = browser;
                              long knownDuration = activity.durationMs;
                              // A known duration (zero or more) is kept when the player reports
                              // none or the same value, and only control visibility is refreshed;
                              // for example, a known 120000 with a reported 0 stays 120000.
                              // Otherwise the new value is stored, the display is updated and a
                              // refresh is scheduled, as when the known value is -1 and 120000
                              // arrives.
                              if (knownDuration >= 0L && (duration <= 0L || knownDuration == duration)) {
                                 activity.refreshControlVisibility();
                                 return;
                              }

                              activity.durationMs = duration;
                              activity.updateDurationDisplay();
                              browser.scheduleRefresh();
                           } catch (Exception e) {
                              e.printStackTrace();
                           }
                        }
                     });
                  }
               });
               // savedProgress holds seconds for setSeek. It is cleared after seeking, so the jump
               // happens once rather than on every Playing status.
               int pendingSeek = browser.savedProgress;
               if (pendingSeek > 0) {
                  FlingMediaController.this.setSeek(pendingSeek);
                  browser.savedProgress = 0;
               }
            }
         }
      }
   }
}
