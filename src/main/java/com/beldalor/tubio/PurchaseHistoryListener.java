package com.beldalor.tubio;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

class PurchaseHistoryListener implements PurchasesResponseListener {
    final BillingSetupListener listener;

    PurchaseHistoryListener(BillingSetupListener billingSetupListener) {
        this.listener = billingSetupListener;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        // Forwards the result and list unchanged; no filtering or null check happens here.
        this.listener.handler.activity.onPurchasesUpdated(billingResult, list);
    }
}
