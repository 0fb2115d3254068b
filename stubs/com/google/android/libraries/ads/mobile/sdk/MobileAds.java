// Stand-in for the Google Mobile Ads next-generation SDK (served by no registry here): an ad
// service, so a plain stand-in that fetches and shows nothing and lets the app run its own paths.
// initialize() tells the listener on the main thread that initialization is complete.
package com.google.android.libraries.ads.mobile.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener;

public class MobileAds {

    public static void initialize(Context context, InitializationConfig config,
                                  final OnAdapterInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onAdapterInitializationComplete(new InitializationStatus());
            }
        });
    }
}
