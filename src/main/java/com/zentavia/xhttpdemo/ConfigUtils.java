/*
 * Validates and formats the saved connection settings for display. Paths gain a leading slash and
 * lose trailing ones, ports must parse to 1–65535, and host:port strings are split at their last
 * colon. Blank values show as an em dash placeholder.
 */
package com.zentavia.xhttpdemo;

/**
 * Lightweight validation and formatting helpers for the XHTTP demo settings.
 */
final class ConfigUtils {
    private ConfigUtils() {
    }

    /**
     * Example: " api/v1// " trims to "api/v1//", gains a slash to become "/api/v1//", then loses
     * trailing slashes to give "/api/v1". A lone "/" stays "/" because the loop stops at length 1,
     * and null or blank input gives "".
     */
    static String normalizePath(String value) {
        if (value == null || value.trim().isEmpty()) return "";
        value = value.trim();
        if (!value.startsWith("/")) value = "/" + value;
        while (value.length() > 1 && value.endsWith("/"))
            value = value.substring(0, value.length() - 1);
        return value;
    }

    static boolean isValidPort(String value) {
        try {
            // Null, blank or non-numeric text makes parseInt throw NumberFormatException, which is
            // reported as invalid.
            int port = Integer.parseInt(value);
            return port >= 1 && port <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static boolean isHostPort(String value) {
        if (value == null || value.trim().isEmpty()) return false;
        value = value.trim();
        // Splitting at the last colon lets "::1:7300" take 7300 as its port. A separator at index
        // 0 rejects ":7300", and one at the end rejects "host:".
        int separator = value.lastIndexOf(':');
        return separator > 0 && separator != value.length() - 1 && isValidPort(value.substring(separator + 1));
    }

    static String displayValue(String value) {
        return value == null || value.trim().isEmpty() ? "—" : value.trim();
    }

    static String formatHostPort(String host, String port) {
        String displayHost = displayValue(host);
        // Bracket bare IPv6 addresses so the port separator stays unambiguous.
        if (displayHost.contains(":") && !displayHost.startsWith("[") && !"—".equals(displayHost))
            displayHost = "[" + displayHost + "]";
        // Example: host "fe80::1" with port "22" gives "[fe80::1]:22", while a blank port gives
        // "host:—".
        return displayHost + ":" + displayValue(port);
    }
}
