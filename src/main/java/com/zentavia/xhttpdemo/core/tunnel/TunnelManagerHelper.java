/*
 * Starts and stops XHttpSshService. Start launches it as a foreground service carrying the
 * password. Stop sends a broadcast with the stop action through LocalBroadcastManager, so only
 * receivers registered there in the same process receive it.
 */
package com.zentavia.xhttpdemo.core.tunnel;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentavia.xhttpdemo.core.XHttpSshService;

public final class TunnelManagerHelper {
    private TunnelManagerHelper() {
    }

    /**
     * The password travels as an intent extra.
     */
    public static void startXHttpSsh(Context context, String password) {
        context.startForegroundService(new Intent(context, XHttpSshService.class)
                .putExtra(XHttpSshService.EXTRA_SSH_PASSWORD, password));
    }

    public static void stopXHttpSsh(Context context) {
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(XHttpSshService.TUNNEL_SSH_STOP_SERVICE));
    }
}
