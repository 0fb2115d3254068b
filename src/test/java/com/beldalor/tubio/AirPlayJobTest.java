package com.beldalor.tubio;

import static com.beldalor.tubio.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;

import com.dd.plist.NSNumber;

import devices.AirPlayReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Playing on an AirPlay receiver: the stand-in Apple TV is found by mDNS, picked on the devices page, and gets the
 * detected video, its controls and a photo; one that demands pairing takes the PIN the user types.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowServiceWorkerController.class)
public class AirPlayJobTest {

    private AirPlayReceiver receiver;

    @After
    public void tearDown() {
        if (receiver != null) {
            receiver.stop();
        }
    }

    /** Launches the app with the receiver advertised and picks it on the devices page. */
    private BrowserActivity launchAndPick(String pin) throws Exception {
        receiver = new AirPlayReceiver(AirPlayReceiver.AIRPLAY, "Living Room", pin, 120);
        receiver.start("127.0.0.1");
        BrowserActivity browser = Host.launch(null).get();
        await(() -> browser.getAdapter().getCount() > 0);
        RemoteDevice2 tv = (RemoteDevice2) browser.getAdapter().getItem(0);
        assertEquals(1, tv.getType());
        Host.pickFirstDevice();
        assertEquals(tv, browser.getCastSession());
        return browser;
    }

    @Test
    public void aDetectedVideoPlaysOnThePickedAppleTvAndAnswersItsControls() throws Exception {
        BrowserActivity browser = launchAndPick(null);
        String video = "http://127.0.0.1:1/clip.mp4";
        browser.onMediaDetected(video, new HashMap<>(), null, "video/mp4", 120000, true);
        shadowOf(Looper.getMainLooper()).idle();
        Host.openFirstVideo(browser);
        await(() -> video.equals(receiver.url()));
        assertEquals(0.0, ((NSNumber) receiver.lastPlay().objectForKey("Start-Position")).doubleValue(), 0);

        SeekBar seekBar = browser.findViewById(R.id.seek_bar);
        await(() -> seekBar.getMax() == 120);
        seekBar.setProgress(40);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        await(() -> receiver.positionMs() >= 40000);
        await(() -> seekBar.getProgress() >= 40);

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_pause));
        await(() -> receiver.rate() == 0);
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_pause));
        await(() -> receiver.rate() == 1);

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_stop));
        await(() -> receiver.url() == null);
        assertFalse(browser.isPlayingNow());

        // The user picks a photo from the gallery; it is uploaded with /photo.
        File photo = File.createTempFile("photo", ".jpg");
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
                new FileOutputStream(photo));
        browser.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        await(() -> receiver.photo() != null);
        photo.delete();
    }

    /** Plays a detected two-minute video on the picked receiver; returns the seek bar once it spans the video. */
    private SeekBar playOnPicked(BrowserActivity browser) throws Exception {
        browser.onMediaDetected("http://127.0.0.1:1/clip.mp4", new HashMap<>(), null, "video/mp4", 120000, true);
        shadowOf(Looper.getMainLooper()).idle();
        Host.openFirstVideo(browser);
        await(() -> receiver.url() != null);
        SeekBar seekBar = browser.findViewById(R.id.seek_bar);
        await(() -> seekBar.getMax() == 120);
        return seekBar;
    }

    @Test
    public void onAPhoneWhoseLocaleWritesDecimalCommasPauseAndSeekStillReachTheAppleTv() throws Exception {
        BrowserActivity browser = launchAndPick(null);
        SeekBar seekBar = playOnPicked(browser);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_pause));
            await(() -> receiver.rate() == 0);
            seekBar.setProgress(40);
            shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
            await(() -> receiver.positionMs() == 40000);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aPlaybackInfoRequestThatFailsDoesNotEndThePositionPolls() throws Exception {
        BrowserActivity browser = launchAndPick(null);
        playOnPicked(browser);
        // The receiver answers one poll (and the app's one retry) with 500.
        receiver.failPlaybackInfo(2);
        long before = receiver.requests().stream().filter(r -> r.path().equals("/playback-info")).count();
        await(() -> receiver.requests().stream().filter(r -> r.path().equals("/playback-info")).count() >= before + 3);
    }

    @Test
    public void withoutADetectedDurationTheSeekBarFollowsPlaybackInfosDecimalDuration() throws Exception {
        BrowserActivity browser = launchAndPick(null);
        receiver.setDuration(120.5);
        browser.onMediaDetected("http://127.0.0.1:1/clip.mp4", new HashMap<>(), null, "video/mp4", 0, true);
        shadowOf(Looper.getMainLooper()).idle();
        Host.openFirstVideo(browser);
        SeekBar seekBar = browser.findViewById(R.id.seek_bar);
        await(() -> seekBar.getMax() == 120);
        assertEquals(120500, browser.durationMs);
        // The next reply's position (seconds with decimals, rounded) moves the bar further than its own
        // one-second ticks every three seconds could.
        await(() -> seekBar.getProgress() >= 10);
        assertTrue(seekBar.getProgress() <= Math.round(receiver.positionMs() / 1000.0) + 1);
    }

    @Test
    public void aReceiverWithoutADeviceIdThatResolvesAgainStaysListedOnce() throws Exception {
        receiver = new AirPlayReceiver(AirPlayReceiver.TUBIO_HTTP, "Den", null, 120).setTxt("deviceid", null);
        receiver.start("127.0.0.1");
        BrowserActivity browser = Host.launch(null).get();
        await(() -> browser.getAdapter().getCount() > 0);
        // mDNS resolves a service again when its records are refreshed; the same receiver is found again.
        browser.onDeviceConnected(((RemoteDevice2) browser.getAdapter().getItem(0)).getAppleDevice());
        shadowOf(Looper.getMainLooper()).idle();
        int receivers = 0;
        for (int i = 0; i < browser.getAdapter().getCount(); i++) {
            receivers += ((RemoteDevice2) browser.getAdapter().getItem(i)).getType() == 1 ? 1 : 0;
        }
        assertEquals(1, receivers);
    }

    /** The showing dialog, other than previous, that asks for the PIN. */
    private static AlertDialog pinDialog(AlertDialog previous) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog != previous && dialog.isShowing() && Host.find(dialog.getWindow().getDecorView(), EditText.class) != null) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Types the PIN into the dialog the app shows and confirms it, as the user does; returns the dialog. */
    private static AlertDialog enterPin(AlertDialog previous, String pin) throws InterruptedException {
        await(() -> pinDialog(previous) != null);
        AlertDialog dialog = pinDialog(previous);
        Host.find(dialog.getWindow().getDecorView(), EditText.class).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    @Test
    public void aWrongPinIsRefusedAndAskedForAgainAndTheRightOnePairs() throws Exception {
        launchAndPick("4711");
        AlertDialog first = enterPin(null, "1234");
        // The receiver refuses the proof; the app starts pairing again and asks for the PIN anew.
        await(() -> pinDialog(first) != null);
        assertFalse(receiver.verified());
        enterPin(first, "4711");
        assertTrue(receiver.requests().stream().filter(r -> r.path().equals("/pair-pin-start")).count() >= 2);
        await(receiver::verified);
    }
}
