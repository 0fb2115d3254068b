package com.beldalor.tubio;

public final class BrowserPrepareTask
    implements Runnable
{

    public final BrowserActivity activity;

    public BrowserPrepareTask(BrowserActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Runs PageLoader.Callback.prepare on the activity fixed at construction.
     */
    @Override
    public final void run()
    {
        BrowserActivity.PageLoader.Callback.prepare(activity);
    }
}
