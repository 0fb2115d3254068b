package com.beldalor.tubio;

import java.io.File;

/**
 * Defers BrowserActivity.handleFileFor with the activity and file captured at construction.
 */
public final class BrowserFileRunnable implements Runnable {
    public final BrowserActivity activity;
    public final File file;

    public BrowserFileRunnable(BrowserActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void run() {
        BrowserActivity.handleFileFor(activity, file);
    }
}
