/*
 * End-to-end tests of Start, Stop and reconnect over real local sockets. An Apache SSHD server
 * runs on a free port, an XHttpRelay serves the XHTTP paths in front of it, and an echo server is
 * the final target, reached through the local SOCKS port. The app is driven through MainActivity,
 * but Robolectric only records the services it asks to start, so the tests build XHttpSshService
 * and TunnelVpnService from those intents themselves. Each test records every state change through
 * a listener, waits for results by polling, and checks Tun2Socks's static fields and the builder
 * calls recorded by ShadowVpnBuilder.
 */
package com.zentavia.xhttpdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zentavia.xhttpdemo.core.XHttpSshService;
import com.zentavia.xhttpdemo.core.config.Settings;
import com.zentavia.xhttpdemo.core.logger.ConnectionStatus;
import com.zentavia.xhttpdemo.core.logger.SkStatus;
import com.zentavia.xhttpdemo.core.tunnel.vpn.SocketProtector;
import com.zentavia.xhttpdemo.core.tunnel.vpn.TunnelVpnService;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import tun2socks.Tun2Socks;
import xhttpserver.XHttpRelay;

/** Jobs 4 to 6: Start, Stop and reconnect against the XHTTP relay stand-in and an in-process SSH server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class TunnelTest {
    /**
     * The only password the SSH server accepts, and only for the user alice.
     */
    private static final String PASSWORD = "s3cret-pw";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because the listener may be called from other threads while the test thread
     * reads the list.
     */
    private final List<ConnectionStatus> levels = new CopyOnWriteArrayList<>();
    private final SkStatus.StateListener recorder = (s, m, id, level, i) -> levels.add(level);
    private SshServer sshd;
    private XHttpRelay relay;
    private ServerSocket echo;
    private ActivityController<MainActivity> main;
    private ServiceController<XHttpSshService> service;
    private ServiceController<TunnelVpnService> vpn;
    private int socksPort;
    private int relayPort;

    static {
        // the device's trust store holds the certificate of /relay.p12, not that of /untrusted.p12
        System.setProperty("javax.net.ssl.trustStore", TunnelTest.class.getResource("/relay.p12").getPath());
        // Set in a static block so they are in place before the JVM first builds its default SSL
        // context, which reads these properties.
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @Before
    public void setUp() throws Exception {
        SkStatus.clearLog();
        ShadowVpnBuilder.calls.clear();
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, read back later through getPort, and the host
        // key is generated rather than loaded.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "alice".equals(user) && PASSWORD.equals(password));
        // Accepting all forwarding lets the tunnel open channels to the echo server.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        echo = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread echoThread = new Thread(() -> {
            // Accepts connections until tearDown closes the socket. Each connection gets its own
            // thread, which copies the input back until the client closes.
            while (!echo.isClosed()) {
                try {
                    Socket s = echo.accept();
                    new Thread(() -> {
                        try (Socket c = s) {
                            c.getInputStream().transferTo(c.getOutputStream());
                        } catch (Exception ignored) {
                        }
                    }).start();
                } catch (Exception ignored) {
                }
            }
        });
        // A daemon thread, so a blocked accept never keeps the JVM alive.
        echoThread.setDaemon(true);
        echoThread.start();
        // The port is free at this moment and is released at once, so the tunnel's SOCKS listener
        // can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            socksPort = free.getLocalPort();
        }
        // Added before the main screen is built. The listener gets the current state at once, so
        // levels starts with that state.
        SkStatus.addStateListener(recorder);
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        SkStatus.removeStateListener(recorder);
        // The VPN service is destroyed before the tunnel service, and the relay and SSH server
        // only after the app side has stopped.
        if (vpn != null) vpn.destroy();
        if (service != null) service.destroy();
        main.close();
        if (relay != null) relay.stop();
        sshd.stop(true);
        echo.close();
    }

    private void startRelay(boolean tls) throws Exception {
        // Port 0 asks for any free port, and the trusted key store is used when TLS is on.
        startRelay(tls ? "/relay.p12" : null, 0);
    }

    /** With a key store the relay speaks HTTPS with its certificate for front.example. */
    private void startRelay(String keyStore, int port) throws Exception {
        KeyStore keys = null;
        if (keyStore != null) {
            keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = getClass().getResourceAsStream(keyStore)) {
                keys.load(in, "changeit".toCharArray());
            }
        }
        relay = new XHttpRelay(new InetSocketAddress("127.0.0.1", port), "127.0.0.1", sshd.getPort(), "/ssh",
                keys, "changeit".toCharArray());
        relay.start();
        // Kept so the outage test can bring a new relay up on the same port.
        relayPort = relay.getPort();
    }

    /** Saves the settings on the settings screen and presses Start; the consent and the service are the host's part. */
    private void start(String password, boolean tls) {
        start(password, tls, "front.example");
    }

    private void start(String password, boolean tls, String sni) {
        // SNI and host only apply with TLS. Otherwise both are saved empty.
        ScreensTest.saveSettings(main, "127.0.0.1", String.valueOf(relayPort), "alice", password,
                tls ? sni : "", tls ? "cdn.example" : "", "/ssh", tls);
        // Written after saving, so the free port found in setUp replaces the default local port
        // before Start reads it.
        new Settings(app).getPrefsPrivate().edit().putString("localSocksPort", String.valueOf(socksPort)).apply();
        main.get().findViewById(R.id.start_stop).performClick();
        // After Start, the next activity started for a result is the VPN consent, answered here
        // with RESULT_OK.
        Intent consent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        shadowOf(main.get()).receiveResult(consent, Activity.RESULT_OK, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(XHttpSshService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run the started service, so it is built from the recorded intent
        // and given a start command.
        service = Robolectric.buildService(XHttpSshService.class, started).create().startCommand(0, 1);
    }

    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 30 s, idling the main looper each round so work posted there
        // runs before the check.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        StringBuilder log = new StringBuilder();
        for (com.zentavia.xhttpdemo.core.logger.LogItem item : SkStatus.getlogbuffer()) log.append('\n').append(item.getString(app));
        // On timeout the failure message lists every recorded state and the whole log.
        fail("timed out waiting for " + what + "; states " + levels + log);
    }

    private ConnectionStatus last() {
        // Throws IndexOutOfBoundsException while no state has been recorded.
        return levels.get(levels.size() - 1);
    }

    private long count(ConnectionStatus level) {
        return levels.stream().filter(level::equals).count();
    }

    private long logCount(String text) {
        return java.util.Arrays.stream(SkStatus.getlogbuffer()).filter(i -> i.getString(app).contains(text)).count();
    }

    private void awaitConnectedAndVpn() throws Exception {
        // the tunnel posts the VPN start to the main looper just after it reports connected
        await("connected", () -> count(ConnectionStatus.LEVEL_CONNECTED) > 0
                && shadowOf(app).peekNextStartedService() != null);
        assertEquals("Connected", ScreensTest.text(main.get(), R.id.status));
        assertEquals("Stop", ScreensTest.text(main.get(), R.id.start_stop));
        Intent vpnIntent = shadowOf(app).getNextStartedService();
        assertEquals(TunnelVpnService.class.getName(), vpnIntent.getComponent().getClassName());
        // Building and starting the VPN service runs establish, after which the protector is set
        // and Tun2Socks holds the interface and the SOCKS address.
        vpn = Robolectric.buildService(TunnelVpnService.class, vpnIntent).create().startCommand(0, 1);
        assertTrue(SocketProtector.isVpnServiceReady());
        assertNotNull(Tun2Socks.tunInterface);
        assertEquals("127.0.0.1:" + socksPort, Tun2Socks.socksServer);
    }

    private void assertSocksEcho() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Three separate connections, each going through the SOCKS port to the echo server,
            // show that new streams keep working, not only the first one.
            try (Socket s = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort)))) {
                s.setSoTimeout(20000);
                s.connect(new InetSocketAddress("127.0.0.1", echo.getLocalPort()), 20000);
                byte[] sent = ("echo " + i + " through the tunnel").getBytes(StandardCharsets.UTF_8);
                OutputStream out = s.getOutputStream();
                out.write(sent);
                out.flush();
                byte[] got = new byte[sent.length];
                // readFully blocks until all the sent bytes are back or the 20 s read timeout
                // ends.
                new DataInputStream(s.getInputStream()).readFully(got);
                assertEquals(new String(sent, StandardCharsets.UTF_8), new String(got, StandardCharsets.UTF_8));
            }
        }
    }

    private void assertStopped() throws Exception {
        await("not connected", () -> last() == ConnectionStatus.LEVEL_NOTCONNECTED);
        assertEquals("Disconnected", ScreensTest.text(main.get(), R.id.status));
        assertEquals("Start", ScreensTest.text(main.get(), R.id.start_stop));
        // Both services must have called stopSelf, and the VPN side must have cleared the
        // protector and the Tun2Socks interface.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(vpn.get()).isStoppedBySelf());
        assertFalse(SocketProtector.isVpnServiceReady());
        assertNull(Tun2Socks.tunInterface);
        // the listening socket is closed once its accept thread has left accept()
        await("the SOCKS port to refuse", () -> {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", socksPort), 2000);
                return false;
            } catch (ConnectException expected) {
                return true;
            } catch (java.io.IOException e) {
                // Other errors, such as a timeout, count as not yet refused, so the poll goes on.
                return false;
            }
        });
    }

    @Test
    public void startWithTlsCarriesSocksAndStopButtonEndsIt() throws Exception {
        // VPN settings for this run: two DNS resolvers, IPv6 on and SSH compression on, each
        // checked below.
        new Settings(app).getVpnPrefs().edit().putString("dnsResolver", "9.9.9.9")
                .putString("dnsResolverSecondary", "8.8.8.8").putBoolean("disableIpv6Tunnel", false)
                .putBoolean("sshCompression", true).apply();
        startRelay(true);
        start(PASSWORD, true);
        awaitConnectedAndVpn();
        assertTrue(ShadowVpnBuilder.calls.toString(), ShadowVpnBuilder.calls.containsAll(List.of(
                "dns 9.9.9.9", "dns 8.8.8.8", "route ::/0", "disallowed " + app.getPackageName())));
        assertEquals("127.0.0.1:7300", Tun2Socks.udpgwServer);
        assertSocksEcho();
        // The relay records each request as method, path and host, and the host here is the
        // configured one, not the server address.
        assertTrue(relay.requests.toString(), relay.requests.stream().anyMatch(r -> r.matches("GET /ssh/\\w+ cdn.example")));
        assertTrue(relay.requests.stream().anyMatch(r -> r.matches("POST /ssh/\\w+/0 cdn.example")));

        // the log screen shows the steps, never the password
        try (ActivityController<LogsActivity> logs = Robolectric.buildActivity(LogsActivity.class).setup()) {
            ((SwitchMaterial) logs.get().findViewById(R.id.show_debug_logs)).setChecked(true);
            logs.get().findViewById(R.id.copy_logs).performClick();
            String text = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
            assertTrue(text, text.contains("SSH login: alice (password hidden)") && text.contains("Logged in")
                    && text.contains("Iniciando XHTTP (TLS)") && text.contains("SSH compression enabled"));
            // The copied log must show the login steps but never contain the password itself.
            assertFalse(text.contains(PASSWORD));
        }

        main.get().findViewById(R.id.start_stop).performClick();
        assertStopped();
    }

    @Test
    public void tlsRefusesAnUntrustedCertificateAndOneForAnotherName() throws Exception {
        // This certificate is not in the trust store set in the static block, so the handshake
        // must fail before any request is made.
        startRelay("/untrusted.p12", 0);
        start(PASSWORD, true);
        await("refused while untrusted", () -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(relay.requests.toString(), relay.requests.isEmpty());
        // The first service and relay are ended before the second round reuses the same main
        // screen.
        service.destroy();
        relay.stop();

        startRelay(true);
        // A trusted certificate, but with an SNI other than the name it was issued for, must also
        // be refused.
        start(PASSWORD, true, "other.example");
        await("refused for another name", () -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, count(ConnectionStatus.LEVEL_CONNECTED));
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, last());
        // Each refused start logs one connection problem line.
        assertEquals(2, logCount("There was a problem while connecting"));
        assertTrue(relay.requests.toString(), relay.requests.isEmpty());
    }

    @Test
    public void startWithoutTlsAndNotificationStopEndsIt() throws Exception {
        // With UDP forwarding off, Tun2Socks gets no gateway. IPv6 is left at its default, under
        // which no IPv6 route is added.
        new Settings(app).getVpnPrefs().edit().putBoolean("udpForward", false).apply();
        startRelay(false);
        start(PASSWORD, false);
        awaitConnectedAndVpn();
        assertFalse(ShadowVpnBuilder.calls.contains("route ::/0"));
        assertNull(Tun2Socks.udpgwServer);
        assertSocksEcho();
        // With no host set, the request's host is the server address.
        assertTrue(relay.requests.stream().anyMatch(r -> r.matches("GET /ssh/\\w+ 127.0.0.1")));

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification's first action ends the tunnel, reaching the same stopped
        // state as the Stop button.
        notification.actions[0].actionIntent.send();
        assertStopped();
    }

    @Test
    public void restartBroadcastAndServerSideCloseReconnectOnTheSamePort() throws Exception {
        startRelay(false);
        start(PASSWORD, false);
        awaitConnectedAndVpn();
        assertSocksEcho();

        // The restart broadcast passes through the reconnecting state before connecting again.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(XHttpSshService.TUNNEL_SSH_RESTART_SERVICE));
        await("reconnect after RESTART", () -> count(ConnectionStatus.LEVEL_CONNECTED) > 1);
        assertTrue(count(ConnectionStatus.LEVEL_RECONNECTING) > 0);
        assertSocksEcho();

        // Closing every session on the server side must also lead to a new connection on the same
        // SOCKS port.
        sshd.getActiveSessions().forEach(s -> s.close(true));
        await("reconnect after the server closed", () -> count(ConnectionStatus.LEVEL_CONNECTED) > 2);
        assertSocksEcho();

        // an outage: the relay is gone for some seconds, then back on the same port
        long reconnecting = logCount("Reconnecting");
        // The outage: the relay stops and the sessions close, so reconnect attempts fail until a
        // relay is back on the same port six seconds later.
        relay.stop();
        sshd.getActiveSessions().forEach(s -> s.close(true));
        Thread.sleep(6000);
        startRelay(null, relayPort);
        await("reconnect after the outage", () -> count(ConnectionStatus.LEVEL_CONNECTED) > 3);
        assertSocksEcho();
        Thread.sleep(4000);
        assertSocksEcho();
        // Exactly four connections and one more Reconnecting log line: the outage must not start a
        // second reconnect cycle or an extra connection, even after the further four-second wait.
        assertEquals(4, count(ConnectionStatus.LEVEL_CONNECTED));
        assertEquals(reconnecting + 1, logCount("Reconnecting"));
    }

    @Test
    public void startWithNothingListeningEndsWithoutReconnecting() throws Exception {
        // A port that was free a moment ago, so nothing is listening on it when the tunnel
        // connects.
        try (ServerSocket free = new ServerSocket(0)) {
            relayPort = free.getLocalPort();
        }
        start(PASSWORD, false);
        await("stopped", () -> shadowOf(service.get()).isStoppedBySelf());
        // The extra second catches any state change that might follow the stop.
        Thread.sleep(1000);
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, last());
        assertEquals(0, count(ConnectionStatus.LEVEL_RECONNECTING));
        // A first connection that never succeeds ends the tunnel instead of entering the reconnect
        // path.
        assertEquals(0, logCount("SSH connection lost"));
    }

    @Test
    public void wrongPasswordEndsInAuthFailed() throws Exception {
        startRelay(false);
        start("wrong", false);
        await("auth failed", () -> last() == ConnectionStatus.LEVEL_AUTH_FAILED
                && shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Start", ScreensTest.text(main.get(), R.id.start_stop));
        assertEquals(0, count(ConnectionStatus.LEVEL_CONNECTED));
        // After an auth failure the tunnel no longer counts as active.
        assertFalse(SkStatus.isTunnelActive());
    }

    @Test
    public void changedHostKeyIsRefused() throws Exception {
        // A stored key under the host's name that differs from the server's generated key must
        // stop the connection, with one log line.
        new Settings(app).getPrefsPrivate().edit().putString("sshHostKey.127.0.0.1", "ssh-ed25519 AAAAother").apply();
        startRelay(false);
        start(PASSWORD, false);
        await("refused", () -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, last());
        assertEquals(0, count(ConnectionStatus.LEVEL_CONNECTED));
        assertEquals(1, logCount("host key of 127.0.0.1 has changed"));
    }
}
