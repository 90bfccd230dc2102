/*
 * Robolectric tests that drive the app's screens through their views: the main summary and Start
 * button, the settings and VPN settings forms with their checks, the log list with its filter,
 * copy and clear, and a few ConfigUtils rules. Values pass between screens through the preferences
 * behind Settings, and saveSettings hands the settings result back to MainActivity by hand.
 * TunnelTest reuses text and saveSettings.
 */
package com.zentavia.xhttpdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zentavia.xhttpdemo.core.XHttpSshService;
import com.zentavia.xhttpdemo.core.config.Settings;
import com.zentavia.xhttpdemo.core.logger.SkStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearLog() {
        // SkStatus keeps its log in static state that outlives a test, so each test starts from an
        // empty log and the item counts below hold.
        SkStatus.clearLog();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Replaces the field's whole text in one call, as a paste would, rather than typing key by
     * key.
     */
    static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Opens the settings screen from MainActivity, fills it and saves; the result goes back to main. */
    static void saveSettings(ActivityController<MainActivity> main, String server, String port, String user,
                             String password, String sni, String host, String path, boolean tls) {
        main.get().findViewById(R.id.open_settings).performClick();
        // open_settings starts SettingsActivity for a result. Its intent is taken so the settings
        // screen is built with that same intent and the result can be matched to it.
        Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        try (ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, intent).setup()) {
            SettingsActivity s = c.get();
            type(s, R.id.server, server);
            type(s, R.id.port, port);
            type(s, R.id.username, user);
            type(s, R.id.password, password);
            type(s, R.id.sni, sni);
            type(s, R.id.xhttp_host, host);
            type(s, R.id.xhttp_path, path);
            ((SwitchMaterial) s.findViewById(R.id.xhttp_tls)).setChecked(tls);
            s.findViewById(R.id.save_settings).performClick();
            // The screen finishes only when every check passes, so bad input fails here rather
            // than at the summary checks later.
            assertTrue(s.isFinishing());
            // Robolectric does not carry a result between separate controllers, so it is delivered
            // to MainActivity here, and the main screen then shows the new values.
            shadowOf(main.get()).receiveResult(intent, shadowOf(s).getResultCode(), null);
        }
    }

    @Test
    public void firstLaunchWritesDefaultsAndShowsThem() {
        Settings settings = new Settings(app);
        // Defaults are in place before any screen opens: local SOCKS port 1080 in the private
        // preferences and a pinger entry in the VPN ones.
        assertEquals("1080", settings.getPrefsPrivate().getString("localSocksPort", null));
        assertTrue(settings.getVpnPrefs().contains("pingerSSH"));
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(XHttpSshService.NOTIFICATION_CHANNEL_ID));
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity main = c.get();
            // With no server and port saved, each part shows as a dash around the colon, and the
            // username as a single dash.
            assertEquals("—:—", text(main, R.id.summary_server));
            assertEquals("—", text(main, R.id.summary_username));
            assertEquals("/ssh", text(main, R.id.summary_xhttp_path));
            assertEquals("automatic", text(main, R.id.summary_tls_mode));
            assertEquals("Disconnected", text(main, R.id.status));
            assertEquals("Start", text(main, R.id.start_stop));
        }
        // later launches keep the user's edits
        settings.getPrefsPrivate().edit().putString("xhttpPath", "/edited").apply();
        // Calling onCreate again acts as a later launch: the defaults must not overwrite a value
        // the user has changed.
        app.onCreate();
        assertEquals("/edited", settings.getPrivString("xhttpPath"));
    }

    @Test
    public void settingsAreSavedAndShownOnReturn() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            // The password keeps its spaces. The path "tunnel/" loses its trailing slash and gains
            // a leading one, and TLS off shows as "disabled".
            saveSettings(c, "example.org", "8443", "alice", " pw ", "front.example", "cdn.example", "tunnel/", false);
            assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
            MainActivity main = c.get();
            assertEquals("example.org:8443", text(main, R.id.summary_server));
            assertEquals("alice", text(main, R.id.summary_username));
            assertEquals("front.example", text(main, R.id.summary_sni));
            assertEquals("cdn.example", text(main, R.id.summary_xhttp_host));
            assertEquals("/tunnel", text(main, R.id.summary_xhttp_path));
            assertEquals("disabled", text(main, R.id.summary_tls_mode));
            // The password is also kept in the application for the running session.
            assertEquals(" pw ", ((DemoApplication) app).getSessionPassword());
        }
        // a new start of the app loads the saved password
        try (ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup()) {
            assertEquals(" pw ", text(c.get(), R.id.password));
        }
    }

    @Test
    public void settingsChecksStopAtTheFirstBadField() {
        try (ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup()) {
            SettingsActivity s = c.get();
            // With every field empty, the server is the first check, and the failing field also
            // takes focus.
            s.findViewById(R.id.save_settings).performClick();
            assertEquals("Enter the server", ShadowToast.getTextOfLatestToast());
            assertTrue(s.findViewById(R.id.server).isFocused());
            type(s, R.id.server, "example.org");
            // 70000 is above 65535, so the port check fails even though the value is a number.
            type(s, R.id.port, "70000");
            s.findViewById(R.id.save_settings).performClick();
            assertEquals("The port must be a number from 1 to 65535", ShadowToast.getTextOfLatestToast());
            assertTrue(s.findViewById(R.id.port).isFocused());
            type(s, R.id.port, "443");
            type(s, R.id.username, "u");
            s.findViewById(R.id.save_settings).performClick();
            assertEquals("Enter the password", ShadowToast.getTextOfLatestToast());
            type(s, R.id.password, "p");
            // A path of only a slash and spaces is trimmed to "/" rather than emptied, and the
            // empty SNI and host fields pass.
            type(s, R.id.xhttp_path, " / ");
            s.findViewById(R.id.save_settings).performClick();
            assertEquals("/", new Settings(app).getPrivString("xhttpPath"));
            assertTrue(s.isFinishing());
        }
    }

    @Test
    public void startWithoutUsableSettingsOpensSettings() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            // Start checks the same fields as the settings screen: with nothing saved it reports
            // the server and opens settings for a result.
            c.get().findViewById(R.id.start_stop).performClick();
            assertEquals("Enter the server", ShadowToast.getTextOfLatestToast());
            assertEquals(SettingsActivity.class.getName(),
                    shadowOf(c.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
            // Writing the preferences directly fills server, port and user but leaves the password
            // unset.
            new Settings(app).getPrefsPrivate().edit().putString("sshServer", "h").putString("sshPort", "1")
                    .putString("sshUser", "u").apply();
            c.get().findViewById(R.id.start_stop).performClick();
            assertEquals("Enter the SSH password before starting", ShadowToast.getTextOfLatestToast());
            assertEquals(SettingsActivity.class.getName(),
                    shadowOf(c.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
            // Neither press started a service, so the tunnel never begins without a password.
            assertTrue(shadowOf(app).getNextStartedService() == null);
        }
    }

    @Test
    public void vpnSettingsAreCheckedSavedAndReloaded() {
        try (ActivityController<VpnSettingsActivity> c = Robolectric.buildActivity(VpnSettingsActivity.class).setup()) {
            VpnSettingsActivity v = c.get();
            SwitchMaterial dns = v.findViewById(R.id.use_custom_dns);
            // Turning custom DNS off disables the resolver fields, and turning it back on enables
            // them.
            dns.setChecked(false);
            assertFalse(v.findViewById(R.id.dns_primary).isEnabled());
            dns.setChecked(true);
            assertTrue(v.findViewById(R.id.dns_primary).isEnabled());
            type(v, R.id.dns_primary, "9.9.9.9");
            type(v, R.id.dns_secondary, "8.8.8.8");
            ((SwitchMaterial) v.findViewById(R.id.enable_udpgw)).setChecked(true);
            // A host with no port is rejected, and the screen stays open.
            type(v, R.id.udpgw_address, "127.0.0.1");
            ((SwitchMaterial) v.findViewById(R.id.enable_ipv6)).setChecked(true);
            v.findViewById(R.id.save_vpn_settings).performClick();
            assertEquals("The UDP gateway must be host:port", ShadowToast.getTextOfLatestToast());
            assertFalse(v.isFinishing());
            type(v, R.id.udpgw_address, "127.0.0.1:7300");
            v.findViewById(R.id.save_vpn_settings).performClick();
            assertTrue(v.isFinishing());
        }
        try (ActivityController<VpnSettingsActivity> c = Robolectric.buildActivity(VpnSettingsActivity.class).setup()) {
            VpnSettingsActivity v = c.get();
            assertEquals("9.9.9.9", text(v, R.id.dns_primary));
            assertEquals("8.8.8.8", text(v, R.id.dns_secondary));
            assertEquals("127.0.0.1:7300", text(v, R.id.udpgw_address));
            // The IPv6 switch is stored inverted, as disableIpv6Tunnel, so checked means false
            // there.
            assertTrue(((SwitchMaterial) v.findViewById(R.id.enable_ipv6)).isChecked());
            assertFalse(new Settings(app).getDisableIpv6Tunnel());
            // On a reopened screen with custom DNS on, an empty primary resolver is refused and
            // takes focus.
            type(v, R.id.dns_primary, "");
            v.findViewById(R.id.save_vpn_settings).performClick();
            assertEquals("Enter the primary DNS server", ShadowToast.getTextOfLatestToast());
            assertTrue(v.findViewById(R.id.dns_primary).isFocused());
        }
    }

    @Test
    public void logsScreenFiltersCopiesAndClears() {
        SkStatus.logInfo("first info");
        SkStatus.logDebug("a debug line");
        try (ActivityController<LogsActivity> c = Robolectric.buildActivity(LogsActivity.class).setup()) {
            LogsActivity logs = c.get();
            RecyclerView list = logs.findViewById(R.id.log_list);
            // Debug lines are hidden by default, so only the info line of the two is listed.
            assertEquals(1, list.getAdapter().getItemCount());
            ((SwitchMaterial) logs.findViewById(R.id.show_debug_logs)).setChecked(true);
            assertEquals(2, list.getAdapter().getItemCount());
            SkStatus.logError("<b>live</b> error");
            // A new log item reaches the list through the main looper, so it shows only after the
            // looper has been idled.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, list.getAdapter().getItemCount());

            logs.findViewById(R.id.copy_logs).performClick();
            String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip()
                    .getItemAt(0).getText().toString();
            // The copied text has one "[LEVEL] message" entry per item, with HTML tags removed
            // from the message.
            assertTrue(copied, copied.contains("[INFO] first info") && copied.contains("[DEBUG] a debug line")
                    && copied.contains("[ERROR] live error"));
            assertEquals("Logs copied", ShadowToast.getTextOfLatestToast());

            logs.findViewById(R.id.clear_logs).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Clear empties both the list and the SkStatus buffer, so copying afterwards finds
            // nothing.
            assertEquals(0, list.getAdapter().getItemCount());
            assertEquals(0, SkStatus.getlogbuffer().length);
            logs.findViewById(R.id.copy_logs).performClick();
            assertEquals("No logs to copy", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void configUtilsRules() {
        // A blank path normalizes to empty, while repeated trailing slashes are removed and a
        // leading slash is added.
        assertEquals("", ConfigUtils.normalizePath("  "));
        assertEquals("/api", ConfigUtils.normalizePath("api//"));
        assertFalse(ConfigUtils.isValidPort("0"));
        // A port must be plain digits within range, so a leading space fails, and so does 0.
        assertFalse(ConfigUtils.isValidPort(" 80"));
        // An unbracketed IPv6 host followed by a port passes, while an empty host or an empty port
        // fails.
        assertTrue(ConfigUtils.isHostPort("::1:8080"));
        assertFalse(ConfigUtils.isHostPort(":53"));
        assertFalse(ConfigUtils.isHostPort("host:"));
        // formatHostPort brackets an IPv6 host so its colons stay apart from the port's.
        assertEquals("[::1]:22", ConfigUtils.formatHostPort("::1", "22"));
    }
}
