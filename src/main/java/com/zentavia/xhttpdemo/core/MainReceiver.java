package com.zentavia.xhttpdemo.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zentavia.xhttpdemo.core.tunnel.TunnelManagerHelper;

/**
 * Receives the notification's Stop action and stops the tunnel as the Stop button does.
 */
public final class MainReceiver extends BroadcastReceiver {
    /**
     * A notification Stop intent must carry exactly this action; any other intent, or null, is
     * ignored.
     */
    public static final String ACTION_STOP = "sshtunnelservicestop";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            TunnelManagerHelper.stopXHttpSsh(context);
        }
    }
}
