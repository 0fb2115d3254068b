package com.beldalor.tubio;

public final class BrowserCallTask
    implements Runnable
{

    public final BrowserActivity activity;
    public final String value;

    public BrowserCallTask(BrowserActivity activity, String value)
    {
        this.activity = activity;
        this.value = value;
    }

    /**
     * Calls BrowserActivity.setAudioSource with the activity and value fixed at construction.
     */
    @Override
    public final void run()
    {
        BrowserActivity.setAudioSource(activity, value);
    }
}
