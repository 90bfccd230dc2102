/*
 * Registers a silent, low-importance notification channel under XHttpSshService's channel ID, with
 * its name and description taken from string resources. XHttpSshService calls init from onCreate,
 * so the channel exists before the service posts its first foreground notification.
 */
package com.zentavia.xhttpdemo.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Creates the notification channel that XHttpSshService posts its foreground notification to.
 */
public final class XHttpSshCore {

    private XHttpSshCore() {}

    public static void init(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // With no NotificationManager, init returns without creating any channel.
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                XHttpSshService.NOTIFICATION_CHANNEL_ID,
                context.getString(R.string.channel_name_background),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(context.getString(R.string.channel_description_background));
        channel.setSound(null, null);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
    }
}
