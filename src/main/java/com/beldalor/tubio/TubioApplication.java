package com.beldalor.tubio;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.beldalor.util.AppOpenAdManager;

import java.lang.ref.WeakReference;

/**
 * The application: keeps the activity in front and the app-open ad manager, which BrowserActivity switches on
 * once consent allows ads.
 */
public class TubioApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public static AppOpenAdManager appOpenAdManager;
    private static WeakReference<Activity> current = new WeakReference<>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        appOpenAdManager = new AppOpenAdManager(this);
    }

    public static Activity currentActivity() {
        return current.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        current = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        current = new WeakReference<>(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        current = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (current.get() == activity)
            current = new WeakReference<>(null);
    }
}
