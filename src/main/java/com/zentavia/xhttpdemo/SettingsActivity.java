/*
 * Edits the tunnel connection settings (server, port, username, password, SNI, XHTTP host, path
 * and TLS switch) and writes them back once they pass validation. onCreate binds the views, then
 * loadConfiguration fills them from the private preferences and from the application's session
 * password. On save, fields are checked in a fixed order. Only when every check passes are the
 * preferences written, the session password replaced and RESULT_OK returned before the screen
 * closes.
 */
package com.zentavia.xhttpdemo;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zentavia.xhttpdemo.core.config.Settings;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;

public final class SettingsActivity extends AppCompatActivity {
    private Settings settings;

    private EditText serverField;
    private EditText portField;
    private EditText usernameField;
    private EditText passwordField;
    private EditText sniField;
    private EditText xhttpHostField;
    private EditText pathField;
    private SwitchMaterial xhttpTlsSwitch;
    private TextInputLayout passwordLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        WindowInsetsHelper.apply(this, R.id.settings_root);

        settings = new Settings(this);
        bindViews();
        loadConfiguration();

        findViewById(R.id.back).setOnClickListener(view -> finish());
        findViewById(R.id.save_settings).setOnClickListener(view -> saveConfiguration());
    }

    private void bindViews() {
        serverField = findViewById(R.id.server);
        portField = findViewById(R.id.port);
        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        sniField = findViewById(R.id.sni);
        xhttpHostField = findViewById(R.id.xhttp_host);
        pathField = findViewById(R.id.xhttp_path);
        xhttpTlsSwitch = findViewById(R.id.xhttp_tls);
        passwordLayout = findViewById(R.id.password_layout);
    }

    private void loadConfiguration() {
        serverField.setText(settings.getPrivString("sshServer"));
        portField.setText(settings.getPrivString("sshPort"));
        usernameField.setText(settings.getPrivString("sshUser"));
        sniField.setText(settings.getPrivString("xhttpSni"));
        xhttpHostField.setText(settings.getPrivString("xhttpHost"));
        pathField.setText(settings.getPrivString("xhttpPath"));
        // The TLS switch is on unless the stored value is exactly "0", so an unset or unexpected
        // value counts as enabled.
        xhttpTlsSwitch.setChecked(!"0".equals(settings.getPrivString("xhttpTls")));

        // The password is kept only in memory for the current session.
        DemoApplication application = (DemoApplication) getApplication();
        passwordField.setText(application.getSessionPassword());
        // The helper text shows whether a password is already held for this session or explains
        // how the password is stored.
        passwordLayout.setHelperText(application.hasSessionPassword()
            ? getString(R.string.password_loaded_for_session)
            : getString(R.string.password_storage_notice));
    }

    private void saveConfiguration() {
        String server = text(serverField);
        String port = text(portField);
        String username = text(usernameField);
        // The password is not trimmed, unlike the other fields, so leading or trailing spaces stay
        // part of it.
        String password = rawText(passwordField);
        // The path is normalized before the emptiness check, so a path that normalizes to empty is
        // rejected.
        String path = ConfigUtils.normalizePath(text(pathField));
        // Checks run in the order server, port, username, password, path. The first failure shows
        // a long toast, focuses that field and returns before anything is written.
        if (server.isEmpty()) {
            showError(R.string.error_server_required);
            serverField.requestFocus();
            return;
        }
        if (!ConfigUtils.isValidPort(port)) {
            showError(R.string.error_port_invalid);
            portField.requestFocus();
            return;
        }
        if (username.isEmpty()) {
            showError(R.string.error_username_required);
            usernameField.requestFocus();
            return;
        }
        DemoApplication application = (DemoApplication) getApplication();
        if (password.isEmpty()) {
            showError(R.string.error_password_required);
            passwordField.requestFocus();
            return;
        }
        if (path.isEmpty()) {
            showError(R.string.error_path_required);
            pathField.requestFocus();
            return;
        }

        // SNI and XHTTP host are saved as typed, even when empty. The local SOCKS port is always
        // written as "1080", whatever was stored before.
        settings.getPrefsPrivate().edit()
            .putString("sshServer", server)
            .putString("sshPort", port)
            .putString("sshUser", username)
            .putString("localSocksPort", "1080")
            .putString("xhttpSni", text(sniField))
            .putString("xhttpHost", text(xhttpHostField))
            .putString("xhttpPath", path)
            .putString("xhttpTls", xhttpTlsSwitch.isChecked() ? "1" : "0")
            .apply();
        // The session password is updated only after every check has passed, so a rejected save
        // leaves the earlier password in place.
        application.setSessionPassword(password);

        // Only a successful save reports RESULT_OK. The back button finishes without setting a
        // result.
        setResult(RESULT_OK);
        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void showError(int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the trimmed field text, or "" when getText() is null, so callers never see null.
     */
    private static String text(EditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    private static String rawText(EditText field) {
        return field.getText() == null ? "" : field.getText().toString();
    }
}
