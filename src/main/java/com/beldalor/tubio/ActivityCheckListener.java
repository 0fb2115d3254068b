package com.beldalor.tubio;

import startup.Initializer;
import startup.ProviderTask;

/**
 * Runs the start-up step handed over by ProviderTask for the activity (BrowserActivity.initLibrary).
 */
final class ActivityCheckListener implements ProviderTask.Listener {
    final BrowserActivity activity;

    ActivityCheckListener(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReady(Initializer initializer) {
        BrowserActivity.initLibrary(activity, initializer);
    }
}
