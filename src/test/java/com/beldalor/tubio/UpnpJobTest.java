package com.beldalor.tubio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.SeekBar;

import com.android.billingclient.api.BillingResult;
import com.sun.net.httpserver.HttpServer;

import devices.UpnpRenderer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Playing a detected video on a UPnP/DLNA renderer (the stand-in TV in stubs/devices). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class UpnpJobTest {
    private HttpServer origin;
    private UpnpRenderer tv;

    @Before
    public void setUp() throws Exception {
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", ex -> {
            byte[] body = new byte[200000];
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        origin.start();
        tv = new UpnpRenderer("Stand-in TV", 600);
        tv.start();
        System.setProperty("tubio.ssdp.address", tv.ssdpAddress());
    }

    @After
    public void tearDown() {
        System.clearProperty("tubio.ssdp.address");
        tv.stop();
        origin.stop(0);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
        System.out.println(what + " " + System.currentTimeMillis() % 100000);
    }

    @Test
    public void detectedMp4PlaysOnTheRendererAndTheControlsReachIt() throws Exception {
        System.out.println("start " + System.currentTimeMillis() % 100000);
        BrowserActivity activity = Host.launch(null).get();
        System.out.println("launched " + System.currentTimeMillis() % 100000);
        // Play Billing on a phone answers the purchase query: nothing bought.
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), new ArrayList<>());
        await("renderer listed", () -> activity.getAdapter().getCount() > 0);
        RemoteDevice2 device = (RemoteDevice2) activity.getAdapter().getItem(0);
        assertEquals("Stand-in TV", device.getDisplayName());
        activity.switchDevice(device);
        shadowOf(Looper.getMainLooper()).idle();

        VideoInfo video = new VideoInfo();
        video.url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/clip.mp4";
        video.name = "video/mp4";
        video.duration = 600000;
        BrowserActivity.onPlaybackResolved(activity, video);
        await("playing", () -> tv.transportState().equals("PLAYING"));
        System.out.println(tv.actions() + " " + tv.uri() + " " + tv.metadata() + " " + tv.fetches());
        MenuItem pause = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(2131361868);
        activity.onOptionsItemSelected(pause);
        await("paused", () -> tv.transportState().equals("PAUSED_PLAYBACK"));
        activity.onOptionsItemSelected(pause);
        await("resumed", () -> tv.transportState().equals("PLAYING"));
        SeekBar bar = activity.findViewById(R.id.seek_bar);
        bar.setProgress(120);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        await("seeked", () -> tv.positionMs() >= 120000);
        // The bar ticks on its own between polls; the renderer's reported position sets it.
        bar.setProgress(5);
        await("seek bar follows", () -> bar.getProgress() >= 120);
        assertTrue(tv.actions().contains("GetPositionInfo"));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        await("louder", () -> tv.volume() == 52);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        await("quieter", () -> tv.volume() == 50);
        activity.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(2131361873));
        await("stopped", () -> tv.transportState().equals("STOPPED"));
        System.out.println(tv.actions());
    }
}
