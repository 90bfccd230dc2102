/*
 * Edits the VPN options: custom DNS resolvers, a UDP gateway address and IPv6 tunnelling, all kept
 * in the VPN preferences. Values are loaded first and the field enabled-states set to match. Only
 * after that are the switch listeners attached, so they track later toggles. Saving validates only
 * the fields whose switch is on, then writes every value and closes with RESULT_OK.
 */
package com.zentavia.xhttpdemo;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zentavia.xhttpdemo.core.config.Settings;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class VpnSettingsActivity extends AppCompatActivity {
    private Settings settings;
    private SwitchMaterial customDnsSwitch;
    private EditText primaryDnsField;
    private EditText secondaryDnsField;
    private SwitchMaterial udpGatewaySwitch;
    private EditText udpGatewayField;
    private SwitchMaterial ipv6Switch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn_settings);
        WindowInsetsHelper.apply(this, R.id.vpn_settings_root);
        settings = new Settings(this);
        bindViews();
        loadConfiguration();
        // Listeners are attached after loadConfiguration, so the setChecked calls made during
        // loading do not trigger them. That load sets the initial state itself.
        customDnsSwitch.setOnCheckedChangeListener((compoundButton, checked) -> updateEnabledState());
        udpGatewaySwitch.setOnCheckedChangeListener((compoundButton, checked) -> updateEnabledState());
        findViewById(R.id.back).setOnClickListener(view -> finish());
        findViewById(R.id.save_vpn_settings).setOnClickListener(view -> saveConfiguration());
    }

    private void bindViews() {
        customDnsSwitch = findViewById(R.id.use_custom_dns);
        primaryDnsField = findViewById(R.id.dns_primary);
        secondaryDnsField = findViewById(R.id.dns_secondary);
        udpGatewaySwitch = findViewById(R.id.enable_udpgw);
        udpGatewayField = findViewById(R.id.udpgw_address);
        ipv6Switch = findViewById(R.id.enable_ipv6);
    }

    private void loadConfiguration() {
        customDnsSwitch.setChecked(settings.getVpnDnsForward());
        primaryDnsField.setText(settings.getVpnDnsResolver());
        secondaryDnsField.setText(settings.getVpnDnsResolverSecondary());
        udpGatewaySwitch.setChecked(settings.getVpnUdpForward());
        udpGatewayField.setText(settings.getVpnUdpResolver());
        // The switch shows IPv6 as enabled, while the stored flag records it as disabled, so the
        // value is inverted on load and again on save.
        ipv6Switch.setChecked(!settings.getDisableIpv6Tunnel());
        updateEnabledState();
    }

    /**
     * Disabling a field only blocks editing. Its text is kept and is still saved.
     */
    private void updateEnabledState() {
        primaryDnsField.setEnabled(customDnsSwitch.isChecked());
        secondaryDnsField.setEnabled(customDnsSwitch.isChecked());
        udpGatewayField.setEnabled(udpGatewaySwitch.isChecked());
    }

    private void saveConfiguration() {
        String primaryDns = text(primaryDnsField);
        String secondaryDns = text(secondaryDnsField);
        String udpGateway = text(udpGatewayField);
        // A primary DNS is required only when custom DNS is on. The secondary is optional and
        // never validated.
        if (customDnsSwitch.isChecked() && primaryDns.isEmpty()) {
            Toast.makeText(this, R.string.error_dns_primary_required, Toast.LENGTH_LONG).show();
            primaryDnsField.requestFocus();
            return;
        }
        // With the UDP gateway off, any text in its field is accepted and saved unchecked.
        if (udpGatewaySwitch.isChecked() && !ConfigUtils.isHostPort(udpGateway)) {
            Toast.makeText(this, R.string.error_udpgw_invalid, Toast.LENGTH_LONG).show();
            udpGatewayField.requestFocus();
            return;
        }
        // The DNS and gateway strings are written even when their switches are off, so they
        // reappear when the switch is turned back on.
        settings.getVpnPrefs().edit()
            .putBoolean("dnsForward", customDnsSwitch.isChecked())
            .putString("dnsResolver", primaryDns)
            .putString("dnsResolverSecondary", secondaryDns)
            .putBoolean("udpForward", udpGatewaySwitch.isChecked())
            .putString("udpResolver", udpGateway)
            .putBoolean("disableIpv6Tunnel", !ipv6Switch.isChecked())
            .apply();
        setResult(RESULT_OK);
        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
        finish();
    }

    private static String text(EditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }
}
