/*
 * Reads and writes the sl_browser cookie, which holds a random UUID identifying a browser. A value
 * is accepted only if, lower-cased, it matches the 8-4-4-4-12 hex UUID layout. Any missing or
 * malformed cookie therefore reads as null.
 */
package com.share.anyshare.it.webshare;

import java.util.Locale;
import java.util.UUID;

/** Helpers for the server-issued browser identity cookie. */
final class WebBrowserIdentity {
    static final String COOKIE_NAME = "sl_browser";

    private static final String UUID_PATTERN =
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    private WebBrowserIdentity() {
    }

    static String fromRequest(HttpRequest request) {
        return request == null ? null : fromCookieHeader(request.header("Cookie"));
    }

    /**
     * Returns the first sl_browser pair whose value passes validation. For example, "a=1;
     * sl_browser=bad; sl_browser=<uuid>" skips the bad value and returns the second. Items with no
     * '=' or an empty name are skipped.
     */
    static String fromCookieHeader(String header) {
        if (header == null || header.isEmpty()) return null;
        for (String item : header.split(";")) {
            int separator = item.indexOf('=');
            if (separator <= 0) continue;
            if (!COOKIE_NAME.equals(item.substring(0, separator).trim())) continue;
            String value = item.substring(separator + 1).trim();
            if (valid(value)) return value;
        }
        return null;
    }

    /**
     * Only the name=value pair before the first ';' is examined, so attributes such as Path or
     * HttpOnly never affect the result.
     */
    static String fromSetCookie(String header) {
        if (header == null || header.isEmpty()) return null;
        int attributes = header.indexOf(';');
        String pair = attributes < 0 ? header : header.substring(0, attributes);
        int separator = pair.indexOf('=');
        if (separator <= 0) return null;
        if (!COOKIE_NAME.equals(pair.substring(0, separator).trim())) return null;
        String value = pair.substring(separator + 1).trim();
        return valid(value) ? value : null;
    }

    static String generate() {
        return UUID.randomUUID().toString();
    }

    static String cookieHeader(String value) {
        // HttpOnly hides the cookie from page scripts, and Path=/ sends it on every path. With no
        // Expires or Max-Age, it is a session cookie.
        return COOKIE_NAME + "=" + value + "; Path=/; HttpOnly; SameSite=Lax";
    }

    private static boolean valid(String value) {
        // Lower-casing only for the match lets upper-case hex pass, while callers receive the
        // value in its original case.
        return value != null
                && value.toLowerCase(Locale.ROOT).matches(UUID_PATTERN);
    }
}
