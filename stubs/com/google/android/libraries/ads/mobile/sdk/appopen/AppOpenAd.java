// Stand-in for the Google Mobile Ads next-generation SDK (served by no registry here): an ad
// service, so a plain stand-in that fetches and shows nothing and lets the app run its own paths.
// load() hands an ad to the callback on the main thread; show() tells the event callback that the
// ad was shown and then dismissed.
package com.google.android.libraries.ads.mobile.sdk.appopen;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;

public class AppOpenAd {

    private AppOpenAdEventCallback adEventCallback;
    private boolean immersiveMode;

    public static void load(AdRequest request, final AdLoadCallback<AppOpenAd> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onAdLoaded(new AppOpenAd());
            }
        });
    }

    public void setAdEventCallback(AppOpenAdEventCallback callback) {
        adEventCallback = callback;
    }

    public void setImmersiveMode(boolean immersiveMode) {
        this.immersiveMode = immersiveMode;
    }

    public void show(Activity activity) {
        final AppOpenAdEventCallback callback = adEventCallback;
        if (callback == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onAdShowedFullScreenContent();
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
