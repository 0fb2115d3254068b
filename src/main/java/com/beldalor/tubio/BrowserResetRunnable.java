package com.beldalor.tubio;

/**
 * Calls the static BrowserActivity.fetchRemoteConfig and holds no activity reference.
 */
public final class BrowserResetRunnable implements Runnable {
    @Override
    public final void run() {
        BrowserActivity.fetchRemoteConfig();
    }
}
