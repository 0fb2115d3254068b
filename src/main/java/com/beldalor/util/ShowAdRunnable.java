/*
 * Posted to the main thread by tryShowAd with a 500 ms delay; it calls showLoadedAd for its
 * manager.
 */
package com.beldalor.util;

public final class ShowAdRunnable implements Runnable {
    public final AppOpenAdManager manager;

    public ShowAdRunnable(AppOpenAdManager appOpenAdManager) {
        this.manager = appOpenAdManager;
    }

    @Override
    public final void run() {
        AppOpenAdManager.showLoadedAd(this.manager);
    }
}
