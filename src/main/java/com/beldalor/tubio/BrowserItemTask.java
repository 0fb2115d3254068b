package com.beldalor.tubio;

public final class BrowserItemTask
    implements Runnable
{

    public final BrowserActivity.DeviceHandler owner;
    public final RemoteDevice2 item;

    public BrowserItemTask(BrowserActivity.DeviceHandler handler, RemoteDevice2 device)
    {
        owner = handler;
        item = device;
    }

    /**
     * Passes the device captured at construction to DeviceHandler.handleDevice with its owner.
     */
    @Override
    public final void run()
    {
        BrowserActivity.DeviceHandler.handleDevice(owner, item);
    }
}
