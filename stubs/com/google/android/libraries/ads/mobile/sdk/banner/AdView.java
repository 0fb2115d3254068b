// Stand-in for the Google Mobile Ads next-generation SDK (served by no registry here): an ad
// service, so a plain stand-in that fetches and shows nothing and lets the app run its own paths.
// The banner view stays empty; loadAd() hands a banner to the callback on the main thread.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;

public class AdView extends FrameLayout {

    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void loadAd(BannerAdRequest request, final AdLoadCallback<BannerAd> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!destroyed)
                    callback.onAdLoaded(new BannerAd());
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
