package tun2socks;

import android.os.ParcelFileDescriptor;

/**
 * STAND-IN for tun2socks, the native packet engine that turns the VPN interface's IP packets into
 * SOCKS connections (and UDP through the UDP gateway). No served package has it, so this class
 * only keeps what the VPN service hands it; it moves no packets.
 */
public final class Tun2Socks {
    public static volatile ParcelFileDescriptor tunInterface;
    public static volatile String socksServer;
    public static volatile String udpgwServer;
    public static volatile int mtu;

    private Tun2Socks() {
    }

    /** udpgwServer is null when UDP is not forwarded. */
    public static void start(ParcelFileDescriptor tun, int mtu, String socksServer, String udpgwServer) {
        Tun2Socks.tunInterface = tun;
        Tun2Socks.mtu = mtu;
        Tun2Socks.socksServer = socksServer;
        Tun2Socks.udpgwServer = udpgwServer;
    }

    public static void stop() {
        tunInterface = null;
        socksServer = null;
        udpgwServer = null;
    }
}
