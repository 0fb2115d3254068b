package com.beldalor.tubio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import devices.UpnpRenderer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * The web server a page's videos come from and the stand-in UPnP renderer the app's SSDP search finds, both on this
 * machine, for the tests that play on the renderer.
 */
final class OriginAndRenderer extends ExternalResource {
    private final String context;
    private final HttpHandler handler;
    private final int tries;
    private HttpServer origin;
    UpnpRenderer tv;

    /** The origin answers requests under the context path with the handler; a wait idles at most tries times. */
    OriginAndRenderer(String context, HttpHandler handler, int tries) {
        this.context = context;
        this.handler = handler;
        this.tries = tries;
    }

    @Override
    protected void before() throws IOException {
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext(context, handler);
        origin.start();
        tv = new UpnpRenderer("Stand-in TV", 600);
        tv.start();
        System.setProperty("tubio.ssdp.address", tv.ssdpAddress());
    }

    @Override
    protected void after() {
        System.clearProperty("tubio.ssdp.address");
        tv.stop();
        origin.stop(0);
    }

    /** The origin's URL of the path. */
    String url(String path) {
        return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
    }

    /** Idles the main looper until the condition holds, for at most tries times 20 ms. */
    void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what + ", the device saw " + tv.actions(), condition.getAsBoolean());
    }

    /** Play Billing answers the purchase query (nothing bought), and the user picks the renderer once it is listed. */
    RemoteDevice2 pick(BrowserActivity activity) throws InterruptedException {
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), new ArrayList<>());
        await("renderer listed", () -> activity.getAdapter().getCount() > 0);
        RemoteDevice2 device = (RemoteDevice2) activity.getAdapter().getItem(0);
        activity.switchDevice(device);
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    /** The player resolves the origin's /clip.mp4 (ten minutes of MP4) and the renderer plays it; returns its info. */
    VideoInfo playClip(BrowserActivity activity) throws InterruptedException {
        VideoInfo video = new VideoInfo();
        video.url = url("/clip.mp4");
        video.name = "video/mp4";
        video.duration = 600000;
        BrowserActivity.onPlaybackResolved(activity, video);
        await("playing", () -> tv.transportState().equals("PLAYING"));
        return video;
    }
}
