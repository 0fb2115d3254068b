package com.beldalor.tubio;

/**
 * Wraps StallTimerTask.onExpired so it can run as a Runnable.
 */
public final class StreamStartRunnable implements Runnable {
   public final StallTimerTask task;

   public StreamStartRunnable(StallTimerTask task) {
      this.task = task;
   }

   @Override
   public final void run() {
      StallTimerTask.onExpired(this.task);
   }
}
