package com.beldalor.tubio;

import android.app.NotificationChannel;

/**
 * Wraps the NotificationChannel constructor, which needs API 26 or later.
 */
public abstract class NotificationChannelFactory {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
