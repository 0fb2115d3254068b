/*
 * Routes lifecycle events from the owner to the AppOpenAdManager. Only a specific ON_START event,
 * not the any-event pass, calls manager.onStart, and when a MethodCallsLogger is given it must
 * approve the call first, so onStart runs once per event.
 */
package com.beldalor.util;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {
    final AppOpenAdManager manager;

    AppOpenManager_LifecycleAdapter(AppOpenAdManager manager) {
        this.manager = manager;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;

        if (!onAny && event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onStart", 1)) {
                manager.onStart();
            }
        }
    }
}
