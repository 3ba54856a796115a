/*
 * Pure helpers that decide when the invite can be shown and build the two strings it shares: a
 * plain HTTP link to the APK served on the hotspot address, and a Wi-Fi QR payload. Both builders
 * return null rather than a partial string when their inputs fail the address, port or SSID
 * checks, so callers can simply test for null.
 */
package com.share.anyshare.it.invite.hotspot;

import java.util.Locale;

final class InviteHotspotPresentation {
    /**
     * A leading slash is needed because apkUrl appends this directly after the port. Spaces are
     * removed from the name so the path needs no URL escaping.
     */
    static final String APK_PATH ="/"+"Share Lite".replace(" ","") + ".apk";

    private InviteHotspotPresentation() {}

    
    /**
     * All four conditions must hold. The two flags come from the caller, while the address and
     * port are validated here.
     */
    static boolean canShowReady(boolean hotspotStarted, boolean serverListening, String address, int actualPort) {
        return hotspotStarted && serverListening && isValidIpv4(address) && isValidPort(actualPort);
    }

    
    static String apkUrl(String address, int actualPort) {
        if (!isValidIpv4(address) || !isValidPort(actualPort)) return null;
        return "http://" + address + ":" + actualPort + APK_PATH;
    }

    
    /**
     * A null or empty passphrase yields an open-network payload (T:nopass) with no P field;
     * otherwise the payload is WPA. Example: SSID a;b with passphrase x gives
     * WIFI:T:WPA;S:a\;b;P:x;;.
     */
    static String wifiQrPayload(String ssid, String passphrase) {
        if (ssid == null || ssid.isEmpty()) return null;
        return passphrase == null || passphrase.isEmpty()
                ? String.format(Locale.ENGLISH, "WIFI:T:nopass;S:%s;;", escape(ssid))
                : String.format(Locale.ENGLISH, "WIFI:T:WPA;S:%s;P:%s;;", escape(ssid), escape(passphrase));
    }

    
    static boolean isValidIpv4(String value) {
        if (value == null) return false;
        // The limit of -1 keeps trailing empty parts, so 1.2.3. splits into four parts with an
        // empty last one and is rejected below instead of slipping through.
        final String[] parts = value.split("\\.", -1);
        if (parts.length != 4) return false;
        final int[] octets = new int[4];
        for (int i = 0; i < parts.length; i++) {
            final String part = parts[i];
            // At most three digits keeps parseInt far from overflow. Leading zeros are accepted,
            // so 010 reads as 10.
            if (part.isEmpty() || part.length() > 3) return false;
            for (int position = 0; position < part.length(); position++) {
                if (!Character.isDigit(part.charAt(position))) return false;
            }
            final int octet = Integer.parseInt(part);
            if (octet > 255) return false;
            octets[i] = octet;
        }
        final int first = octets[0];
        return first != 0 && first != 127 && first < 224;
    }

    private static String escape(String value) {
        final StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char ch = value.charAt(i);
            // Backslash-prefixes every character that is special in the WIFI: QR syntax, so a
            // field value cannot end its field early.
            if (ch == '\\' || ch == ';' || ch == ',' || ch == ':' || ch == '"') escaped.append('\\');
            escaped.append(ch);
        }
        return escaped.toString();
    }

    private static boolean isValidPort(int port) {
        return port >= 1 && port <= 65535;
    }
}
