/*
 * Decides whether a platform-reported SSID names the expected network, treating null, empty,
 * "<unknown ssid>" and a quoted empty string as unknown.
 */
package com.share.anyshare.it.connection;

/** Shared policy for deciding whether a platform SSID report names the descriptor network. */
final class NetworkName {
    private NetworkName() {
    }

    static boolean isKnown(String reported) {
        return reported != null && !reported.isEmpty() &&
                !"<unknown ssid>".equals(reported) && !"\"\"".equals(reported);
    }

    /**
     * Strips one pair of surrounding quotes before an exact comparison; "\"Home\"" and "Home" both
     * match "Home", and a null or empty expected name never matches.
     */
    static boolean matches(String reported, String expected) {
        if (!isKnown(reported) || expected == null || expected.isEmpty()) return false;
        String visible = reported;
        if (visible.length() >= 2 && visible.charAt(0) == '"' &&
                visible.charAt(visible.length() - 1) == '"')
            visible = visible.substring(1, visible.length() - 1);
        return visible.equals(expected);
    }
}
