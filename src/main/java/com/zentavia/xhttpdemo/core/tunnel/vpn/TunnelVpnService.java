/*
 * Builds the VPN interface from the saved VPN settings and hands its descriptor to Tun2Socks,
 * pointed at the local SOCKS port. The static runningService lets stop() reach the live instance,
 * and SocketProtector is given the service once the interface exists and cleared when it closes.
 * closeInterface is the one teardown path, reached from stop(), from a failed start and from
 * onDestroy.
 */
package com.zentavia.xhttpdemo.core.tunnel.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.zentavia.xhttpdemo.core.R;
import com.zentavia.xhttpdemo.core.config.Settings;
import com.zentavia.xhttpdemo.core.config.SettingsConstants;
import com.zentavia.xhttpdemo.core.logger.SkStatus;

import java.io.IOException;

import tun2socks.Tun2Socks;

/**
 * The VPN interface: all traffic but the app's own goes to tun2socks, which hands it to the SOCKS
 * relay on the local port; started by the tunnel once SSH is up and stopped with it.
 */
public final class TunnelVpnService extends VpnService {
    private static final String VPN_ADDRESS = "10.10.10.1";
    private static final String VPN_ADDRESS6 = "fd10:10:10::1";
    private static final int VPN_MTU = 1500;

    private static volatile TunnelVpnService runningService;
    private ParcelFileDescriptor tunInterface;

    public static void start(Context context) {
        context.startService(new Intent(context, TunnelVpnService.class));
    }

    public static void stop() {
        // Read once into a local, so a concurrent closeInterface clearing the field cannot leave
        // the null check and the calls looking at different values.
        TunnelVpnService service = runningService;
        if (service != null) {
            service.closeInterface();
            service.stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start command while an interface is held does nothing, so no second tun device
        // is created.
        if (tunInterface == null) {
            try {
                establish();
            } catch (Exception e) {
                SkStatus.logError(getString(R.string.failedvpn, String.valueOf(e.getMessage())));
                closeInterface();
                stopSelf();
            }
        }
        // START_NOT_STICKY: if the system kills the process, the service is not restarted on its
        // own.
        return START_NOT_STICKY;
    }

    private void establish() throws IOException {
        Settings settings = new Settings(this);
        Builder builder = new Builder()
                .setSession(getString(R.string.app_name))
                .setMtu(VPN_MTU)
                .addAddress(VPN_ADDRESS, 24)
                .addRoute("0.0.0.0", 0);
        if (settings.getVpnDnsForward()) {
            builder.addDnsServer(settings.getVpnDnsResolver().trim());
            String secondary = settings.getVpnDnsResolverSecondary().trim();
            // The secondary resolver is optional: a blank value adds no second DNS server.
            if (!secondary.isEmpty()) builder.addDnsServer(secondary);
        }
        if (!settings.getDisableIpv6Tunnel()) {
            builder.addAddress(VPN_ADDRESS6, 64).addRoute("::", 0);
        }
        try {
            // The tunnel's own sockets (XHTTP to the server) stay outside the VPN.
            builder.addDisallowedApplication(getPackageName());
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
        ParcelFileDescriptor tun = builder.establish();
        // Builder.establish returns null when the app has not been prepared for VPN, that is,
        // without the user's consent.
        if (tun == null) throw new IOException("VPN permission not granted");
        tunInterface = tun;
        runningService = this;
        SocketProtector.setVpnService(this);
        // udpgw stays null when UDP forwarding is off, and the log line then leaves out the
        // gateway.
        String udpgw = settings.getVpnUdpForward() ? settings.getVpnUdpResolver().trim() : null;
        Tun2Socks.start(tun, VPN_MTU, "127.0.0.1:" + settings.getPrivString(SettingsConstants.PORTA_LOCAL_KEY), udpgw);
        SkStatus.logInfo("VPN interface up" + (udpgw != null ? ", UDP gateway " + udpgw : ""));
    }

    private synchronized void closeInterface() {
        if (runningService == this) runningService = null;
        SocketProtector.setVpnService(null);
        // Returning here when no interface is held means a second call, such as stop() followed by
        // onDestroy, skips Tun2Socks.stop and the close.
        if (tunInterface == null) return;
        Tun2Socks.stop();
        try {
            tunInterface.close();
        } catch (IOException ignored) {
        }
        tunInterface = null;
    }

    @Override
    public void onDestroy() {
        closeInterface();
        super.onDestroy();
    }
}
