package com.beldalor.tubio;

import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener;

/**
 * Hands the ads SDK's initialization result to BrowserActivity.onAdsInitialized.
 */
final class AdInitListener implements OnAdapterInitializationCompleteListener {
    final BrowserActivity activity;

    AdInitListener(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdapterInitializationComplete(InitializationStatus status) {
        BrowserActivity.onAdsInitialized(activity, status);
    }
}
