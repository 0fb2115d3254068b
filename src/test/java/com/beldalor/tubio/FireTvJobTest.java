package com.beldalor.tubio;

import static com.beldalor.tubio.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.HashMap;

import json.JsonArray;
import json.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Playing on a Fire TV: the Fling stand-in reports a player, the user picks it on the devices page, a video the
 * page plays is detected and handed to the player, and the player's controls and reports go both ways.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowServiceWorkerController.class)
public class FireTvJobTest {

    private HttpServer server;

    @After
    public void tearDown() {
        System.clearProperty("fling.players");
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void aDetectedVideoPlaysOnThePickedFireTvAndAnswersItsControls() throws Exception {
        server = Host.clipServer();
        String video = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
        System.setProperty("fling.players", "ftv-1=Den");

        BrowserActivity browser = Host.launch(null).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        RemoteDevice2 tv = (RemoteDevice2) browser.getAdapter().getItem(0);
        assertEquals(4, tv.getType());
        assertEquals("Den", tv.getDisplayName());

        Host.pickFirstDevice();
        assertEquals(tv, browser.getCastSession());

        // The web view reports the video the page requests (the engine's part); the user opens the page's videos.
        browser.onMediaDetected(video, new HashMap<>(), null, "video/mp4", 120000, true);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup main = browser.findViewById(R.id.main);
        assertEquals(View.VISIBLE, main.getChildAt(main.getChildCount() - 1).getVisibility());
        Host.openFirstVideo(browser);
        RemoteMediaPlayer player = tv.getPlayer();
        await(() -> player.getState() == MediaState.Playing);
        assertEquals(video, player.getMediaSource());
        JsonObject metadata = new JsonObject(player.getMetadata());
        assertEquals("Tubio playback", metadata.getString("title"));
        assertEquals("video/mp4", metadata.getString("type"));

        // The user drags the seek bar; then the TV's own remote skips on and the bar follows its report.
        SeekBar seekBar = browser.findViewById(R.id.seek_bar);
        assertEquals(120, seekBar.getMax());
        seekBar.setProgress(40);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertTrue(player.getPosition() >= 40000);
        player.seek(CustomMediaPlayer.PlayerSeekMode.Absolute, 100000);
        await(() -> seekBar.getProgress() >= 100);

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_pause));
        await(() -> player.getState() == MediaState.Paused);
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_pause));
        await(() -> player.getState() == MediaState.Playing);

        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0.8, player.getVolume().get(), 1e-9);

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_stop));
        await(() -> player.getState() == MediaState.NoSource);
        assertFalse(browser.isPlayingNow());
    }

    @Test
    public void theRequestCarriesTheSubtitleTrackOnlyWhileOneIsSet() throws Exception {
        CastMediaRequestBuilder fling = new CastMediaRequestBuilder(Robolectric.buildActivity(BrowserActivity.class).get());
        RemoteMediaPlayer player = new RemoteMediaPlayer("ftv-2", "Attic");
        RemoteDevice2 tv = new RemoteDevice2(player);

        fling.setSubtitleTrack("http://127.0.0.1/clip.vtt", "de", "Deutsch");
        fling.play("http://127.0.0.1/clip.m3u8", "Clip", null, null, null, 0, null, tv);
        JsonObject metadata = new JsonObject(player.getMetadata());
        assertEquals("Clip", metadata.getString("title"));
        assertEquals("application/vnd.apple.mpegurl", metadata.getString("type"));
        JsonArray tracks = metadata.optArray("tracks");
        assertEquals(1, tracks.length());
        JsonObject track = tracks.getObject(0);
        assertEquals("subtitles", track.getString("kind"));
        assertEquals("http://127.0.0.1/clip.vtt", track.getString("src"));
        assertEquals("Deutsch", track.getString("label"));
        assertEquals("de", track.getString("srclang"));

        fling.setSubtitleTrack(null, null, null);
        fling.play("http://127.0.0.1/clip.mp4", "Clip", null, null, "video/mp4", 0, null, tv);
        assertEquals("http://127.0.0.1/clip.mp4", player.getMediaSource());
        assertFalse(new JsonObject(player.getMetadata()).has("tracks"));
    }
}
