package com.beldalor.tubio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import androidx.media3.common.MediaItem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The media service AndroidAutoPlayer binds. It plays the media itself with a MediaPlayer, so the
 * sound goes where the phone's media audio goes (the car while Android Auto is connected).
 */
public class AndroidAutoService extends Service {

    public class AndroidAutoBinder extends Binder {
        AndroidAutoService getService() {
            return AndroidAutoService.this;
        }
    }

    private final IBinder binder = new AndroidAutoBinder();
    private final List<PlaybackListener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer player;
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
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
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
     * Plays url with the page's request headers from positionMs. The title, type and subtitles
     * are not shown by this player.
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
        try {
            player.setDataSource(this, Uri.parse(url), (Map<String, String>) headers);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            player.reset();
        }
    }

    void pause() {
        if (prepared && player.isPlaying()) {
            player.pause();
        }
    }

    void resume() {
        if (prepared) {
            player.start();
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
    }
}
