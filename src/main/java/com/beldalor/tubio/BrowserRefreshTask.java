package com.beldalor.tubio;

public final class BrowserRefreshTask
    implements Runnable
{

    public final BrowserActivity.RefreshHandler owner;

    public BrowserRefreshTask(BrowserActivity.RefreshHandler owner)
    {
        this.owner = owner;
    }

    /**
     * Runs RefreshHandler.refresh on the owner fixed at construction.
     */
    @Override
    public final void run()
    {
        BrowserActivity.RefreshHandler.refresh(owner);
    }
}
