package com.zentavia.xhttpdemo.core.logger;

/**
 * Connection levels reported through SkStatus; only LEVEL_NOTCONNECTED and LEVEL_AUTH_FAILED
 * mean that no tunnel is running.
 */
public enum ConnectionStatus {
    /**
     * fail() stores name() as the state string, so renaming a constant changes what listeners
     * receive.
     */
    LEVEL_START,
    LEVEL_CONNECTING,
    LEVEL_AUTH,
    LEVEL_CONNECTED,
    LEVEL_RECONNECTING,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED
}
