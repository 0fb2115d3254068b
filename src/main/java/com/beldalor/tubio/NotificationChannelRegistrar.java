package com.beldalor.tubio;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Passes the channel to NotificationManager.createNotificationChannel, which needs API 26 or
 * later.
 */
public abstract class NotificationChannelRegistrar {
    public static void register(NotificationManager notificationManager, NotificationChannel notificationChannel) {
        notificationManager.createNotificationChannel(notificationChannel);
    }
}
