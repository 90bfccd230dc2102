/*
 * Keeps two private preference files and reads tunnel settings from them with fixed fallbacks.
 * getPrivString serves string settings from the first file, with a per-key default for three keys.
 * The typed getters read the second file, and two of them clamp the stored number into a range.
 * Several getters return constant values whatever is stored. setDefaultConfig writes into both
 * files the same values the getters fall back to.
 */
package com.zentavia.xhttpdemo.core.config;

import android.content.Context;
import android.content.SharedPreferences;

public final class Settings implements SettingsConstants {

    private final SharedPreferences privatePrefs;
    private final SharedPreferences vpnPrefs;

    public Settings(Context ctx) {
        // Switching to the application context means the instance keeps no reference to the
        // component that created it.
        ctx = ctx.getApplicationContext();
        privatePrefs = ctx.getSharedPreferences(
                "xhttp_demo_private",
                Context.MODE_PRIVATE
        );
        vpnPrefs = ctx.getSharedPreferences(
                "xhttp_demo_vpn",
                Context.MODE_PRIVATE
        );
    }

    public String getPrivString(String key) {
        // Any key other than the three checked below falls back to an empty string. For example,
        // getPrivString(XHTTP_PATH_KEY) with nothing stored returns "/ssh".
        String def = "";
        if (PORTA_LOCAL_KEY.equals(key)) {
            def = "1080";
        }
        if (XHTTP_PATH_KEY.equals(key)) {
            def = "/ssh";
        }
        if (XHTTP_TLS_KEY.equals(key)) {
            def = "1";
        }
        return privatePrefs.getString(key, def);
    }

    public SharedPreferences getPrefsPrivate() {
        return privatePrefs;
    }

    public SharedPreferences getVpnPrefs() {
        return vpnPrefs;
    }

    public int getMaximoThreadsSocks() {
        // A stored 0 or negative count becomes 1, so at least one thread is reported. The default
        // is 8.
        return Math.max(1, vpnPrefs.getInt(MAXIMO_THREADS_KEY, 8));
    }

    public int getSSHPinger() {
        // A stored negative value becomes 0, while 0 itself passes through unchanged. The default
        // is 3.
        return Math.max(0, vpnPrefs.getInt(PINGER_KEY, 3));
    }

    public boolean getIsDisabledDelaySSH() {
        // This is a constant, not read from preferences, as are the bypass, filter and tethering
        // getters below.
        return true;
    }

    public boolean ssh_compression() {
        return vpnPrefs.getBoolean(SSH_COMPRESSION, false);
    }

    public boolean getDisableIpv6Tunnel() {
        return vpnPrefs.getBoolean(DISABLE_IPV6_TUNNEL_KEY, true);
    }

    public boolean getVpnDnsForward() {
        return vpnPrefs.getBoolean(DNSFORWARD_KEY, true);
    }

    public String getVpnDnsResolver() {
        return vpnPrefs.getString(DNSRESOLVER_KEY, "1.1.1.1");
    }

    public String getVpnDnsResolverSecondary() {
        return vpnPrefs.getString(DNSRESOLVER_SECONDARY_KEY, "1.0.0.1");
    }

    public boolean getVpnUdpForward() {
        return vpnPrefs.getBoolean(UDPFORWARD_KEY, true);
    }

    public String getVpnUdpResolver() {
        return vpnPrefs.getString(UDPRESOLVER_KEY, "127.0.0.1:7300");
    }

    public String[] getVpnBypassList() {
        return new String[]{};
    }

    public boolean getIsFilterBypassMode() {
        return false;
    }

    public String[] getFilterApps() {
        return new String[]{};
    }

    public boolean getIsTetheringSubnet() {
        return false;
    }

    /**
     * Stored values are overwritten with the same defaults the getters use. apply() updates memory
     * at once and writes to disk in the background. SSH_COMPRESSION is not written here, so it
     * keeps its false fallback.
     */
    public static void setDefaultConfig(Context ctx) {
        Settings config = new Settings(ctx);
        config.privatePrefs.edit()
                .putString(PORTA_LOCAL_KEY, "1080")
                .putString(XHTTP_PATH_KEY, "/ssh")
                .putString(XHTTP_TLS_KEY, "1")
                .apply();
        config.vpnPrefs.edit()
                .putBoolean(UDPFORWARD_KEY, true)
                .putString(UDPRESOLVER_KEY, "127.0.0.1:7300")
                .putBoolean(DNSFORWARD_KEY, true)
                .putString(DNSRESOLVER_KEY, "1.1.1.1")
                .putString(DNSRESOLVER_SECONDARY_KEY, "1.0.0.1")
                .putBoolean(DISABLE_IPV6_TUNNEL_KEY, true)
                .putInt(MAXIMO_THREADS_KEY, 8)
                .putInt(PINGER_KEY, 3)
                .apply();
    }

}
