/*
 * Holds the string keys under which Settings and its callers store entries in SharedPreferences.
 * Some constants share a value, so they read and write the same entry.
 */
package com.zentavia.xhttpdemo.core.config;

public interface SettingsConstants {

    String PORTA_LOCAL_KEY = "localSocksPort";
    String UDPFORWARD_KEY = "udpForward";
    String UDPRESOLVER_KEY = "udpResolver";
    String DNSFORWARD_KEY = "dnsForward";
    String DNSRESOLVER_KEY = "dnsResolver";
    String DNSRESOLVER_SECONDARY_KEY = "dnsResolverSecondary";
    String DISABLE_IPV6_TUNNEL_KEY = "disableIpv6Tunnel";
    String MAXIMO_THREADS_KEY = "numberMaxThreadSocks";
    String PINGER_KEY = "pingerSSH";
    String SSH_COMPRESSION = "sshCompression";
    String SSH_PASSWORD_KEY = "sshPass";

    /**
     * This has the same value as SERVIDOR_KEY, and XHTTP_PORT_KEY has the same value as
     * SERVIDOR_PORTA_KEY, so each pair addresses one stored entry.
     */
    String XHTTP_ENDPOINT_KEY = "sshServer";
    String XHTTP_HOST_KEY = "xhttpHost";
    String CUSTOM_SNI = "xhttpSni";
    String XHTTP_PATH_KEY = "xhttpPath";
    String XHTTP_PORT_KEY = "sshPort";
    String XHTTP_TLS_KEY = "xhttpTls";
    String TLS12 = "tls12";

    /**
     * The deprecated names still resolve to the live keys, so code that uses them keeps reading
     * current data.
     */
    @Deprecated
    String SERVIDOR_KEY = "sshServer";
    String USUARIO_KEY = "sshUser";
    @Deprecated
    String SERVIDOR_PORTA_KEY = "sshPort";

    String SSH_HOST_KEY_PREFIX = "sshHostKey.";
}
