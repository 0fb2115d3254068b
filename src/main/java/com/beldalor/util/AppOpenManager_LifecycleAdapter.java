package com.beldalor.util;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {
    final AppOpenAdManager manager;

    AppOpenManager_LifecycleAdapter(AppOpenAdManager app_open_manager) {
        manager = app_open_manager;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger callsManager) {
        boolean hasLogger = callsManager != null;

        // Only ON_START is passed on, and not on the on-any pass. When a logger is present,
        // approveCall stops onStart from running twice for one event.
        if (!onAny && event == Lifecycle.Event.ON_START) {
            if (!hasLogger || callsManager.approveCall("onStart", 1)) {
                manager.onStart();
            }
        }
    }
}
