/*
 * Writes default settings once, on the first launch only, and then keeps the stored SSH password
 * in memory. It also initialises the tunnel core. Activities read and change the password through
 * the session accessors, which keep the in-memory copy and the private preferences in step.
 */
package com.zentavia.xhttpdemo;

import android.app.Application;
import android.content.SharedPreferences;

import com.zentavia.xhttpdemo.core.XHttpSshCore;
import com.zentavia.xhttpdemo.core.config.Settings;

public final class DemoApplication extends Application {
    private static final String BOOTSTRAP_PREFS = "demo_bootstrap";
    private static final String DEFAULTS_CREATED = "defaults_created";

    private Settings settings;
    /**
     * volatile so that a password set on one thread is seen by reads on another.
     */
    private volatile String savedPassword = "";

    @Override public void onCreate() {
        super.onCreate();
        SharedPreferences bootstrap = getSharedPreferences(BOOTSTRAP_PREFS, MODE_PRIVATE);
        // The flag is kept in its own preferences file so defaults are written once and later
        // edits aren't overwritten on each start.
        if (!bootstrap.getBoolean(DEFAULTS_CREATED, false)) {
            Settings.setDefaultConfig(this);
            bootstrap.edit().putBoolean(DEFAULTS_CREATED, true).apply();
        }
        settings = new Settings(this);
        savedPassword = settings.getPrivString("sshPass");
        XHttpSshCore.init(this);
    }

    String getSessionPassword() { return savedPassword; }
    void setSessionPassword(String password) {
        // null is stored as "", so getSessionPassword never returns null and hasSessionPassword
        // only tests for emptiness.
        savedPassword = password == null ? "" : password;
        settings.getPrefsPrivate().edit().putString("sshPass", savedPassword).apply();
    }
    boolean hasSessionPassword() { return savedPassword != null && !savedPassword.isEmpty(); }
}
