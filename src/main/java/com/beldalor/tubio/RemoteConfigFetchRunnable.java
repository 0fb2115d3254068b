package com.beldalor.tubio;

/**
 * Calls the static BrowserActivity.fetchRemoteConfig and holds no activity reference.
 */
public final class RemoteConfigFetchRunnable implements Runnable {
    @Override
    public final void run() {
        BrowserActivity.fetchRemoteConfig();
    }
}
