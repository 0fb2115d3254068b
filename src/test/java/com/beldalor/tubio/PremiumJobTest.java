package com.beldalor.tubio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Premium and ads: Play Billing as served answers unpaid here, so the app keeps its consent-gated banner and
 * interstitials; the purchase-history handling grants premium only for a bought premium_version.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowServiceWorkerController.class)
public class PremiumJobTest {

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String lastMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void unpaidKeepsAds() throws Exception {
        System.setProperty("fling.players", "tv1=Living Room");
        BrowserActivity activity = Host.launch(null).get();
        idle(3500); // the billing connection (1 s) and the Fire TV search (3 s) start after launch
        assertFalse(activity.billingReady);
        assertEquals(activity.getString(R.string.billing_unavailable), lastMessage());
        assertSame(activity.bannerAd, activity.adContainer.getChildAt(0));
        assertEquals(View.GONE, activity.adContainer.getVisibility());

        RemoteDevice2 tv = null;
        for (int i = 0; i < activity.getAdapter().getCount(); i++) {
            Object device = activity.getAdapter().getItem(i);
            if (device instanceof RemoteDevice2 && ((RemoteDevice2) device).getType() == 4) {
                tv = (RemoteDevice2) device;
            }
        }
        activity.switchDevice(tv);
        // From the fourth video on, consent is asked for and the ads come.
        for (int i = 0; i < 4; i++) {
            BrowserActivity.playMediaFor(activity, "http://127.0.0.1:1/video" + i + ".mp4");
            idle(100);
        }
        assertEquals(View.VISIBLE, activity.adContainer.getVisibility());
        assertEquals(View.VISIBLE, activity.bannerAd.getVisibility());
        Object interstitial = activity.interstitialAd;
        assertNotNull(interstitial);

        shadowOf(activity).clickMenuItem(R.id.action_stop);
        idle(100);
        assertNotNull(activity.interstitialAd);
        assertNotSame(interstitial, activity.interstitialAd);

        shadowOf(activity).clickMenuItem(R.id.menu_buy);
        idle(100);
        assertEquals(activity.getString(R.string.something_wrong), lastMessage());
        assertEquals(View.VISIBLE, activity.adContainer.getVisibility());
        assertSame(activity.bannerAd, activity.adContainer.getChildAt(0));
        assertFalse(activity.getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE)
                .getBoolean("ispremium", false));
    }

    @Test
    public void purchaseHistoryGrantsPremiumOnlyForABoughtPremiumVersion() throws Exception {
        BrowserActivity activity = Host.launch(null).get();
        idle(1500);
        activity.adContainer.setVisibility(View.VISIBLE);
        PurchaseHistoryListener history =
                new PurchaseHistoryListener(new BillingSetupListener(new BillingConnectHandler(activity)));
        BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();
        Purchase pending = new Purchase(
                "{\"productId\":\"premium_version\",\"purchaseState\":4,\"purchaseToken\":\"t1\"}", "");
        Purchase other = new Purchase("{\"productId\":\"other\",\"purchaseToken\":\"t2\"}", "");
        history.onQueryPurchasesResponse(ok, Arrays.asList(pending, other));
        idle(100);
        assertFalse(activity.getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE)
                .getBoolean("ispremium", false));
        assertEquals(View.VISIBLE, activity.adContainer.getVisibility());

        Purchase bought = new Purchase("{\"productId\":\"premium_version\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"t3\",\"acknowledged\":false}", "");
        history.onQueryPurchasesResponse(ok, Arrays.asList(other, bought));
        for (int i = 0; i < 50 && activity.adContainer.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20); // the acknowledgement answers on the library's thread
            idle(10);
        }
        assertTrue(activity.getSharedPreferences("com.beldalor.tubio", Context.MODE_PRIVATE)
                .getBoolean("ispremium", false));
        assertEquals("t3", activity.purchaseToken);
        assertEquals(View.GONE, activity.adContainer.getVisibility());
        assertEquals(activity.getString(R.string.purchase_success), lastMessage());
    }
}
