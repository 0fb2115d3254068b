package com.beldalor.tubio;

import android.view.ViewGroup;

/**
 * Runs once the layout is laid out: attaches the web view to it, then runs the task.
 */
final class ViewPostTask implements Runnable {
    final BrowserActivity activity;
    final ViewGroup layout;
    final Runnable task;

    ViewPostTask(BrowserActivity activity, ViewGroup layout, Runnable task) {
        this.activity = activity;
        this.layout = layout;
        this.task = task;
    }

    @Override
    public void run() {
        BrowserActivity.postAttachWebView(activity, layout, task);
    }
}
