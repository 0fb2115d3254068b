package com.beldalor.tubio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.lifecycle.Lifecycle;

import devices.AirPlayReceiver;
import devices.RokuDevice;
import devices.SsdpResponder;
import devices.UpnpRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start as a user makes it: the launcher opens SplashScreen, which opens BrowserActivity through create, start
 * and resume. The README's start command runs this class; each screen is written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowServiceWorkerController.class)
public class AppStartTest {

    @Test
    public void launcherReachesTheResumedMainScreen() throws Exception {
        // The device stand-ins answer the app's searches, as TVs on the network would: a UPnP renderer and a Roku
        // on one SSDP port, and an HTTP receiver advertised by mDNS on this machine.
        SsdpResponder ssdp = new SsdpResponder(0);
        new UpnpRenderer("Stand-in TV", 600, ssdp).start();
        new RokuDevice("Roku Express", "Stand-in Roku", "11.5.0", ssdp).start();
        System.setProperty("tubio.ssdp.address", ssdp.address());
        new AirPlayReceiver("_tubiohttp._tcp.local.", "Stand-in receiver", null, 600).start();
        BrowserActivity activity = Host.launch("start").get();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        for (int id : new int[] {R.id.toolbar, R.id.input_url, R.id.btn_go, R.id.btn_cast, R.id.relativeLayout,
                R.id.seek_bar, R.id.left_drawer, R.id.adContainer}) {
            assertNotNull(activity.findViewById(id));
        }
        assertNotNull(activity.findViewById(R.id.relativeLayout).findViewById(R.id.container));
        assertEquals(View.GONE, activity.findViewById(R.id.playerControls).getVisibility());
    }
}
