package com.beldalor.tubio;

import java.io.File;

/**
 * Copies a local file to its temporary copy off the main thread through BrowserActivity.onFileCopied.
 */
final class FileCopyTask implements Runnable {
    final BrowserActivity activity;
    final File target;
    final File source;

    FileCopyTask(BrowserActivity activity, File target, File source) {
        this.activity = activity;
        this.target = target;
        this.source = source;
    }

    @Override
    public void run() {
        BrowserActivity.onFileCopied(activity, target, source);
    }
}
