package com.zentavia.xhttpdemo.core.tunnel.vpn;

import android.net.VpnService;

import java.net.Socket;

/**
 * Keeps the tunnel's own sockets out of the VPN while TunnelVpnService runs.
 */
public final class SocketProtector {
    /**
     * Volatile because TunnelVpnService writes it and the threads that open sockets read it.
     */
    private static volatile VpnService vpnService;

    private SocketProtector() {
    }

    static void setVpnService(VpnService service) {
        vpnService = service;
    }

    public static boolean isVpnServiceReady() {
        return vpnService != null;
    }

    /**
     * False when no VPN runs or the platform refuses; the app's package may still be outside the
     * VPN (isProcessBypassConfigured).
     */
    public static boolean protect(Socket socket) {
        // Read once into a local, so a concurrent setVpnService(null) cannot slip between the null
        // check and protect.
        VpnService service = vpnService;
        return service != null && service.protect(socket);
    }

    /** TunnelVpnService always leaves the app's own package outside the VPN. */
    public static boolean isProcessBypassConfigured() {
        return vpnService != null;
    }
}
