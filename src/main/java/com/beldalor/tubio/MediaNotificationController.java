/*
 * Drives a media session and an ongoing media notification for one playback. The constructor first
 * creates the MediaSessionCompat, then builds the notification, and that order matters:
 * setMediaStyle attaches the session token only when mediaSession is already set. Session
 * callbacks forward media-button and transport commands to PlaybackControls. The three
 * notification buttons send PendingIntents to RemoteCommandService, each carrying its action
 * string under "TUBIO_APP". setPaused changes only the session's playback state.
 * dismissNotification releases the session and asks the foreground service to drop the
 * notification.
 */
package com.beldalor.tubio;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MediaNotificationController implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Keys are the action strings passed as action1 to action3. showNotification looks up each
     * button's icon here by that string.
     */
    private static final Map<String, Integer> resourceIconsByAction = new HashMap<String, Integer>() {
    {
        put("com.beldalor.tubio.play", R.drawable.ic_play_icon);
        put("com.beldalor.tubio.replay", R.drawable.ic_repeat_video);
        put("com.beldalor.tubio.pause", R.drawable.ic_pause_icon);
        put("com.beldalor.tubio.stop", R.drawable.ic_stop_icon);
        put("com.beldalor.tubio.next", R.drawable.ic_next);
        put("com.beldalor.tubio.previous", R.drawable.ic_previous);
    }};
    private MediaNotificationBuilder notificationBuilder;
    private Context context;
    private PlaybackControls playbackControls;
    /**
     * Decides whether updatePlaybackState advertises next and previous in addition to play/pause
     * and stop.
     */
    private boolean hasSkipControls;

    /**
     * A random UUID string assigned once per controller instance.
     */
    public String sessionId;
    /**
     * Null when the session constructor threw, or after releaseMediaSession. updatePlaybackState
     * and setMediaStyle both check it before use.
     */
    MediaSessionCompat mediaSession;

    public MediaNotificationController(
        PlaybackControls playbackControls,
        Context context,
        Bitmap artwork,
        long durationInMilliSec,
        String title,
        String info,
        boolean hasSkipControls,
        String action1,
        String action2,
        String action3,
        String source
    ) {
        // Default UI/controller dependencies and state
        this.playbackControls = playbackControls;
        this.context = context;
        this.hasSkipControls = hasSkipControls;

        sessionId = UUID.randomUUID().toString();

        // The constructor's info argument becomes the session TITLE and source becomes the ARTIST.
        // The session must exist before showNotification runs so the notification can carry its
        // token.
        setupMediaSession(context, durationInMilliSec, info, artwork, source);
        showNotification(artwork, title, info, action1, action2, action3, source);
    }

    private void setupMediaSession(Context context, long durationInMilliSec, String title, Bitmap artwork, String artist) {
        MediaSessionCompat session;
        try {
            // If construction throws, setup stops here with mediaSession null. The notification is
            // then built without MediaStyle, and playback-state updates become no-ops.
            session = mediaSession = new MediaSessionCompat(context, "com.beldalor.tubio", null, null);
        } catch (Exception e) {
            return;
        }
        // Forward media button / session commands to the playback controls
        session.setCallback(new MediaSessionCompat.Callback() {
            // Each override calls super and then the matching PlaybackControls method, so a
            // headset or lock-screen command reaches the player.
            @Override
            public void onPause() {
                super.onPause();
                playbackControls.pause();
            }

            @Override
            public void onPlay() {
                super.onPlay();
                playbackControls.play();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                playbackControls.next();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                playbackControls.previous();
            }

            @Override
            public void onStop() {
                super.onStop();
                playbackControls.stop();
            }
        });
        // Without these flags the session would not receive media-button and transport-control
        // commands.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
        // Album art is stored as given, including null when no artwork was supplied.
        metadata.putLong("android.media.metadata.DURATION", durationInMilliSec)
                .putString("android.media.metadata.TITLE", title)
                .putBitmap("android.media.metadata.ALBUM_ART", artwork);
        // An empty source leaves ARTIST unset; for example, "" adds nothing, while "Radio" sets
        // ARTIST to "Radio".
        if (artist.length() > 0) {
            metadata.putString("android.media.metadata.ARTIST", artist);
        }
        mediaSession.setMetadata(metadata.build());
        // The session reports PLAYING before it becomes active, so controllers see a valid state
        // as soon as it appears.
        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
        mediaSession.setActive(true);
    }

    /**
     * Nulls the field after release, so a second call does nothing and later state updates are
     * skipped.
     */
    private void releaseMediaSession() {
        MediaSessionCompat session = this.mediaSession;
        if (session != null) {
            session.release();
            this.mediaSession = null;
        }
    }

    /**
     * Rebuilds the whole playback state on each call. For example, with hasSkipControls false,
     * only PLAY_PAUSE and STOP are advertised, and skip commands are not offered to controllers.
     */
    private void updatePlaybackState(int state) {
        if (mediaSession == null) {
            return;
        }
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        // Action flags: with skip controls, next/previous are included
        if (hasSkipControls) {
            stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP);
        } else {
            stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP);
        }
        // Position is always reported as 0 at normal speed 1.0, because no real playback position
        // is tracked here.
        stateBuilder.setState(state, 0L, 1.0F);
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Returns a new inner builder on each call; it is an inner class so setMediaStyle can read
     * this controller's mediaSession.
     */
    public MediaNotificationBuilder createNotificationBuilder() {
        return new MediaNotificationBuilderImpl(context);
    }

    /**
     * The session is released before the foreground notification is stopped. If the service
     * instance is absent, only the session is released. Exceptions are printed, not rethrown.
     */
    public void dismissNotification() {
        try {
            releaseMediaSession();
            PlayNotificationService service = PlayNotificationService.getInstance();
            if (service != null) {
                service.stopForegroundNotification();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the session state; the notification's buttons and icons are not rebuilt.
     */
    public void setPaused(boolean paused) {
        updatePlaybackState(paused ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * Request codes 0, 1 and 2 keep the three PendingIntents distinct. Intents that differ only in
     * extras would otherwise match one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite its
     * extra, leaving all buttons sending the same action.
     */
    public void showNotification(Bitmap artwork, String title, String info, String action1, String action2, String action3,
            String source) {
        Intent intent = new Intent(context, RemoteCommandService.class);
        intent.putExtra("TUBIO_APP", action1);
        PendingIntent pendingIntent1 = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent intent2 = new Intent(context, RemoteCommandService.class);
        intent2.putExtra("TUBIO_APP", action2);
        PendingIntent pendingIntent2 = PendingIntent.getService(context, 1, intent2,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent intent3 = new Intent(context, RemoteCommandService.class);
        intent3.putExtra("TUBIO_APP", action3);
        PendingIntent pendingIntent3 = PendingIntent.getService(context, 2, intent3,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The small icon is chosen by whether artwork is null.
        MediaNotificationBuilder base = createNotificationBuilder().setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(artwork == null ? 2131231244 : 2131231351);
        // setMediaStyle(0, 1, 2) shows all three buttons, in the order added, in the compact view.
        // A non-empty source is appended to the title, so "Song" with source "Radio" becomes "Song
        // (Radio)".
        MediaNotificationBuilder builder = notificationBuilder = base
                .addAction(resourceIconsByAction.get(action1), "", pendingIntent1)
                .addAction(resourceIconsByAction.get(action2), "", pendingIntent2)
                .addAction(resourceIconsByAction.get(action3), "", pendingIntent3)
                .setMediaStyle(0, 1, 2)
                .setLargeIcon(artwork)
                .setTitle(title + (source.length() > 0 ? " (" + source + ")" : ""))
                .setText(info)
                .setOngoing(Boolean.TRUE);
        try {
            // The notification is posted only if the foreground service instance exists; otherwise
            // it is built and dropped. An OutOfMemoryError while building is swallowed silently.
            Notification notification = builder.build();
            if (notification != null) {
                PlayNotificationService service = PlayNotificationService.getInstance();
                if (service != null) {
                    service.startForegroundNotification(notification);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {}
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Audio focus changes are ignored
    }

    // Fluent wrapper around Notification.Builder.
    public interface MediaNotificationBuilder {
        MediaNotificationBuilder setText(String text);
        MediaNotificationBuilder setSmallIcon(int icon);
        Notification build();
        MediaNotificationBuilder addAction(int icon, CharSequence title, PendingIntent intent);
        MediaNotificationBuilder setOngoing(Boolean b);
        MediaNotificationBuilder setLargeIcon(Bitmap bitmap);
        MediaNotificationBuilder setTitle(String s);
        MediaNotificationBuilder setVisibility(int visibility);
        /**
         * Slots are indices of actions in the order they were added through addAction.
         */
        MediaNotificationBuilder setMediaStyle(int... compactSlots);
    }

    // Concrete Notification.Builder wrapper; uses a notification channel on API 26+.
    public class MediaNotificationBuilderImpl implements MediaNotificationBuilder {
        private Notification.Builder builder;

        public MediaNotificationBuilderImpl(Context context) {
            // From API 26 the builder is bound to the "com.beldalor.tubio" channel.
            if (Build.VERSION.SDK_INT >= 26) {
                builder = NotificationBuilderFactory.createChannelBuilder(context, "com.beldalor.tubio");
            } else {
                builder = new Notification.Builder(context);
            }
        }

        @Override
        public MediaNotificationBuilder setText(String text) {
            builder.setContentText(text);
            return this;
        }

        @Override
        public MediaNotificationBuilder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        @Override
        public Notification build() {
            return builder.build();
        }

        @Override
        public MediaNotificationBuilder addAction(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        @Override
        public MediaNotificationBuilder setOngoing(Boolean b) {
            builder.setOngoing(b);
            return this;
        }

        @Override
        public MediaNotificationBuilder setLargeIcon(Bitmap bitmap) {
            builder.setLargeIcon(bitmap);
            return this;
        }

        @Override
        public MediaNotificationBuilder setTitle(String s) {
            builder.setContentTitle(s);
            return this;
        }

        @Override
        public MediaNotificationBuilder setVisibility(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        @Override
        public MediaNotificationBuilder setMediaStyle(int... compactSlots) {

            // With no session, no style is set and the notification carries no session token, so
            // the compact view hints are lost too.
            if (MediaNotificationController.this.mediaSession != null) {
                // getMediaSession returns the underlying framework session object, whose token
                // Notification.MediaStyle requires.
                MediaSession session = (MediaSession) MediaNotificationController.this.mediaSession.getMediaSession();
                builder.setStyle(
                        new Notification.MediaStyle()
                                .setMediaSession(session.getSessionToken())
                                .setShowActionsInCompactView(compactSlots)
                );
            }
            return this;
        }

    }
}
