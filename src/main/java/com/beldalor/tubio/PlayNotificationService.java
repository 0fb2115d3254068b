package com.beldalor.tubio;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PlayNotificationService extends Service
{
    /**
     * Set in onCreate and never cleared here, so getInstance is null only before the first create.
     */
    private static PlayNotificationService instance;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent)
    {
        return null;
    }

    public static PlayNotificationService getInstance()
    {
        return instance;
    }

    public void stopForegroundNotification()
    {
        try
        {
            // true also removes the notification.
            stopForeground(true);
        }
        catch (Exception e)
        {
        }
    }

    public void startForegroundNotification(Notification notification)
    {
        try
        {
            // One fixed ID, so each start replaces the same notification.
            int NOTIFICATION_ID = 8713;
            startForeground(NOTIFICATION_ID, notification);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        try
        {
            // Stops the service when the app's task is swiped away.
            stopService(new Intent(this, getClass()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        super.onTaskRemoved(rootIntent);
    }
}
