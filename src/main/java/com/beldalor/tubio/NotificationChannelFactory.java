package com.beldalor.tubio;

import android.app.NotificationChannel;

/**
 * Wraps the NotificationChannel constructor. n is the importance level, and API 26 or later is
 * required.
 */
public abstract class NotificationChannelFactory {
    public static NotificationChannel create(String str, CharSequence charSequence, int n) {
        return new NotificationChannel(str, charSequence, n);
    }
}
