package com.beldalor.tubio;

import java.util.List;

class PurchaseHistoryListener implements q1.j_2 {
    final BillingSetupListener listener;

    PurchaseHistoryListener(BillingSetupListener billingSetupListener) {
        this.listener = billingSetupListener;
    }

    @Override // q1.j_2
    public void a(com.android.billingclient.api.d_2 billingResult, List list) {
        // Forwards the result and list unchanged; no filtering or null check happens here.
        this.listener.handler.activity.processPurchaseHistory(billingResult, list);
    }
}
