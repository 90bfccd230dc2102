/*
 * Home screen that summarises the saved connection settings and starts or stops the tunnel.
 * Starting goes through requestVpnAndConnect, which validates the settings, requires a session
 * password and gets VPN consent. It then reaches startTunnel, which logs a summary and passes the
 * password to TunnelManagerHelper. While started, the activity listens to SkStatus state changes
 * to update the status text and the button's start/stop role. Returning from either settings
 * screen refreshes the summary.
 */
package com.zentavia.xhttpdemo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zentavia.xhttpdemo.core.config.Settings;
import com.zentavia.xhttpdemo.core.logger.ConnectionStatus;
import com.zentavia.xhttpdemo.core.logger.SkStatus;
import com.zentavia.xhttpdemo.core.tunnel.TunnelManagerHelper;
import com.google.android.material.button.MaterialButton;

public final class MainActivity extends AppCompatActivity implements SkStatus.StateListener {
    private static final int NOTIFICATION_PERMISSION_REQUEST = 42;

    private Settings settings;
    private TextView statusView, serverValue, usernameValue, sniValue, hostValue, pathValue, tlsModeValue, xhttpTlsValue;
    private MaterialButton startStopButton;
    /**
     * Mirrors the latest state update. The click handler also checks SkStatus.isTunnelActive() so
     * a running tunnel can be stopped before any update arrives here.
     */
    private boolean tunnelActive;

    /**
     * Launchers are registered as field initialisers because registerForActivityResult must be
     * called before the activity reaches the started state.
     */
    private final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> refreshSummary());
    private final ActivityResultLauncher<Intent> vpnPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Only RESULT_OK continues. Cancelling the system consent dialog shows a toast
                // instead.
                if (result.getResultCode() == RESULT_OK) startTunnel();
                else Toast.makeText(this, R.string.vpn_permission_required, Toast.LENGTH_LONG).show();
            });

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WindowInsetsHelper.apply(this, R.id.main_root);
        settings = new Settings(this);
        bindViews();

        startStopButton.setOnClickListener(v -> {
            if (tunnelActive || SkStatus.isTunnelActive()) TunnelManagerHelper.stopXHttpSsh(this);
            else requestVpnAndConnect();
        });
        findViewById(R.id.open_settings).setOnClickListener(v -> openSettings());
        findViewById(R.id.open_vpn_settings).setOnClickListener(v -> settingsLauncher.launch(
                new Intent(this, VpnSettingsActivity.class)));
        findViewById(R.id.open_logs).setOnClickListener(v -> startActivity(new Intent(this, LogsActivity.class)));

        refreshSummary();
        requestNotificationPermissionIfNeeded();
    }

    @Override protected void onStart() {
        super.onStart();
        SkStatus.addStateListener(this);
        // Refreshing here as well as in the result callback keeps the summary current whenever the
        // screen becomes visible.
        refreshSummary();
    }

    @Override protected void onStop() { SkStatus.removeStateListener(this); super.onStop(); }

    private void bindViews() {
        statusView = findViewById(R.id.status);
        serverValue = findViewById(R.id.summary_server);
        usernameValue = findViewById(R.id.summary_username);
        sniValue = findViewById(R.id.summary_sni);
        hostValue = findViewById(R.id.summary_xhttp_host);
        pathValue = findViewById(R.id.summary_xhttp_path);
        tlsModeValue = findViewById(R.id.summary_tls_mode);
        xhttpTlsValue = findViewById(R.id.summary_xhttp_tls);
        startStopButton = findViewById(R.id.start_stop);
    }

    private void refreshSummary() {
        if (settings == null) return;
        String server = settings.getPrivString("sshServer");
        String port = settings.getPrivString("sshPort");
        String username = settings.getPrivString("sshUser");
        String sni = settings.getPrivString("xhttpSni");
        String host = settings.getPrivString("xhttpHost");
        String path = ConfigUtils.normalizePath(settings.getPrivString("xhttpPath"));
        // TLS counts as disabled only for exactly "0". Any other value shows automatic mode and
        // enabled.
        boolean tlsDisabled = "0".equals(settings.getPrivString("xhttpTls"));
        serverValue.setText(ConfigUtils.formatHostPort(server, port));
        usernameValue.setText(ConfigUtils.displayValue(username));
        sniValue.setText(ConfigUtils.displayValue(sni));
        hostValue.setText(ConfigUtils.displayValue(host));
        pathValue.setText(ConfigUtils.displayValue(path));
        tlsModeValue.setText(tlsDisabled ? R.string.tls_mode_disabled : R.string.tls_mode_automatic);
        xhttpTlsValue.setText(tlsDisabled ? R.string.disabled : R.string.enabled);
    }

    private void openSettings() { settingsLauncher.launch(new Intent(this, SettingsActivity.class)); }

    private void requestVpnAndConnect() {
        String validationError = validateSavedConfiguration();
        if (validationError != null) {
            Toast.makeText(this, validationError, Toast.LENGTH_LONG).show();
            openSettings();
            return;
        }
        DemoApplication application = (DemoApplication) getApplication();
        // The session password is checked before asking for VPN consent, so the user isn't sent
        // through the consent dialog only to be stopped afterwards.
        if (!application.hasSessionPassword()) {
            Toast.makeText(this, R.string.password_needed_for_session, Toast.LENGTH_LONG).show();
            openSettings();
            return;
        }
        // prepare returns null when consent is already granted, and otherwise returns an Intent
        // for the system consent dialog.
        Intent intent = VpnService.prepare(this);
        if (intent != null) vpnPermissionLauncher.launch(intent);
        else startTunnel();
    }

    private String validateSavedConfiguration() {
        String server = settings.getPrivString("sshServer").trim();
        String port = settings.getPrivString("sshPort").trim();
        String username = settings.getPrivString("sshUser").trim();
        String path = ConfigUtils.normalizePath(settings.getPrivString("xhttpPath"));
        // Checks run in a fixed order and only the first failure is reported. For example, an
        // empty server with a bad port gives only the server error.
        if (server.isEmpty()) return getString(R.string.error_server_required);
        if (!ConfigUtils.isValidPort(port)) return getString(R.string.error_port_invalid);
        if (username.isEmpty()) return getString(R.string.error_username_required);
        if (path.isEmpty()) return getString(R.string.error_path_required);
        if (settings.getVpnDnsForward() && settings.getVpnDnsResolver().trim().isEmpty())
            return getString(R.string.error_dns_primary_required);
        if (settings.getVpnUdpForward() && !ConfigUtils.isHostPort(settings.getVpnUdpResolver()))
            return getString(R.string.error_udpgw_invalid);
        return null;
    }

    private void startTunnel() {
        DemoApplication application = (DemoApplication) getApplication();
        String sshPassword = application.getSessionPassword();
        // Checked again because this method is also reached from the consent result, after the
        // earlier check.
        if (sshPassword.isEmpty()) {
            Toast.makeText(this, R.string.password_needed_for_session, Toast.LENGTH_LONG).show();
            openSettings();
            return;
        }

        String server = settings.getPrivString("sshServer");
        String port = settings.getPrivString("sshPort");
        String username = settings.getPrivString("sshUser");
        String sni = settings.getPrivString("xhttpSni");
        String host = settings.getPrivString("xhttpHost");
        String path = ConfigUtils.normalizePath(settings.getPrivString("xhttpPath"));
        boolean tlsDisabled = "0".equals(settings.getPrivString("xhttpTls"));
        statusView.setText(R.string.status_starting);
        SkStatus.logInfo("Server: " + ConfigUtils.formatHostPort(server, port));
        SkStatus.logInfo("XHTTP: SNI=" + ConfigUtils.displayValue(sni) +
                ", Host=" + ConfigUtils.displayValue(host) +
                ", Path=" + ConfigUtils.displayValue(path) +
                ", TLS=" + (tlsDisabled ? "off" : "on"));
        // Only the username is logged; the password goes straight to the tunnel start call.
        SkStatus.logInfo("SSH login: " + username + " (password hidden)");

        TunnelManagerHelper.startXHttpSsh(this, sshPassword);
    }

    @Override public void updateState(String state, String logMessage, int logId, ConnectionStatus level, Intent intent) {
        runOnUiThread(() -> {
            String text;
            // getString throws for an unknown resource id, and in that case the raw state string
            // is shown.
            try { text = getString(logId); } catch (Exception ignored) { text = state; }
            statusView.setText(text);
            // Every level other than not-connected or auth-failed counts as active, including
            // stages still connecting, so the button offers Stop during setup.
            tunnelActive = level != ConnectionStatus.LEVEL_NOTCONNECTED &&
                    level != ConnectionStatus.LEVEL_AUTH_FAILED;
            startStopButton.setText(tunnelActive ? R.string.stop : R.string.start);
        });
    }

    private void requestNotificationPermissionIfNeeded() {
        // The notification runtime permission exists only from API 33 (TIRAMISU). Older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION_REQUEST);
        }
    }
}
