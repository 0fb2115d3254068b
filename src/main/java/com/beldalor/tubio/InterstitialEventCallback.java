package com.beldalor.tubio;

import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback;

/**
 * Keeps the activity's interstitialAd slot in step: cleared once shown or failed, refilled after
 * dismiss.
 */
class InterstitialEventCallback implements InterstitialAdEventCallback {
    final InterstitialLoadCallback loadCallback;

    InterstitialEventCallback(InterstitialLoadCallback interstitialLoadCallback) {
        this.loadCallback = interstitialLoadCallback;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // The next ad is requested first, so one is loading even when the buy dialog is skipped.
        this.loadCallback.activity.loadInterstitialAd();
        // The buy dialog is shown only when isActive is false and buyDontShow is not set.
        if (BrowserActivity.isActive(this.loadCallback.activity) || this.loadCallback.activity.buyDontShow) {
            return;
        }
        BrowserActivity browserActivity = this.loadCallback.activity;
        // Dialogs must be shown from the UI thread.
        browserActivity.runOnUiThread(() -> showBuyDialog(browserActivity));
    }

    public static void showBuyDialog(BrowserActivity browserActivity) {
        browserActivity.showBuyDialog();
    }

    @Override
    public void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {
        this.loadCallback.activity.interstitialAd = null;
    }

    @Override
    public void onAdShowedFullScreenContent() {
        // Cleared on show so the same ad object is not shown again.
        this.loadCallback.activity.interstitialAd = null;
    }
}
