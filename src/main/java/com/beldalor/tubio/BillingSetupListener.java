package com.beldalor.tubio;

import q1.l_2;

class BillingSetupListener implements q1.d_2 {
    final BillingConnectHandler handler;

    BillingSetupListener(BillingConnectHandler billingConnectHandler) {
        this.handler = billingConnectHandler;
    }

    @Override // q1.d_2
    public void a(com.android.billingclient.api.d_2 billingResult) {
        // Marks setup as finished so a late timeout shows no connecting dialog.
        this.handler.activity.audioOnly = true;
        // Clearing every pending callback and message on mainHandler also cancels the 5 s timeout.
        this.handler.activity.mainHandler.removeCallbacksAndMessages(null);
        // Only a result code of 0 counts as ready.
        this.handler.activity.billingReady = billingResult.c() == 0;
        if (this.handler.activity.billingReady && this.handler.activity.billingClient != null) {
            // Results of this "inapp" request go to PurchaseHistoryListener.
            this.handler.activity.billingClient.f(l_2.b().b("inapp").a(), new PurchaseHistoryListener(this));
        } else {
            this.handler.activity.showAlertDialog(R.string.billing_unavailable, false);
        }
    }

    @Override // q1.d_2
    public void b() {
        this.handler.activity.billingReady = false;
    }
}
