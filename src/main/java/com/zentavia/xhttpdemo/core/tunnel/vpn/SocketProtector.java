package com.zentavia.xhttpdemo.core.tunnel.vpn;

import android.net.VpnService;

import java.net.Socket;

/**
 * Keeps the tunnel's own sockets out of the VPN while TunnelVpnService runs.
 */
public final class SocketProtector {
    private static volatile VpnService vpnService;
    private static volatile boolean processBypassConfigured;

    private SocketProtector() {
    }

    static void setVpnService(VpnService service, boolean bypassConfigured) {
        vpnService = service;
        processBypassConfigured = service != null && bypassConfigured;
    }

    public static boolean isVpnServiceReady() {
        return vpnService != null;
    }

    /**
     * False when no VPN runs or the platform refuses; the app's package may still be outside the
     * VPN (isProcessBypassConfigured).
     */
    public static boolean protect(Socket socket) {
        VpnService service = vpnService;
        return service != null && service.protect(socket);
    }

    public static boolean isProcessBypassConfigured() {
        return processBypassConfigured;
    }
}
