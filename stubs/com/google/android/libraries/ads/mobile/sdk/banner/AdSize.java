// Stand-in for the Google Mobile Ads next-generation SDK (served by no registry here): an ad
// service, so a plain stand-in that fetches and shows nothing and lets the app run its own paths.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;

public class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The given width (dp) at the standard banner height of 50 dp. */
    public static AdSize getLargeAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }
}
