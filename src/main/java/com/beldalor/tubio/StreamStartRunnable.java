package com.beldalor.tubio;

/**
 * Wraps StallTimerTask.checkStall so it can run as a Runnable.
 */
public final class StreamStartRunnable implements Runnable {
   public final ChromecastStreamer.StallTimerTask task;

   public StreamStartRunnable(ChromecastStreamer.StallTimerTask task) {
      this.task = task;
   }

   @Override
   public final void run() {
      ChromecastStreamer.StallTimerTask.checkStall(this.task);
   }
}
