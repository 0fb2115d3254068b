package com.beldalor.tubio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;

import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Controlling playback on a UPnP renderer from the screen, the notification, the media session and media keys. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class PlaybackControlJobTest {
    @Rule
    public final OriginAndRenderer local = new OriginAndRenderer("/", ex -> {
        byte[] body = new byte[200000];
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }, 500);

    /** Presses notification button INDEX as the system does: its intent reaches RemoteCommandService. */
    private static void press(Notification notification, int index) {
        Intent intent = shadowOf(notification.actions[index].actionIntent).getSavedIntent();
        Robolectric.buildService(RemoteCommandService.class, intent).create().get().onHandleIntent(intent);
    }

    private static void mediaKey(int code) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        new RemoteControlBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    @Test
    public void pauseSeekVolumeAndStopFromEveryControlReachTheDevice() throws Exception {
        BrowserActivity activity = Host.launch(null).get();
        Application app = RuntimeEnvironment.getApplication();
        // the system starts the notification service the activity asks for
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !PlayNotificationService.class.getName().equals(started.getComponent().getClassName())) {
        }
        assertNotNull(started);
        PlayNotificationService service = Robolectric.buildService(PlayNotificationService.class, started).create().get();
        local.pick(activity);
        // A demuxed manifest cannot play on the renderer, and before any fallback is stored the error says so.
        activity.adaptiveStream = true;
        ReflectionHelpers.setField(activity, "currentTitle", "https://rr1.googlevideo.com/api/manifest/hls_variant/demuxed/1/x");
        activity.resumePlayback(true, false);
        assertEquals(activity.getString(R.string.error_decoder, -1463),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        local.playClip(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seek_ui).getVisibility());
        MenuItem pause = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(2131361868);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertNotNull(shown);
        assertEquals(ReflectionHelpers.getField(activity, "title"), shown.extras.getString(Notification.EXTRA_TEXT));

        // the screen's pause
        activity.onOptionsItemSelected(pause);
        local.await("paused from the screen", () -> local.tv.transportState().equals("PAUSED_PLAYBACK"));
        assertEquals(2131231407, shadowOf(pause.getIcon()).getCreatedFromResId());
        activity.onOptionsItemSelected(pause);
        local.await("resumed from the screen", () -> local.tv.transportState().equals("PLAYING"));
        // the notification's pause button
        press(shadowOf(service).getLastForegroundNotification(), 1);
        local.await("paused from the notification", () -> local.tv.transportState().equals("PAUSED_PLAYBACK"));
        assertEquals(2131231407, shadowOf(pause.getIcon()).getCreatedFromResId());
        press(shadowOf(service).getLastForegroundNotification(), 1);
        local.await("resumed from the notification", () -> local.tv.transportState().equals("PLAYING"));
        // the media session, as the system hands it a pause
        Object system = ReflectionHelpers.getField(activity.mediaNotification.mediaSession.getMediaSession(), "mCbStub");
        ReflectionHelpers.callInstanceMethod(system, "onPause", ClassParameter.from(String.class, "com.android.systemui"),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 1000));
        local.await("paused from the session", () -> local.tv.transportState().equals("PAUSED_PLAYBACK"));
        activity.onOptionsItemSelected(pause);
        local.await("resumed", () -> local.tv.transportState().equals("PLAYING"));
        // a headset's pause key
        mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        local.await("paused by the media key", () -> local.tv.transportState().equals("PAUSED_PLAYBACK"));
        assertEquals(2131231407, shadowOf(pause.getIcon()).getCreatedFromResId());
        // the play key resumes, the play/pause key pauses
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        local.await("resumed by the media key", () -> local.tv.transportState().equals("PLAYING"));
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        local.await("paused by the play/pause key", () -> local.tv.transportState().equals("PAUSED_PLAYBACK"));
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        local.await("resumed", () -> local.tv.transportState().equals("PLAYING"));

        SeekBar bar = activity.findViewById(R.id.seek_bar);
        bar.setProgress(120);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        local.await("seeked", () -> local.tv.positionMs() >= 120000);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        local.await("louder", () -> local.tv.volume() == 52);

        // the notification's stop button
        press(shadowOf(service).getLastForegroundNotification(), 2);
        local.await("stopped", () -> local.tv.transportState().equals("STOPPED"));
        assertEquals(View.GONE, activity.findViewById(R.id.seek_ui).getVisibility());
        assertNull(activity.mediaNotification);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
