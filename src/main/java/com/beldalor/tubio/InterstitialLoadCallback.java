package com.beldalor.tubio;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;

/**
 * Fills the activity's interstitialAd slot on load; a failed load sets it to null, meaning no ad
 * is ready.
 */
class InterstitialLoadCallback implements AdLoadCallback {
    final BrowserActivity activity;

    InterstitialLoadCallback(BrowserActivity browserActivity) {
        this.activity = browserActivity;
    }

    public void onInterstitialLoaded(InterstitialAd interstitialAd) {
        this.activity.interstitialAd = interstitialAd;
        // This event callback clears the slot once the ad shows and loads another on dismiss.
        this.activity.interstitialAd.setAdEventCallback(new InterstitialEventCallback(this));
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        this.activity.interstitialAd = null;
    }

    @Override
    public void onAdLoaded(Object ad) {
        onInterstitialLoaded((InterstitialAd) ad);
    }
}
