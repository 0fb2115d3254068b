// Stand-in for the Fire TV Fling SDK's RemoteMediaPlayer (the SDK is a device SDK served by no
// registry). It plays nothing and contacts no device: it keeps what the calls give it (media source,
// play, pause, seek, stop, volume) and reports its state and position to its status listeners on
// the main thread, after each change and every position update interval while playing. The
// position runs on with the clock while playing; the duration is unknown (-1). What the device holds (source,
// metadata, state, position) can be read, as one watching its screen would.
package com.amazon.whisperplay.fling.media.controller;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaCondition;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class RemoteMediaPlayer {

    public interface FutureListener<T> {
        void futureIsNow(Future<T> future);
    }

    /** A future whose value is already known. */
    public static class AsyncFuture<T> implements Future<T> {
        private final T value;

        AsyncFuture(T value) {
            this.value = value;
        }

        public void getAsync(FutureListener<T> listener) {
            listener.futureIsNow(this);
        }

        public T get() {
            return value;
        }

        public T get(long timeout, TimeUnit unit) {
            return value;
        }

        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean isDone() {
            return true;
        }
    }

    private final String uniqueIdentifier;
    private final String name;
    private final CopyOnWriteArrayList<CustomMediaPlayer.StatusListener> statusListeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdate = new Runnable() {
        public void run() {
            reportStatus();
        }
    };

    private String mediaSource;
    private String metadata;
    private MediaState state = MediaState.NoSource;
    private double volume = 1.0;
    private long updateInterval;
    /** Position in ms at the time playedSince, or the position while not playing. */
    private long position;
    private long playedSince;

    public RemoteMediaPlayer(String uniqueIdentifier, String name) {
        this.uniqueIdentifier = uniqueIdentifier;
        this.name = name;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public String getName() {
        return name;
    }

    public synchronized String getMediaSource() {
        return mediaSource;
    }

    public synchronized String getMetadata() {
        return metadata;
    }

    public synchronized MediaState getState() {
        return state;
    }

    /** The position in milliseconds. */
    public long getPosition() {
        return currentPosition();
    }

    public synchronized AsyncFuture<Double> getVolume() {
        return new AsyncFuture<>(volume);
    }

    public synchronized void setVolume(double volume) {
        this.volume = Math.max(0, Math.min(1, volume));
    }

    public AsyncFuture<Long> getDuration() {
        return new AsyncFuture<>(-1L);
    }

    public void addStatusListener(CustomMediaPlayer.StatusListener listener) {
        statusListeners.addIfAbsent(listener);
    }

    public synchronized void setPositionUpdateInterval(long intervalMs) {
        updateInterval = intervalMs;
    }

    public void setMediaSource(String source, String metadataJson, boolean autoPlay, boolean playInBackground) {
        synchronized (this) {
            mediaSource = source;
            metadata = metadataJson;
            position = 0;
            playedSince = SystemClock.uptimeMillis();
        }
        changeState(autoPlay ? MediaState.Playing : MediaState.Paused);
    }

    public void play() {
        if (mediaSource != null)
            changeState(MediaState.Playing);
    }

    public void pause() {
        if (mediaSource != null)
            changeState(MediaState.Paused);
    }

    public void stop() {
        synchronized (this) {
            mediaSource = null;
            position = 0;
            playedSince = SystemClock.uptimeMillis();
        }
        changeState(MediaState.NoSource);
    }

    public void seek(CustomMediaPlayer.PlayerSeekMode mode, long positionMs) {
        synchronized (this) {
            if (mediaSource == null)
                return;
            position = Math.max(0, positionMs);
            playedSince = SystemClock.uptimeMillis();
        }
        changeState(state);
    }

    private void changeState(MediaState newState) {
        synchronized (this) {
            position = currentPosition();
            playedSince = SystemClock.uptimeMillis();
            state = newState;
        }
        handler.removeCallbacks(positionUpdate);
        handler.post(positionUpdate);
    }

    private synchronized long currentPosition() {
        return state == MediaState.Playing ? position + SystemClock.uptimeMillis() - playedSince : position;
    }

    private void reportStatus() {
        MediaPlayerStatus status;
        long now;
        synchronized (this) {
            status = new MediaPlayerStatus(state, MediaCondition.Good);
            now = currentPosition();
            if (state == MediaState.Playing && updateInterval > 0)
                handler.postDelayed(positionUpdate, updateInterval);
        }
        for (CustomMediaPlayer.StatusListener listener : statusListeners)
            listener.onStatusChange(status, now);
    }
}
