package com.beldalor.tubio;

/**
 * Runnable that calls TaskScheduler.DiscoveryTask.maybeStartCasting on the task given at
 * construction.
 */
public final class DiscoveryTimeout implements Runnable {
    public final TaskScheduler.DiscoveryTask task;

    public DiscoveryTimeout(TaskScheduler.DiscoveryTask discoveryTask) {
        this.task = discoveryTask;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TaskScheduler.DiscoveryTask.maybeStartCasting(this.task);
    }
}
