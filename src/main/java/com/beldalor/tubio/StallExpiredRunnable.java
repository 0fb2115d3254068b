package com.beldalor.tubio;

/**
 * Wraps StallTimerTask.onExpired so it can run as a Runnable.
 */
public final class StallExpiredRunnable implements Runnable {
   public final StallTimerTask task;

   public StallExpiredRunnable(StallTimerTask task) {
      this.task = task;
   }

   @Override
   public final void run() {
      StallTimerTask.onExpired(this.task);
   }
}
