/*
 * Runs an SSH tunnel as a foreground service. Each start command posts a status notification. If
 * no tunnel thread is alive, it then starts a TunnelManagerThread with the password from the
 * intent extra. State changes reported through SkStatus rewrite the notification text, and local
 * broadcasts with the STOP or RESTART action end the service or ask the manager to reconnect. The
 * manager's stop listener, the STOP broadcast and onDestroy all end up in stopTunnel, and onCreate
 * registers the receiver and listener that onDestroy removes.
 */
package com.zentavia.xhttpdemo.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentavia.xhttpdemo.core.logger.ConnectionStatus;
import com.zentavia.xhttpdemo.core.logger.SkStatus;
import com.zentavia.xhttpdemo.core.tunnel.TunnelManagerThread;

public final class XHttpSshService extends Service implements SkStatus.StateListener {

    public static final String EXTRA_SSH_PASSWORD = "ssh_password";
    public static final String TUNNEL_SSH_STOP_SERVICE = XHttpSshService.class.getName() + ".STOP";
    public static final String TUNNEL_SSH_RESTART_SERVICE = XHttpSshService.class.getName() + ".RESTART";
    public static final String NOTIFICATION_CHANNEL_ID = "xhttp_ssh_status";
    public static final int NOTIFICATION_ID = 7001;

    /**
     * Bound to the main looper so that finishService can run its teardown on the thread that runs
     * the service's lifecycle callbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TunnelManagerThread tunnelManager;
    private Thread tunnelThread;
    /**
     * Set by registerControlReceiver, so onDestroy only unregisters a receiver that was actually
     * registered.
     */
    private boolean receiverRegistered;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        XHttpSshCore.init(this);
        registerControlReceiver();
        SkStatus.addStateListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before the password check, so a start with no password still enters the
        // foreground state before it removes the notification and stops.
        ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                buildNotification(getString(R.string.state_starting)),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        );

        // While a tunnel thread is alive, later start commands are ignored and their password
        // extra is never read.
        if (tunnelThread == null || !tunnelThread.isAlive()) {
            String password = intent == null ? null : intent.getStringExtra(EXTRA_SSH_PASSWORD);
            if (password == null || password.isEmpty()) {
                SkStatus.logError("SSH password was not supplied");
                stopForeground(STOP_FOREGROUND_REMOVE);
                // stopSelf(startId) does nothing if a newer start command has arrived since this
                // one.
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            startTunnel(password);
        }

        // The service is not restarted after being killed, because a restart would have no intent
        // and so no password.
        return START_NOT_STICKY;
    }

    /**
     * Synchronized with stopTunnel so that the manager and thread fields change together.
     */
    private synchronized void startTunnel(String password) {
        tunnelManager = new TunnelManagerThread(mainHandler, this, password);
        tunnelManager.setOnStopClientListener(this::finishService);
        tunnelThread = new Thread(tunnelManager, "xhttp-ssh-manager");
        tunnelThread.start();
    }

    /**
     * Both fields are cleared before anything else. A second call, for example from onDestroy
     * after finishService, finds them null and does nothing.
     */
    private synchronized void stopTunnel() {
        TunnelManagerThread manager = tunnelManager;
        tunnelManager = null;
        if (manager != null) {
            manager.stopAll();
        }
        Thread thread = tunnelThread;
        tunnelThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * The stop listener may be called from the tunnel thread, so the teardown and stopSelf are
     * posted to the main handler.
     */
    private void finishService() {
        mainHandler.post(() -> {
            stopTunnel();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        });
    }

    @Override
    public void onDestroy() {
        stopTunnel();
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(controlReceiver);
            receiverRegistered = false;
        }
        SkStatus.removeStateListener(this);
        super.onDestroy();
    }

    private Notification buildNotification(String status) {
        // This is null when the package has no launcher activity, and then the notification has no
        // tap action.
        Intent launchOpenIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent openPendingIntent = null;
        if (launchOpenIntent != null) {
            launchOpenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request codes 1 and 2 keep this PendingIntent and the stop PendingIntent distinct,
            // so FLAG_UPDATE_CURRENT on one cannot overwrite the other.
            openPendingIntent = PendingIntent.getActivity(
                    this,
                    1,
                    launchOpenIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(
                this,
                2,
                new Intent(this, MainReceiver.class).setAction(MainReceiver.ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_cloud_black_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(status)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .addAction(R.drawable.ic_power_settings_new_black_24dp, getString(R.string.stop), stopPendingIntent);
        if (openPendingIntent != null) {
            builder.setContentIntent(openPendingIntent);
        }
        return builder.build();
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        String message;
        // getString throws for an invalid resource id such as 0. In that case the raw state string
        // is shown instead.
        try {
            message = getString(localizedResId);
        } catch (Exception ignored) {
            message = state;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Reposting with the foreground NOTIFICATION_ID replaces the existing notification
            // rather than adding a new one.
            manager.notify(NOTIFICATION_ID, buildNotification(message));
        }
    }

    /**
     * Receives only local broadcasts sent through LocalBroadcastManager within this app.
     */
    private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            if (TUNNEL_SSH_STOP_SERVICE.equals(intent.getAction())) {
                finishService();
            } else if (TUNNEL_SSH_RESTART_SERVICE.equals(intent.getAction())) {
                TunnelManagerThread manager = tunnelManager;
                if (manager != null) {
                    // reconnectSSH runs on its own thread to keep it off the main thread on which
                    // onReceive is called. The manager is read once, so a concurrent stopTunnel
                    // cannot turn it into null between the check and the call.
                    new Thread(manager::reconnectSSH, "xhttp-manual-reconnect").start();
                }
            }
        }
    };

    private void registerControlReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(TUNNEL_SSH_STOP_SERVICE);
        filter.addAction(TUNNEL_SSH_RESTART_SERVICE);
        LocalBroadcastManager.getInstance(this).registerReceiver(controlReceiver, filter);
        receiverRegistered = true;
    }
}
