package com.beldalor.tubio;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import androidx.media3.common.MediaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The media service AndroidAutoPlayer binds. It plays the media itself with a MediaPlayer, so the
 * sound goes where the phone's media audio goes (the car while Android Auto is connected). The car
 * sees the playback through the service's media session (title, state, and its play, pause, seek
 * and stop buttons), and the listeners hear when the car connects, each state and any message.
 */
public class AndroidAutoService extends MediaBrowserServiceCompat {

    public class AndroidAutoBinder extends Binder {
        AndroidAutoService getService() {
            return AndroidAutoService.this;
        }
    }

    private final IBinder binder = new AndroidAutoBinder();
    private final List<PlaybackListener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer player;
    private MediaSessionCompat session;
    private boolean prepared;
    // Where playback starts once the media is prepared, in ms.
    private long startPosition;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (startPosition > 0) {
                    mp.seekTo((int) startPosition);
                }
                mp.start();
                setState(PlaybackStateCompat.STATE_PLAYING);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                prepared = false;
                setState(PlaybackStateCompat.STATE_STOPPED);
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                setState(mp.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                return true;
            }
        });
        session = new MediaSessionCompat(this, "AndroidAutoService");
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                resume();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onSeekTo(long pos) {
                seek(pos);
            }

            @Override
            public void onStop() {
                stop();
            }
        });
        setSessionToken(session.getSessionToken());
    }

    /** The car binds as a media browser; the app's AndroidAutoPlayer gets the local binder. */
    @Override
    public IBinder onBind(Intent intent) {
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    /** The car's media browser connects: the listeners hear it. */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        for (PlaybackListener listener : listeners) {
            listener.onConnected();
        }
        return new BrowserRoot("root", null);
    }

    /** Nothing to browse: the car shows what plays through the session. */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        session.release();
        prepared = false;
        super.onDestroy();
    }

    void addListener(PlaybackListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void removeListener(PlaybackListener listener) {
        listeners.remove(listener);
    }

    boolean isReady() {
        return player != null;
    }

    /**
     * Plays url with the page's request headers from positionMs. The car shows the title; the type
     * and subtitles are not used by this player.
     */
    @SuppressWarnings("unchecked")
    void startPlayback(String url, String title, String contentType, Map headers,
                       MediaItem.SubtitleConfiguration subtitles, long positionMs) {
        if (player == null) {
            return;
        }
        player.reset();
        prepared = false;
        startPosition = positionMs;
        session.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title).build());
        try {
            player.setDataSource(this, Uri.parse(url), (Map<String, String>) headers);
            player.prepareAsync();
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (Exception e) {
            e.printStackTrace();
            fail();
        }
    }

    void pause() {
        if (prepared && player.isPlaying()) {
            player.pause();
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    void seek(long positionMs) {
        if (prepared) {
            player.seekTo((int) positionMs);
        } else {
            startPosition = positionMs;
        }
    }

    void stop() {
        if (player != null) {
            player.reset();
        }
        prepared = false;
        setState(PlaybackStateCompat.STATE_STOPPED);
    }

    /** The media could not be played: the listeners get a message and playback stops. */
    private void fail() {
        player.reset();
        prepared = false;
        for (PlaybackListener listener : listeners) {
            listener.onMessage(getString(R.string.auto_play_failed));
        }
        setState(PlaybackStateCompat.STATE_STOPPED);
    }

    /**
     * Shows the state to the car and reports it to the listeners as PLAYING, PAUSED, BUFFERING or
     * STOPPED.
     */
    private void setState(int state) {
        long position = prepared ? player.getCurrentPosition() : startPosition;
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO
                        | PlaybackStateCompat.ACTION_STOP)
                .setState(state, position, 1f).build());
        session.setActive(state != PlaybackStateCompat.STATE_STOPPED);
        String name = state == PlaybackStateCompat.STATE_PLAYING ? "PLAYING"
                : state == PlaybackStateCompat.STATE_PAUSED ? "PAUSED"
                : state == PlaybackStateCompat.STATE_BUFFERING ? "BUFFERING" : "STOPPED";
        for (PlaybackListener listener : listeners) {
            listener.onStateChanged(name);
        }
    }
}
