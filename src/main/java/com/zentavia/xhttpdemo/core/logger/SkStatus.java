/*
 * Keeps the tunnel's last state and a bounded log in static fields and passes every change to
 * registered listeners. TunnelManagerThread reports through updateStateString and the log methods;
 * views register listeners, and addStateListener replays the current state so a late listener
 * misses nothing. State fields use the class lock, the log uses logBuffer's own lock, and
 * listeners always run outside both.
 */
package com.zentavia.xhttpdemo.core.logger;

import android.content.Intent;

import com.zentavia.xhttpdemo.core.R;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide tunnel state and log buffer; listeners are called on the thread that logs or
 * changes the state.
 */
public final class SkStatus {

    public enum LogLevel {
        INFO(2), ERROR(-2), WARNING(1), VERBOSE(3), DEBUG(4);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }

        public int getInt() {
            return value;
        }

        /**
         * Linear search by constructor number; a number with no level, such as 0, gives null.
         */
        public static LogLevel getEnumByValue(int value) {
            for (LogLevel level : values()) {
                if (level.value == value) return level;
            }
            return null;
        }
    }

    public interface LogListener {
        void newLog(LogItem item);

        void onClear();
    }

    public interface StateListener {
        void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level, Intent intent);
    }

    /**
     * When the 1001st item arrives, newLogItem drops the oldest, so the buffer keeps the latest
     * 1000.
     */
    private static final int MAX_LOG_ENTRIES = 1000;

    private static final ArrayDeque<LogItem> logBuffer = new ArrayDeque<>();
    /**
     * Copy-on-write lets the notify loops run without a lock and lets a listener remove itself
     * during a callback.
     */
    private static final List<LogListener> logListeners = new CopyOnWriteArrayList<>();
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();

    private static String lastState = "NOPROCESS";
    private static String lastStateMessage = "";
    private static int lastStateResId = R.string.state_disconnected;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    private SkStatus() {
    }

    /**
     * Every level but these two counts as active, so START, CONNECTING and RECONNECTING already
     * return true.
     */
    public static boolean isTunnelActive() {
        ConnectionStatus level = lastLevel;
        return level != ConnectionStatus.LEVEL_NOTCONNECTED && level != ConnectionStatus.LEVEL_AUTH_FAILED;
    }

    /**
     * A new listener is told the current state at once.
     */
    public static void addStateListener(StateListener listener) {
        if (stateListeners.contains(listener)) return;
        stateListeners.add(listener);
        String state, message;
        int resId;
        ConnectionStatus level;
        // Read together under the same lock updateStateString writes under, so the replayed state
        // is never half old, half new.
        synchronized (SkStatus.class) {
            state = lastState;
            message = lastStateMessage;
            resId = lastStateResId;
            level = lastLevel;
        }
        listener.updateState(state, message, resId, level, null);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        synchronized (SkStatus.class) {
            lastState = state;
            lastStateMessage = message;
            lastStateResId = resId;
            lastLevel = level;
        }
        // Called on the caller's thread after the lock is released, always with a null intent.
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message, resId, level, null);
        }
    }

    public static void addLogListener(LogListener listener) {
        if (!logListeners.contains(listener)) logListeners.add(listener);
    }

    public static void removeLogListener(LogListener listener) {
        logListeners.remove(listener);
    }

    /**
     * A copy, oldest first; later logging leaves it unchanged.
     */
    public static LogItem[] getlogbuffer() {
        synchronized (logBuffer) {
            return logBuffer.toArray(new LogItem[0]);
        }
    }

    public static void clearLog() {
        synchronized (logBuffer) {
            logBuffer.clear();
        }
        for (LogListener listener : logListeners) listener.onClear();
    }

    public static void logInfo(String message) {
        newLogItem(new LogItem(LogLevel.INFO, message));
    }

    public static void logInfo(int resourceId, Object... args) {
        newLogItem(new LogItem(LogLevel.INFO, resourceId, args));
    }

    public static void logError(String message) {
        newLogItem(new LogItem(LogLevel.ERROR, message));
    }

    public static void logDebug(String message) {
        newLogItem(new LogItem(LogLevel.DEBUG, message));
    }

    private static void newLogItem(LogItem item) {
        synchronized (logBuffer) {
            logBuffer.addLast(item);
            while (logBuffer.size() > MAX_LOG_ENTRIES) logBuffer.removeFirst();
        }
        // Notified outside the lock so a slow listener does not hold up other loggers or readers
        // of the buffer.
        for (LogListener listener : logListeners) listener.newLog(item);
    }
}
