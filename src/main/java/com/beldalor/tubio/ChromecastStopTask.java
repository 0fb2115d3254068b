/*
 * A Runnable that calls stop() on the held ChromecastStreamer when it runs.
 */
package com.beldalor.tubio;

public final class ChromecastStopTask implements Runnable {
    public final ChromecastStreamer worker;

    public ChromecastStopTask(ChromecastStreamer chromecastStreamerWorker) {
        this.worker = chromecastStreamerWorker;
    }

    @Override
    public final void run() {
        this.worker.stop();
    }
}
