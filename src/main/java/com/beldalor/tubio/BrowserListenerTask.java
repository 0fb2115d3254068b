package com.beldalor.tubio;

public final class BrowserListenerTask
    implements Runnable
{

    public final BrowserActivity.PageListener listener;

    public BrowserListenerTask(BrowserActivity.PageListener listener)
    {
        this.listener = listener;
    }

    /**
     * Runs the listener's pending work through PageListener.runPending. The listener is fixed at
     * construction.
     */
    @Override
    public final void run()
    {
        BrowserActivity.PageListener.runPending(listener);
    }
}
