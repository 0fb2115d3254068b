package com.beldalor.tubio;

// Referenced classes of package com.beldalor.tubio:
//            BrowserActivity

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
