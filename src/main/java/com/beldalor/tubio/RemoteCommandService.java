package com.beldalor.tubio;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class RemoteCommandService extends IntentService
{
    private static RemoteCommandService instance;

    public RemoteCommandService()
    {
        super("com.beldalor.tubio.remote");
        // Set when the system constructs the service.
        instance = this;
    }

    @Override
    public void onHandleIntent(final Intent intent)
    {
        // onHandleIntent runs on a worker thread, so the intent is forwarded on the main looper.
        // It is dropped if there is no activity or the intent is null.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BrowserActivity activity = BrowserActivity.instance();
                if ((activity != null) && (intent != null))
                    activity.onNewIntent(intent);
            }
        });
    }
}
