package com.beldalor.tubio;

import static com.beldalor.tubio.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import devices.DeviceRequest;
import devices.RokuDevice;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Playing on a Roku: the stand-in answers the SSDP search and its device-info, the user picks it, a detected video
 * is sent with the ECP input request, and stop and volume go as keypresses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowServiceWorkerController.class)
public class RokuJobTest {

    private final List<RokuDevice> rokus = new ArrayList<>();
    private HttpServer server;
    private DatagramSocket responder;

    @After
    public void tearDown() {
        // Host's address, so the launched activity's later discovery rounds stay on this machine.
        System.setProperty("tubio.ssdp.address", "127.0.0.1:1900");
        for (RokuDevice roku : rokus) {
            roku.stop();
        }
        if (server != null) {
            server.stop(0);
        }
        if (responder != null) {
            responder.close();
        }
    }

    private RokuDevice roku(String model, String name, String firmware) throws Exception {
        RokuDevice roku = new RokuDevice(model, name, firmware);
        roku.start();
        rokus.add(roku);
        return roku;
    }

    @Test
    public void aDetectedVideoPlaysOnThePickedRokuAndStopsAndTurnsDownByKeypresses() throws Exception {
        server = Host.clipServer();
        String video = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
        RokuDevice roku = roku("Roku Ultra", "Den", "11.5.0.4312");
        System.setProperty("tubio.ssdp.address", roku.ssdpAddress());

        BrowserActivity browser = Host.launch(null).get();
        await(() -> browser.getAdapter().getCount() > 0);
        RemoteDevice2 tv = (RemoteDevice2) browser.getAdapter().getItem(0);
        assertEquals(3, tv.getType());
        assertEquals("Roku Ultra (Den)", tv.getDisplayName());

        Host.pickFirstDevice();
        assertEquals(tv, browser.getCastSession());

        // The web view reports the video the page requests (the engine's part); the user opens the page's videos.
        browser.onMediaDetected(video, new HashMap<>(), null, "video/mp4", 120000, true);
        shadowOf(Looper.getMainLooper()).idle();
        Host.openFirstVideo(browser);
        await(() -> roku.lastLaunch() != null);
        DeviceRequest launch = roku.lastLaunch();
        assertEquals("/input/687685", launch.path());
        assertEquals("v", launch.query().get("t"));
        assertEquals(video, launch.query().get("u"));
        assertEquals("mp4", launch.query().get("videoFormat"));

        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        await(() -> roku.keypresses().contains("VolumeDown"));
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_stop));
        await(() -> roku.keypresses().contains("Back"));
        assertEquals("VolumeDown", roku.keypresses().get(0));
        assertFalse(browser.isPlayingNow());
    }

    @Test
    public void olderFirmwarePicksTheOtherAppIdAndSendsNoHeadersNorSeek() throws Exception {
        RokuDevice roku = roku("Roku Express", null, "9.4.0.4200");
        RokuController controller = new RokuController(null);
        RemoteDevice2 tv = new RemoteDevice2(roku.location(), roku.serial(), "Roku Express", 9.4);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Referer", "http://127.0.0.1/page");
        controller.play("http://127.0.0.1/clip.mp4", "Clip", null, null, "video/mp4", 0, headers, tv);
        controller.setSeek(30);
        await(() -> roku.lastLaunch() != null);
        DeviceRequest launch = roku.lastLaunch();
        assertEquals("/input/15985", launch.path());
        assertEquals("(null)", launch.query().get("h"));
        assertEquals("Clip", launch.query().get("videoName"));
        controller.stop();
        await(() -> roku.keypresses().contains("Back"));
        assertEquals(1, roku.requests().stream().filter(r -> r.path().startsWith("/input/")).count());
    }

    /** A controller whose searches go to this test's responder; each device it lists is added as name@url@firmware. */
    private RokuController discovering(List<String> added) throws IOException {
        responder = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        System.setProperty("tubio.ssdp.address", "127.0.0.1:" + responder.getLocalPort());
        return new RokuController(new DeviceListener2() {
            public void addDevice(String url, String usn, String name, double firmware) {
                added.add(name + "@" + url + "@" + firmware);
            }

            public void removeDevice(String id) {
            }
        });
    }

    /** Two replies in one search: the first has no LOCATION and is skipped; the second device is still listed. */
    @Test
    public void aReplyWithoutLocationIsSkippedAndTheNextDeviceOfTheSearchIsListed() throws Exception {
        RokuDevice first = roku("Roku Express", null, "10.0.0.4200");
        RokuDevice second = roku("Roku Ultra", "Den", "11.5.0.4312");
        List<String> added = Collections.synchronizedList(new ArrayList<>());
        RokuController controller = discovering(added);
        controller.startDiscovery();
        try {
            DatagramPacket search = new DatagramPacket(new byte[1024], 1024);
            responder.setSoTimeout(5000);
            responder.receive(search);
            assertTrue(new String(search.getData(), 0, search.getLength()).contains("ST: roku:ecp"));
            String[] replies = {
                "HTTP/1.1 200 OK\r\nST: roku:ecp\r\nUSN: uuid:roku:ecp:NOLOCATION\r\n\r\n",
                "HTTP/1.1 200 OK\r\nST: roku:ecp\r\nLOCATION: " + first.location() + "\r\nUSN: uuid:roku:ecp:" + first.serial() + "\r\n\r\n",
                "HTTP/1.1 200 OK\r\nST: roku:ecp\r\nUSN: uuid:roku:ecp:" + second.serial() + "\r\nLocation: " + second.location() + "\r\n\r\n",
            };
            for (String reply : replies) {
                byte[] bytes = reply.getBytes(StandardCharsets.US_ASCII);
                responder.send(new DatagramPacket(bytes, bytes.length, search.getSocketAddress()));
            }
            await(() -> added.size() >= 2);
            assertEquals("Roku Express@" + first.location() + "@10.0042", added.get(0));
            assertEquals("Roku Ultra (Den)@" + second.location() + "@11.504312", added.get(1));
        } finally {
            controller.stopDiscovery();
        }
    }

    /**
     * On a phone set to Turkish (where "LOCATION" lowercases to a dotless i) the reply's Roku is found; when the
     * network then goes, so that no search can be sent, discovery waits out each 5 s round instead of spinning.
     */
    @Test
    public void aTurkishPhoneFindsTheRokuAndDiscoveryWaitsWhileNoSearchCanBeSent() throws Exception {
        RokuDevice roku = roku("Roku Ultra", "Den", "11.5.0.4312");
        List<String> added = Collections.synchronizedList(new ArrayList<>());
        RokuController controller = discovering(added);
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        controller.startDiscovery();
        try {
            Thread discovery = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> !running.contains(t) && t.getClass().getName().endsWith("$DiscoveryThread")).findFirst().get();
            DatagramPacket search = new DatagramPacket(new byte[1024], 1024);
            responder.setSoTimeout(5000);
            responder.receive(search);
            // From the next round on, the search can't be sent (port 0 is refused at once, as a missing network is).
            System.setProperty("tubio.ssdp.address", "127.0.0.1:0");
            byte[] reply = ("HTTP/1.1 200 OK\r\nST: roku:ecp\r\nLOCATION: " + roku.location() + "\r\nUSN: uuid:roku:ecp:"
                    + roku.serial() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            responder.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
            await(() -> added.size() == 1);
            assertEquals("Roku Ultra (Den)@" + roku.location() + "@11.504312", added.get(0));
            // The round that found it ends 5 s after the reply; the next 2 s take the thread next to no CPU time.
            Thread.sleep(5500);
            ThreadMXBean threads = ManagementFactory.getThreadMXBean();
            long cpu = threads.getThreadCpuTime(discovery.getId());
            Thread.sleep(2000);
            assertTrue(threads.getThreadCpuTime(discovery.getId()) - cpu < 200_000_000L);
        } finally {
            controller.stopDiscovery();
            Locale.setDefault(locale);
        }
    }
}
