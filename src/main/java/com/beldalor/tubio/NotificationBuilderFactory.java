/*
 * Creates a Notification.Builder bound to the given channel id, using the constructor introduced
 * in API 26.
 */
package com.beldalor.tubio;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilderFactory {
    
    public static Notification.Builder createChannelBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
