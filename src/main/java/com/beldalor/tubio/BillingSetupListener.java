package com.beldalor.tubio;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryPurchasesParams;

class BillingSetupListener implements BillingClientStateListener {
    final BillingConnectHandler handler;

    BillingSetupListener(BillingConnectHandler billingConnectHandler) {
        this.handler = billingConnectHandler;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Marks setup as finished so a late timeout shows no connecting dialog.
        this.handler.activity.billingReady2 = true;
        // Clearing every pending callback and message on mainHandler also cancels the 5 s timeout.
        this.handler.activity.mainHandler.removeCallbacksAndMessages(null);
        // Only a result code of 0 counts as ready.
        this.handler.activity.billingReady = billingResult.getResponseCode() == 0;
        if (this.handler.activity.billingReady && this.handler.activity.billingClient != null) {
            // Results of this "inapp" request go to PurchaseHistoryListener.
            this.handler.activity.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchaseHistoryListener(this));
        } else {
            this.handler.activity.showAlertDialog(R.string.billing_unavailable, false);
            this.handler.activity.loadQualityPreference(this.handler.activity.getSharedPreferences("com.beldalor.tubio", android.content.Context.MODE_PRIVATE));
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        this.handler.activity.billingReady = false;
    }
}
