// Stand-in for the Google Mobile Ads next-generation SDK (served by no registry here): an ad
// service, so a plain stand-in that fetches and shows nothing and lets the app run its own paths.
package com.google.android.libraries.ads.mobile.sdk.common;

public interface AdLoadCallback<T> {

    void onAdLoaded(T ad);

    void onAdFailedToLoad(LoadAdError error);
}
