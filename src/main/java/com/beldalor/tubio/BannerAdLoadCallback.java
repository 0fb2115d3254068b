package com.beldalor.tubio;

import android.view.View;

import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

/**
 * The banner is always made visible on load; visible decides only whether adContainer is shown
 * too.
 */
class BannerAdLoadCallback implements AdLoadCallback {
    final boolean visible;
    final BrowserActivity activity;

    BannerAdLoadCallback(BrowserActivity activity, boolean visible) {
        this.visible = visible;
        this.activity = activity;
    }

    public void showBanner(final BannerAd bannerAd) {
        // View changes are posted to the UI thread, the only thread allowed to touch views.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BannerAdLoadCallback.this.activity.bannerAd.setVisibility(View.VISIBLE);
                // The container stays as it is when visible was false or it is null.
                if (!visible || BannerAdLoadCallback.this.activity.adContainer == null) {
                    return;
                }
                BannerAdLoadCallback.this.activity.adContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onAdLoaded(Object ad) {
        showBanner((BannerAd) ad);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
