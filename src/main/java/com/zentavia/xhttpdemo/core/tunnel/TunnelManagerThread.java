/*
 * Runs one tunnel session on its own thread: run starts the local SOCKS relay, connectSSH builds
 * the SSH link and puts a forwarder behind the relay, the VPN starts on the handler's thread, and
 * pingLoop holds the thread until stop. A lost link starts reconnectSSH on a new thread, which
 * replaces the connection while the relay keeps its port. Shared handles and running are guarded
 * by lock; running only goes from true to false, so an instance serves one session.
 */
package com.zentavia.xhttpdemo.core.tunnel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.ServerHostKeyVerifier;
import com.zentavia.xhttpdemo.core.R;
import com.zentavia.xhttpdemo.core.config.Settings;
import com.zentavia.xhttpdemo.core.config.SettingsConstants;
import com.zentavia.xhttpdemo.core.logger.ConnectionStatus;
import com.zentavia.xhttpdemo.core.logger.SkStatus;
import com.zentavia.xhttpdemo.core.tunnel.vpn.TunnelVpnService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * One tunnel session: SSH through an XHttpProxy, password login, SOCKS forwarding behind a
 * PersistentSocksRelay on the local SOCKS port, then the VPN. The thread stays alive while the
 * tunnel runs and pings the server every PINGER_KEY seconds.
 */
public final class TunnelManagerThread implements Runnable, ServerHostKeyVerifier {

    public interface OnStopClientListener {
        void onStop();
    }

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int KEX_TIMEOUT_MS = 20000;
    private static final long RECONNECT_DELAY_MS = 3000L;

    private final Handler mHandler;
    private final Context mContext;
    private final String mPassword;
    private final Settings mSettings;
    /**
     * Guards relay, proxy, connection, forwarder and changes of running; also the monitor pingLoop
     * waits on and shutdown notifies.
     */
    private final Object lock = new Object();

    private volatile boolean running = true;
    /**
     * Set when verifyServerHostKey refuses a changed key; reconnectSSH then gives up instead of
     * retrying.
     */
    private volatile boolean hostKeyRejected;
    private OnStopClientListener stopListener;
    private PersistentSocksRelay relay;
    private XHttpProxy proxy;
    private Connection connection;
    private DynamicPortForwarder forwarder;

    public TunnelManagerThread(Handler handler, Context context, String password) {
        mHandler = handler;
        mContext = context.getApplicationContext();
        mPassword = password;
        mSettings = new Settings(context);
    }

    public void setOnStopClientListener(OnStopClientListener listener) {
        stopListener = listener;
    }

    @Override
    public void run() {
        SkStatus.logInfo(R.string.starting_service_ssh);
        SkStatus.updateStateString("START", "", R.string.state_starting, ConnectionStatus.LEVEL_START);
        try {
            // A port setting that is not a number throws NumberFormatException, which the generic
            // catch reports as not connected.
            PersistentSocksRelay socksRelay = new PersistentSocksRelay(
                    Integer.parseInt(mSettings.getPrivString(SettingsConstants.PORTA_LOCAL_KEY).trim()));
            // A stop that came first wins and the relay is never started; publishing it under the
            // lock lets shutdown find and stop it.
            synchronized (lock) {
                if (!running) return;
                relay = socksRelay;
            }
            socksRelay.start();
            connectSSH();
        } catch (AuthFailedException e) {
            // AuthFailedException is an IOException, so it must be caught before the generic
            // clause to report LEVEL_AUTH_FAILED.
            fail(ConnectionStatus.LEVEL_AUTH_FAILED, e.getMessage());
            return;
        } catch (Exception e) {
            fail(ConnectionStatus.LEVEL_NOTCONNECTED, "SSH: " + e.getMessage());
            return;
        }
        // running is checked again on the handler's thread because a stop may come between posting
        // and running the task.
        mHandler.post(() -> {
            if (running) TunnelVpnService.start(mContext);
        });
        pingLoop();
    }

    private void pingLoop() {
        // With 0 or less, wait(0) blocks until shutdown's notifyAll and no ping is sent; with 30
        // the loop wakes every 30000 ms.
        int pingSeconds = mSettings.getSSHPinger();
        while (running) {
            synchronized (lock) {
                try {
                    lock.wait(pingSeconds > 0 ? pingSeconds * 1000L : 0L);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // Copied once so check and ping use the same connection even if a reconnect replaces
            // the field; a failed ping is only logged.
            Connection conn = connection;
            if (pingSeconds > 0 && running && conn != null) {
                try {
                    conn.ping();
                } catch (IOException e) {
                    SkStatus.logDebug("SSH ping failed: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Connects and logs in through a new XHttpProxy, then points the relay at a new SOCKS
     * forwarder. Throws AuthFailedException when the server refuses the password.
     */
    private void connectSSH() throws IOException {
        String server = mSettings.getPrivString(SettingsConstants.XHTTP_ENDPOINT_KEY).trim();
        int port = Integer.parseInt(mSettings.getPrivString(SettingsConstants.XHTTP_PORT_KEY).trim());
        String user = mSettings.getPrivString(SettingsConstants.USUARIO_KEY).trim();
        // TLS is on for any value except exactly "0".
        boolean useTls = !"0".equals(mSettings.getPrivString(SettingsConstants.XHTTP_TLS_KEY));

        SkStatus.updateStateString("CONNECTING", "", R.string.state_connecting, ConnectionStatus.LEVEL_CONNECTING);
        SkStatus.logInfo(R.string.conectssh, server, port);
        XHttpProxy xhttp = new XHttpProxy(server, port, useTls,
                mSettings.getPrivString(SettingsConstants.CUSTOM_SNI),
                mSettings.getPrivString(SettingsConstants.XHTTP_PATH_KEY),
                mSettings.getPrivString(SettingsConstants.XHTTP_HOST_KEY), mContext);
        Connection conn = new Connection(server, port);
        conn.setProxyData(xhttp);
        // Registered before the blocking connect so a stop during it can close proxy and
        // connection through closeSSH.
        synchronized (lock) {
            if (!running) throw new IOException("stopped");
            proxy = xhttp;
            connection = conn;
        }
        // The monitor captures this conn, letting onConnectionLost ignore callbacks from replaced
        // connections.
        conn.addConnectionMonitor(cause -> onConnectionLost(conn, cause));
        // sshlib takes the compression choice only before connect
        boolean compression = mSettings.ssh_compression();
        conn.setCompression(compression);
        conn.connect(this, CONNECT_TIMEOUT_MS, KEX_TIMEOUT_MS);

        SkStatus.updateStateString("AUTH", "", R.string.state_auth, ConnectionStatus.LEVEL_AUTH);
        if (!conn.authenticateWithPassword(user, mPassword)) {
            throw new AuthFailedException("SSH login refused for user " + user);
        }
        SkStatus.logInfo(R.string.state_auth_success);
        if (compression) SkStatus.logInfo(R.string.compressg);

        int socksPort = freeLoopbackPort();
        DynamicPortForwarder socks = conn.createDynamicPortForwarder(new InetSocketAddress("127.0.0.1", socksPort));
        // While running is true relay is set, since shutdown clears relay in the same block that
        // clears running; if stopped, the new forwarder is closed here because closeSSH may
        // already have run.
        synchronized (lock) {
            if (!running) {
                socks.close();
                throw new IOException("stopped");
            }
            forwarder = socks;
            relay.setBackendPort(socksPort);
            SkStatus.logDebug("SOCKS forwarding on 127.0.0.1:" + socksPort + " behind 127.0.0.1:" + relay.getListenPort());
        }
        SkStatus.updateStateString("CONNECTED", "", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
    }

    /**
     * The first key a host shows is stored under SSH_HOST_KEY_PREFIX + host; a different key later
     * is refused.
     */
    @Override
    public boolean verifyServerHostKey(String hostname, int port, String keyAlgorithm, byte[] serverHostKey) {
        // Stored as algorithm plus Base64 key, keyed by host name only, so the same host on
        // another port shares one entry.
        String key = keyAlgorithm + " " + Base64.encodeToString(serverHostKey, Base64.NO_WRAP);
        String prefKey = SettingsConstants.SSH_HOST_KEY_PREFIX + hostname;
        SharedPreferences prefs = mSettings.getPrefsPrivate();
        String known = prefs.getString(prefKey, "");
        // No stored key: the first key is trusted and saved asynchronously with apply.
        if (known.isEmpty()) {
            prefs.edit().putString(prefKey, key).apply();
            SkStatus.logInfo("SSH host key of " + hostname + " stored (" + keyAlgorithm + ")");
            return true;
        }
        if (known.equals(key)) return true;
        hostKeyRejected = true;
        SkStatus.logError("SSH host key of " + hostname + " has changed: connection refused");
        return false;
    }

    /** sshlib calls this also when connect fails; only a connection that was up (has its forwarder) is lost. */
    private void onConnectionLost(Connection conn, Throwable cause) {
        // Ignored after stop, for a replaced connection, and before the forwarder is set, which
        // covers failures during connect or login.
        synchronized (lock) {
            if (!running || conn != connection || forwarder == null) return;
        }
        SkStatus.logInfo(R.string.log_conection_lost);
        if (cause != null) SkStatus.logDebug("SSH: " + cause.getMessage());
        // A new thread, because reconnectSSH sleeps and closes the very connection whose callback
        // is running.
        new Thread(this::reconnectSSH, "xhttp-auto-reconnect").start();
    }

    /**
     * Replaces the SSH connection while the relay keeps its port; retries until it connects, the
     * login or host key is refused, or the tunnel stops.
     */
    public void reconnectSSH() {
        // Synchronised on this, not lock: concurrent reconnects run one at a time while stopAll
        // can still take lock during retry sleeps.
        synchronized (this) {
            if (!running) return;
            SkStatus.updateStateString("RECONNECTING", "", R.string.state_reconnecting, ConnectionStatus.LEVEL_RECONNECTING);
            SkStatus.logInfo(R.string.reconecti);
            closeSSH();
            while (running) {
                try {
                    connectSSH();
                    return;
                } catch (AuthFailedException e) {
                    fail(ConnectionStatus.LEVEL_AUTH_FAILED, e.getMessage());
                    return;
                } catch (IOException | IllegalStateException e) {
                    // IllegalStateException: sshlib's forwarder refuses a connection that dropped after login
                    closeSSH();
                    // A refused host key would be refused again, so the session ends instead of
                    // looping.
                    if (hostKeyRejected) {
                        fail(ConnectionStatus.LEVEL_NOTCONNECTED, "SSH: " + e.getMessage());
                        return;
                    }
                    SkStatus.logError("SSH reconnect failed: " + e.getMessage());
                    // Only the shown state differs; both branches retry after RECONNECT_DELAY_MS.
                    if (TunnelUtils.isNetworkOnline(mContext)) {
                        SkStatus.updateStateString("WAIT", "", R.string.state_waitconnectretry, ConnectionStatus.LEVEL_RECONNECTING);
                    } else {
                        SkStatus.logInfo(R.string.wnetwork);
                        SkStatus.updateStateString("NONETWORK", "", R.string.state_nonetwork, ConnectionStatus.LEVEL_RECONNECTING);
                    }
                    try {
                        Thread.sleep(RECONNECT_DELAY_MS);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        }
    }

    private void closeSSH() {
        DynamicPortForwarder socks;
        Connection conn;
        XHttpProxy xhttp;
        // Handles are taken and nulled under the lock but closed after it, so blocking closes do
        // not hold it; a second call closes nothing.
        synchronized (lock) {
            socks = forwarder;
            conn = connection;
            xhttp = proxy;
            forwarder = null;
            connection = null;
            proxy = null;
            if (relay != null) relay.clearBackendPort();
        }
        if (socks != null) socks.close();
        if (conn != null) conn.close();
        if (xhttp != null) xhttp.close();
    }

    /**
     * Ends the pinger, relay, forwarder, SSH connection, XHttpProxy and VPN; the state returns to
     * not-connected. Only the first call does anything.
     */
    public void stopAll() {
        // shutdown returns true only for the first of stopAll and fail, so just one reports the
        // final state.
        if (shutdown()) {
            SkStatus.logInfo(R.string.stopping_service_ssh);
            SkStatus.updateStateString("NOPROCESS", "", R.string.state_disconnected, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }

    private boolean shutdown() {
        PersistentSocksRelay socksRelay;
        synchronized (lock) {
            if (!running) return false;
            running = false;
            socksRelay = relay;
            relay = null;
            // Wakes pingLoop so run returns at once instead of after the next interval.
            lock.notifyAll();
        }
        TunnelVpnService.stop();
        closeSSH();
        if (socksRelay != null) socksRelay.stop();
        return true;
    }

    /**
     * The tunnel could not be built: it is torn down, the state shows why, and the service is
     * told to end.
     */
    private void fail(ConnectionStatus level, String reason) {
        if (!shutdown()) return;
        SkStatus.logError(reason);
        // The state string is the level's name, such as "LEVEL_AUTH_FAILED", with the reason as
        // message.
        SkStatus.updateStateString(level.name(), reason, R.string.state_disconnected, level);
        OnStopClientListener listener = stopListener;
        if (listener != null) listener.onStop();
    }

    private static int freeLoopbackPort() throws IOException {
        // Port 0 lets the OS pick a free loopback port; the socket is closed so the forwarder can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /**
     * An IOException subtype so connectSSH's throws clause covers it, while callers catch it first
     * to tell a refused login from other failures.
     */
    private static final class AuthFailedException extends IOException {
        AuthFailedException(String message) {
            super(message);
        }
    }
}
