package com.beldalor.tubio;

public final class BrowserFinishTask
    implements Runnable
{

    public final BrowserActivity.FinishHandler owner;

    public BrowserFinishTask(BrowserActivity.FinishHandler owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        BrowserActivity.FinishHandler.finishTask(owner);
    }
}
