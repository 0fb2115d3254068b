package com.beldalor.tubio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaNotificationControllerTest {
    private final List<String> calls = new ArrayList<>();
    private final PlaybackControls controls = new PlaybackControls() {
        public void play() { calls.add("play"); }
        public void pause() { calls.add("pause"); }
        public void stop() { calls.add("stop"); }
        public void next() { calls.add("next"); }
        public void previous() { calls.add("previous"); }
    };

    @Test
    public void postsTheNotificationWithItsActionsAndForwardsSessionCommands() {
        ShadowService service = shadowOf(Robolectric.setupService(PlayNotificationService.class));
        Context context = RuntimeEnvironment.getApplication();
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("com.beldalor.tubio", "Tubio", NotificationManager.IMPORTANCE_LOW));

        MediaNotificationController controller = new MediaNotificationController(controls, context, null, 90000L,
                "Now playing", "Clip", true, "com.beldalor.tubio.replay", "com.beldalor.tubio.pause",
                "com.beldalor.tubio.stop", "Roku");

        Notification notification = service.getLastForegroundNotification();
        assertEquals(8713, service.getLastForegroundNotificationId());
        assertEquals("com.beldalor.tubio", notification.getChannelId());
        assertEquals("Now playing (Roku)", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, notification.actions.length);
        String[] commands = {"com.beldalor.tubio.replay", "com.beldalor.tubio.pause", "com.beldalor.tubio.stop"};
        for (int i = 0; i < 3; i++) {
            Intent intent = shadowOf(notification.actions[i].actionIntent).getSavedIntent();
            assertEquals(RemoteCommandService.class.getName(), intent.getComponent().getClassName());
            assertEquals(commands[i], intent.getStringExtra("TUBIO_APP"));
        }

        MediaControllerCompat session = controller.mediaSession.getController();
        assertEquals(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP,
                session.getPlaybackState().getActions());
        // the commands as the system hands them to the session
        Object system = ReflectionHelpers.getField(controller.mediaSession.getMediaSession(), "mCbStub");
        for (String command : new String[] {"onPause", "onPlay", "onNext", "onPrevious", "onStop"}) {
            ReflectionHelpers.callInstanceMethod(system, command, ClassParameter.from(String.class, "com.android.systemui"),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 1000));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("pause", "play", "next", "previous", "stop"), calls);

        controller.setPaused(true);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getPlaybackState().getState());

        controller.dismissNotification();
        assertNull(controller.mediaSession);
        assertTrue(service.isForegroundStopped());
    }
}
