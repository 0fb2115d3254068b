/*
 * Loads and shows a full-screen app-open ad when the app returns to the foreground. The
 * constructor registers for activity callbacks, which track the visible activity, and for process
 * lifecycle events, whose ON_START calls tryShowAd. setShouldShowAd(true) must come first, because
 * loadAd does nothing until then, and a loaded ad stays usable for four hours. tryShowAd checks
 * the browser's state and, when allowed, schedules showLoadedAd on the main thread 500 ms later.
 * Each dismissal or failure to show clears the ad and requests the next one.
 */
package com.beldalor.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.beldalor.tubio.BrowserActivity;
import com.beldalor.tubio.TubioApplication;
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAd;
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

import java.util.Date;

public class AppOpenAdManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * Static, so it is shared by every manager; it is true while an ad is on screen, which stops
     * tryShowAd from scheduling another.
     */
    private static boolean isAdShowing = false;

    private AppOpenAd appOpenAd = null;
    /**
     * Milliseconds when the current ad finished loading; isFresh measures from this.
     */
    private long loadTime = 0;
    private final TubioApplication application;
    private Activity currentActivity;

    /**
     * Gates loading only: while false, loadAd returns at once, but an ad that is already loaded
     * can still be shown.
     */
    private volatile boolean shouldShowAd = false;

    public AppOpenAdManager(TubioApplication application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private boolean isFresh(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        // Example: with numHours 4 the limit is 14,400,000 ms, so an ad loaded 3 hours ago is
        // fresh and one loaded 5 hours ago is not.
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    public void loadAd() {
        if (! shouldShowAd)
            return;
        // Do not load ad if there is an unused ad
        if (isAdAvailable())
            return;

        String adUnitId = "ca-app-pub-0000000000000000/0000000000";
        AdRequest adRequest = new AdRequest.Builder(adUnitId).build();
        // Loading is asynchronous: the ad and its load time are stored only when onAdLoaded runs.
        AppOpenAd.load(
                adRequest,
                new AdLoadCallback<AppOpenAd>() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        AppOpenAdManager.this.appOpenAd = ad;
                        AppOpenAdManager.this.loadTime = (new Date()).getTime();
                    }

                    // A failed load is not retried here; the next tryShowAd or
                    // setShouldShowAd(true) calls loadAd again.
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                }
        );
    }

    public boolean isAdAvailable() {
        // An ad older than four hours counts as unavailable, so loadAd fetches a replacement.
        return appOpenAd != null && isFresh(4);
    }

    public void setShouldShowAd(boolean shouldShowAd) {
        this.shouldShowAd = shouldShowAd;
        if (shouldShowAd)
            loadAd();
    }

    public void tryShowAd() {
        BrowserActivity activity = BrowserActivity.instance();

        boolean allowAd = activity != null;
        if (allowAd && activity.isPlayingNow()) {
            // While media plays in the browser, an ad is allowed only when there is no cast
            // session and there have been more than three load attempts.
            allowAd = activity.getCastSession() == null && activity.loadAttempts > 3;
        }

        // If the browser is the tracked current activity, it must also allow app-open ads; when
        // another activity is current, this check passes.
        allowAd = allowAd && (! activity.equals(currentActivity) || activity.allowsAppOpenAd());

        boolean canShow = allowAd && !isAdShowing && isAdAvailable();

        // Every refusal also calls loadAd, so a missing or expired ad is requested for the next
        // time the app comes to the foreground.
        if (! canShow) {
            loadAd();
            return;
        }

        AppOpenAdEventCallback appOpenAdEventCallback = new AppOpenAdEventCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                isAdShowing = true;
                activity.onAppOpenAdShown();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {
                appOpenAd = null;
                isAdShowing = false;
                loadAd();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Clearing the ad before loadAd makes isAdAvailable false, so loadAd requests a
                // replacement instead of returning early.
                appOpenAd = null;
                isAdShowing = false;
                activity.onAppOpenAdDismissed();
                loadAd();
            }
        };

        // The callback is attached before the delayed show, so the shown and dismissed events
        // reach the browser activity captured above.
        appOpenAd.setAdEventCallback(appOpenAdEventCallback);
        appOpenAd.setImmersiveMode(false);

        // Show the ad after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(new ShowAdRunnable(this), 500);
    }

    public static void showLoadedAd(AppOpenAdManager mgr) {
        // Checks again at run time because during the 500 ms delay the current activity may have
        // changed, finished or been destroyed; in that case the ad stays loaded for a later
        // attempt.
        if (mgr.appOpenAd != null && mgr.currentActivity != null &&
                !mgr.currentActivity.isFinishing() && ! mgr.currentActivity.isDestroyed())
            mgr.appOpenAd.show(mgr.currentActivity);
    }

    /** LifecycleObserver method to be run when the app is brought to the foreground. */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // ON_START of the process lifecycle fires when the app comes back to the foreground, not
        // on each switch between activities.
        tryShowAd();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Updated on start and resume. Cleared when that activity is destroyed.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the tracked activity clears the field, so destroying a background activity leaves
        // the current one in place.
        if (activity == currentActivity)
            currentActivity = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

}
