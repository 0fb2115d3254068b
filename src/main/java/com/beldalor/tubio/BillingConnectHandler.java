package com.beldalor.tubio;

import android.os.Handler;
import android.os.Message;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PendingPurchasesParams;

class BillingConnectHandler extends Handler {
    final BrowserActivity activity;

    BillingConnectHandler(BrowserActivity activity) {
        this.activity = activity;
    }

    // Runs when billing setup has not finished within the timeout
    public static void showBillingConnecting(BillingConnectHandler billingConnectHandler) {
        // A set billingReady2 means setup already reported back or this dialog is already up, so
        // nothing more is shown.
        if (billingConnectHandler.activity.billingReady2) {
            return;
        }
        BrowserActivity browserActivity = billingConnectHandler.activity;
        // Set before showing so a repeated timeout cannot open a second dialog.
        browserActivity.billingReady2 = true;
        browserActivity.showAlertDialog(R.string.billing_connecting, true);
    }

    @Override // android.os.Handler
    public void handleMessage(Message message) {
        // Cleared so the timeout below can still show the connecting dialog.
        this.activity.billingReady2 = false;
        BrowserActivity browserActivity = this.activity;
        browserActivity.billingClient = BillingClient.newBuilder(browserActivity.getApplicationContext()).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).setListener(BrowserActivity.instance()).build();
        this.activity.billingClient.startConnection(new BillingSetupListener(this));
        // If setup has not reported back within 5000 ms (5 s), the connecting dialog is shown.
        this.activity.mainHandler.postDelayed(() -> showBillingConnecting(this), 5000L);
    }
}
