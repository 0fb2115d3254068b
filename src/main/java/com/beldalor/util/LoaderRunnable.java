/*
 * Holds an AdBlocker, a Context and a result callback so the static AdBlocker.loadRules can later
 * run with them on whatever thread executes this Runnable.
 */
package com.beldalor.util;

import android.content.Context;

public final class LoaderRunnable implements Runnable {
    public final AdBlocker adBlocker;

    public final Context context;

    public final AdBlocker.ResultCallback2 callback;

    public LoaderRunnable(AdBlocker adBlocker, Context context, AdBlocker.ResultCallback2 resultCallback) {
        this.adBlocker = adBlocker;
        this.context = context;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        AdBlocker.loadRules(this.adBlocker, this.context, this.callback);
    }
}
