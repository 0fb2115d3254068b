package com.beldalor.tubio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ListView;

import androidx.car.app.connection.CarConnection;
import androidx.startup.InitializationProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playing a detected video in Android Auto: the car connects, the user picks it and controls playback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class AndroidAutoJobTest {

    private static final String VIDEO = "http://127.0.0.1:8080/clip.mp4";

    private final List<String> states = new ArrayList<>();
    private final List<DataSource> played = new ArrayList<>();
    private AndroidAutoService service;

    @After
    public void carLeaves() {
        CarConnection.setConnectionType(CarConnection.CONNECTION_TYPE_NOT_CONNECTED);
    }

    /** The car head unit connects before the app starts; the test reaches the app's service as the app binds it. */
    private BrowserActivity startWithCar() throws Exception {
        CarConnection.setConnectionType(CarConnection.CONNECTION_TYPE_PROJECTION);
        // Android creates the manifest's providers at process start: androidx.startup sets up ProcessLifecycleOwner.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.beldalor.tubio.androidx-startup");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 10);
        });
        ActivityController<BrowserActivity> browser = Host.launch(null);
        Context app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, AndroidAutoService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((AndroidAutoService.AndroidAutoBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle(100);
        // A page's video resolution loads the quality setting that the menu refresh reads; these tests play no page.
        browser.get().loadQualityPreference(app.getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE));
        service.addListener(new PlaybackListener() {
            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onStateChanged(String state) {
                states.add(state);
            }

            @Override
            public void onConnected() {
            }
        });
        return browser.get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int indexOfCar(BrowserActivity browser) {
        for (int i = 0; i < browser.getAdapter().getCount(); i++) {
            if (((RemoteDevice2) browser.getAdapter().getItem(i)).getType() == 5) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void playsTheDetectedVideoInTheCar() throws Exception {
        BrowserActivity browser = startWithCar();
        int car = indexOfCar(browser);
        assertTrue("Android Auto is offered", car >= 0);
        assertEquals("Android Auto", browser.getAdapter().getItem(car).toString());

        // No device yet: playing the detected video opens the devices page; the user picks the car and accepts.
        browser.playUrl(VIDEO);
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class, chooser).setup().get();
        ListView list = devices.findViewById(R.id.listView);
        list.performItemClick(null, car, car);
        assertEquals(5, browser.getCastSession().getType());
        devices.findViewById(R.id.devicesButton).performClick();
        idle(100);

        assertEquals(DataSource.toDataSource(VIDEO), played.get(0));
        MediaControllerCompat carView = new MediaControllerCompat(browser, service.getSessionToken());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, carView.getPlaybackState().getState());
        MediaPlayerController player = browser.getActivePlayer();
        assertTrue(player.isPlaying());

        // The app's controls pause, the car's resume (the app shows it), the app's seek to 0:30 and stop.
        player.pause();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, carView.getPlaybackState().getState());
        service.resume(); // the car's play button, as the session's callback hands it on
        assertFalse(player.isPaused());
        player.setSeek(30);
        idle(10);
        assertEquals(30000, carView.getPlaybackState().getPosition(), 100);
        browser.stop();
        assertFalse(player.isPlaying());
        assertEquals(Arrays.asList("BUFFERING", "PLAYING", "PAUSED", "PLAYING", "PLAYING", "STOPPED"), states);
    }

    @Test
    public void theCarGoingAwayEndsItsPlaybackAndOffer() throws Exception {
        BrowserActivity browser = startWithCar();
        browser.switchDevice((RemoteDevice2) browser.getAdapter().getItem(indexOfCar(browser)));
        browser.playUrl(VIDEO);
        idle(100);
        assertTrue(browser.getActivePlayer().isPlaying());

        CarConnection.setConnectionType(CarConnection.CONNECTION_TYPE_NOT_CONNECTED);
        idle(10);
        assertEquals(-1, indexOfCar(browser));
        assertNull(browser.getCastSession());
        assertEquals("STOPPED", states.get(states.size() - 1));
    }
}
