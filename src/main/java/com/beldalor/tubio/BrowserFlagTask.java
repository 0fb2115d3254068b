package com.beldalor.tubio;

public final class BrowserFlagTask
    implements Runnable
{

    public final BrowserActivity.FlagHandler owner;
    public final boolean flag;

    public BrowserFlagTask(BrowserActivity.FlagHandler owner, boolean flag)
    {
        this.owner = owner;
        this.flag = flag;
    }

    /**
     * Passes the flag captured at construction to its owner through FlagHandler.applyFlag.
     */
    @Override
    public final void run()
    {
        BrowserActivity.FlagHandler.applyFlag(owner, flag);
    }
}
