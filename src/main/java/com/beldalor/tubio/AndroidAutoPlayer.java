/*
 * Plays media on a car head unit by driving a bound AndroidAutoService. The constructor starts and
 * binds the service, and the connection callback stores it and attaches the playback listener.
 * connect() watches the car connection type and keeps carConnected current. play, pause, setSeek
 * and stop update local flags, and they reach the service only while it is bound. disconnect()
 * reverses connect() and the binding, so call it when the player is discarded. Positions are held
 * in milliseconds.
 */
package com.beldalor.tubio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import java.util.Map;

public class AndroidAutoPlayer implements MediaPlayerController {

    private final Context context;
    private final PlaybackListener listener;
    private boolean serviceBound;
    private boolean carConnected;
    private boolean paused;
    private boolean playing;
    private RemoteDevice2 device;
    private AndroidAutoService service;
    private androidx.car.app.connection.CarConnection carConnectionMonitor;
    private androidx.lifecycle.Observer carConnectionObserver;

    private long position;
    protected androidx.media3.common.MediaItem.SubtitleConfiguration subtitles;

    /**
     * The binder is cast to AndroidAutoBinder, so this connection must only be used to bind
     * AndroidAutoService. The playback listener is added only once the service is connected, so
     * service callbacks cannot arrive before binding.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder vbinder) {

            AndroidAutoService.AndroidAutoBinder binder = (AndroidAutoService.AndroidAutoBinder) vbinder;
            service = binder.getService();
            serviceBound = true;
            service.addListener(listener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
            service = null;
        }
    };

    public AndroidAutoPlayer(Context context, PlaybackListener listener) {

        // The application context is used so the binding is not tied to whichever activity created
        // the player.
        this.context = context.getApplicationContext();
        this.listener = listener;
        Intent intent = new Intent(this.context, AndroidAutoService.class);
        // Starting the service as well as binding it keeps it running on its own after unbinding.
        // BIND_AUTO_CREATE creates it if it is not yet running.
        this.context.startService(intent);
        this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public static void onCarConnectionChanged(AndroidAutoPlayer player, Integer state) {

        // Only projection counts as connected, so not-connected and native types both set
        // carConnected to false.
        player.carConnected = state.intValue() == androidx.car.app.connection.CarConnection.CONNECTION_TYPE_PROJECTION;
        if (player.carConnected) {
            player.listener.onMessage("CarConnectionState");
        } else {
            player.listener.onStateChanged("CarConnectionState");
        }
    }

    public boolean isCarConnected() {

        return carConnected;
    }

    public boolean isServiceReady() {

        // Readiness needs both a connected service and the service's own isReady; before binding
        // completes this is false.
        if(service != null && service.isReady()) {
            return true;
        }
        return false;
    }

    public void disconnect() {

        unregisterCarObserver();
        if(serviceBound && service != null) {
            service.removeListener(listener);
        }
        // Exceptions from unbinding are ignored, and the bound state is cleared either way so a
        // second disconnect does nothing.
        if(serviceBound) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception ignored) {}
            serviceBound = false;
            service = null;
        }
    }

    public void setSubtitleTrack(final String surl, final String lang, final String lab) {

        // A null URL clears any earlier track. Otherwise a WebVTT subtitle is built and kept until
        // the next play() passes it to the service.
        subtitles = null;

        if(surl != null)
            subtitles = new androidx.media3.common.MediaItem.SubtitleConfiguration.Builder(Uri.parse(surl))
                    .setMimeType("text/vtt")
                    .setLabel(lab)
                    .setLanguage(lang)
                    .build();
    }

    @Override
    public boolean adjustVolume(long direction) {
        return false;
    }

    @Override
    public void getPosition() {
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isPlaying() { return playing; }

    public void connect() {
        // Repeated calls are ignored while a monitor exists, so only one observer is ever
        // registered.
        if (carConnectionMonitor != null) return;
        carConnectionMonitor = new androidx.car.app.connection.CarConnection(context);
        carConnectionObserver = new CarConnectionObserver(this);
        // The observer is tied to the process lifecycle rather than an activity, so connection
        // changes are delivered for the whole app.
        carConnectionMonitor.getType().observe(
                androidx.lifecycle.ProcessLifecycleOwner.get(),
                carConnectionObserver
        );
    }

    public void unregisterCarObserver() {
        if (carConnectionMonitor != null && carConnectionObserver != null) {
            carConnectionMonitor.getType().removeObserver(carConnectionObserver);
            carConnectionObserver = null;
        }
        // The monitor is cleared even when no observer was set, so a later connect() can register
        // again.
        carConnectionMonitor = null;
    }

    @Override
    public void pause() {
        // Toggling is ignored when nothing is playing. The paused flag flips even if the service
        // is unbound, so local state and the service can differ.
        if(!playing) return;
        paused = !paused;
        if(serviceBound && service != null) {
            if (paused) {
                service.pause();
            } else {
                service.resume();
            }
        }
    }

    @Override
    public void play(String url, String title, String description, String poster, String contentType, long position, Map headers, final RemoteDevice2 player) {

        // With no ready service nothing is played; the listener's onConnected is called instead.
        if(!isServiceReady()) {
            listener.onConnected();
            return;
        }
        this.device = player;
        BrowserActivity browser = BrowserActivity.instance();
        // The start position comes from the browser's saved progress in seconds, for example 42
        // becomes 42000 ms. It is reset to 0 so it is used only once.
        this.position = browser.savedProgress * 1000;
        browser.savedProgress = 0;
        playing = true;
        paused = false;
        if(serviceBound && service != null) {
            service.startPlayback(url, title, contentType, headers, subtitles, this.position);
        }
    }

    @Override
    public void setPaused(boolean state) {
        // Only the flag is set; the service is not told, unlike pause().
        paused = state;
    }

    @Override
    public void setSeek(int seconds) {
        // Seconds become milliseconds, for example 75 becomes 75000, and the value is kept even if
        // no service is bound.
        this.position = 1000L * seconds;
        if(serviceBound && service != null) {
            service.seek(this.position);
        }
    }

    @Override
    public void stop() {
        // Flags and position reset even when unbound, so isPlaying() is false after stop() in
        // every case.
        playing = false;
        paused = false;
        position = 0;
        if(serviceBound && service != null) {
            service.stop();
        }
    }
}
