package com.beldalor.tubio;

import static com.beldalor.tubio.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import devices.RokuDevice;
import devices.SsdpResponder;
import devices.UpnpRenderer;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDN;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Picking the playback device: a UPnP renderer and a Roku on this machine are found and listed on the devices page
 * the menu opens; a pick makes the device the active player, with the Roku's app-needed alert and its
 * don't-show-again choice; a UPnP device that is no renderer is refused; a pick while playing asks first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowServiceWorkerController.class)
public class DevicePickJobTest {

    private final SsdpResponder ssdp = new SsdpResponder(0);
    private final UpnpRenderer renderer = new UpnpRenderer("Stand-in TV", 600, ssdp);
    private final RokuDevice roku = new RokuDevice("Roku Express", "Den Roku", "11.5.0.4312", ssdp);
    private ActivityController<DevicesActivity> devicesPage;

    /** A devices page another test left resumed (statics outlive a test) would stop the menu from opening one. */
    @Before
    public void setUp() {
        DevicesActivity left = (DevicesActivity) DevicesActivity.getInstance();
        if (left != null && left.isVisible()) {
            left.onPause();
        }
    }

    @After
    public void tearDown() {
        if (devicesPage != null) {
            devicesPage.pause().stop().destroy();
        }
        renderer.stop();
        roku.stop();
        ssdp.stop();
        System.clearProperty("tubio.ssdp.address");
    }

    /** Starts both stand-ins, launches the app and waits until both are listed. */
    private BrowserActivity launchWithDevices() throws Exception {
        renderer.start();
        roku.start();
        System.setProperty("tubio.ssdp.address", ssdp.address());
        BrowserActivity browser = Host.launch(null).get();
        // Discovery on a busy machine can take a while: up to thirty seconds, until both are described (no " *").
        for (int i = 0; i < 600 && !described(browser); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(ssdp.searches().size() + " searches", described(browser));
        return browser;
    }

    /** Both stand-ins are listed and described (no " *"); devices of other tests' stand-ins may be listed too. */
    private static boolean described(BrowserActivity browser) {
        int found = 0;
        for (int i = 0; i < browser.getAdapter().getCount(); i++) {
            RemoteDevice2 device = (RemoteDevice2) browser.getAdapter().getItem(i);
            if ((device.getType() == 0 || device.getType() == 3) && !device.toString().endsWith(" *")) {
                found++;
            }
        }
        return found == 2;
    }

    /** The user opens the devices page from the menu, as the app starts it. */
    private DevicesActivity openDevices(BrowserActivity browser) {
        shadowOf(browser).clearNextStartedActivities();
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.menu_devices));
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(DevicesActivity.class.getName(), intent.getComponent().getClassName());
        devicesPage = Robolectric.buildActivity(DevicesActivity.class, intent).setup();
        return devicesPage.get();
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return names;
    }

    private static int rowOf(ListView list, int type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((RemoteDevice2) list.getAdapter().getItem(i)).getType() == type) {
                return i;
            }
        }
        throw new AssertionError("no device of type " + type);
    }

    private static void pick(ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bothStandInsAreListedAndAPickMakesThemTheActivePlayer() throws Exception {
        BrowserActivity browser = launchWithDevices();
        ListView list = openDevices(browser).findViewById(R.id.listView);
        List<String> names = rows(list);
        assertTrue(names.toString(), names.contains("Stand-in TV"));
        assertTrue(names.toString(), names.contains("Roku Express (Den Roku)"));
        assertEquals(browser.getDeviceName(), names.get(names.size() - 1));

        int rokuRow = rowOf(list, 3);
        pick(list, rokuRow);
        assertEquals(list.getAdapter().getItem(rokuRow), browser.getCastSession());
        assertTrue(browser.getActivePlayer() instanceof RokuController);
        assertEquals(rokuRow, list.getCheckedItemPosition());
        // Firmware 11.5 needs the Roku app: the alert offers it; the user ticks "don't show again".
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        ((CheckBox) alert.findViewById(R.id.dont_show_again_checkbox)).setChecked(true);
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.getSharedPreferences("com.beldalor.tubio", 0).getBoolean("DONT_SHOW_ROKU_ALERT", false));

        int tvRow = rowOf(list, 0);
        pick(list, tvRow);
        RemoteDevice2 tv = browser.getCastSession();
        assertEquals(list.getAdapter().getItem(tvRow), tv);
        assertEquals(UpnpRenderer.DEVICE_TYPE, tv.getDlnaDevice().getType().toString());
        assertTrue(browser.getActivePlayer() instanceof LocalPlayer);

        ShadowAlertDialog.reset();
        pick(list, rokuRow);
        assertEquals(3, browser.getCastSession().getType());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void upnpDiscoveryStoppedAndStartedAgainSearchesAgain() throws Exception {
        BrowserActivity browser = launchWithDevices();
        LocalPlayer upnp = (LocalPlayer) browser.getActivePlayer();
        upnp.stopDiscovery();
        long searches = ssdp.searches().stream().filter(s -> s.contains("ssdp:all")).count();
        upnp.startDiscovery();
        await(() -> ssdp.searches().stream().filter(s -> s.contains("ssdp:all")).count() > searches);
    }

    @Test
    public void aUpnpDeviceThatIsNoRendererIsRefused() throws Exception {
        BrowserActivity browser = launchWithDevices();
        ListView list = openDevices(browser).findViewById(R.id.listView);
        int tvRow = rowOf(list, 0);
        pick(list, tvRow);
        RemoteDevice2 server = new RemoteDevice2(new RemoteDevice(new DeviceIdentity(new UDN("media-server-1")),
                DeviceType.valueOf("urn:schemas-upnp-org:device:MediaServer:1"), new URL("http://127.0.0.1:9/d.xml")));
        browser.getAdapter().insert(server, 0);

        pick(list, 0);
        assertEquals(server + " is not supported as a player", ShadowToast.getTextOfLatestToast());
        assertEquals(0, browser.getCastSession().getType());
        assertEquals(tvRow + 1, list.getCheckedItemPosition());
    }

    @Test
    public void aPickWhilePlayingAsksAndCancelKeepsTheOldDevice() throws Exception {
        BrowserActivity browser = launchWithDevices();
        ListView list = openDevices(browser).findViewById(R.id.listView);
        int rokuRow = rowOf(list, 3);
        pick(list, rokuRow);
        RemoteDevice2 rokuDevice = browser.getCastSession();
        browser.getActivePlayer().play("http://127.0.0.1:9/clip.mp4", "Clip", null, null, "video/mp4", 0, null, rokuDevice);
        assertTrue(browser.getActivePlayer().isPlaying());
        await(() -> roku.lastLaunch() != null);
        ShadowAlertDialog.reset();

        pick(list, rowOf(list, 0));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        assertEquals(browser.getString(R.string.confirm_stop), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(rokuDevice, browser.getCastSession());
        assertEquals(rokuRow, list.getCheckedItemPosition());
        assertTrue(browser.getActivePlayer().isPlaying());
        assertFalse(roku.keypresses().contains("Back"));
    }
}
