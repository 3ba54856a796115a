/*
 * Stateless decisions for a Wi-Fi web share screen, each computed only from its arguments and the
 * private source constant. They gate entry on Wi-Fi being enabled, classify Wi-Fi status, choose
 * between the transfer route and the connect hint, and decide whether a selection is armed on
 * entry or cleared on exit. They also build the share URL once an address, a listening server and
 * a legal port are present, and scan network interfaces for tun0 or ppp0.
 */
package com.share.anyshare.it.webshare;

import java.util.Collections;
import java.util.List;

/** Pure policy for the Wi-Fi Web Share entry flow and the ready URL. */
public final class WifiWebSharePolicy {
    public static final long ADDRESS_RETRY_DELAY_MS = 1000L;

    private static final int WIFI_WEB_SHARE_SOURCE = 1;

    public enum GateFailure {
        WIFI_DISABLED
    }

    public enum Route {
        WEB_CONNECT_HINT,
        WEB_TRANSFER
    }

    public enum WifiStatus {
        WIFI_OFF,
        WIFI_DISCONNECTED,
        WIFI_CONNECTED
    }

    public static final class InterfaceState {
        private final String name;
        private final boolean up;
        private final boolean hasAddress;

        public InterfaceState(String name, boolean up, boolean hasAddress) {
            this.name = name;
            this.up = up;
            this.hasAddress = hasAddress;
        }

        public String name() {
            return name;
        }

        public boolean up() {
            return up;
        }

        public boolean hasAddress() {
            return hasAddress;
        }
    }

    private WifiWebSharePolicy() {
    }

    /**
     * Null means no gate failure, so callers must treat a null result as a pass; only a disabled
     * Wi-Fi yields WIFI_DISABLED.
     */
    public static GateFailure of1Code4Failure(boolean wifiEnabled) {
        return wifiEnabled ? null : GateFailure.WIFI_DISABLED;
    }

    /** An address that still needs a retry, a server not listening or an illegal port yields no URL. */
    public static String readyUrl(String address, boolean listening, int port) {
        if (addressNeedsRetry(address) || !listening || port < 1 || port > 65535) {
            return null;
        }
        return "http://" + address + ":" + port;
    }

    /** A null or unspecified (0.0.0.0) address is not usable yet. */
    public static boolean addressNeedsRetry(String address) {
        return address == null || "0.0.0.0".equals(address);
    }

    public static Route route(int selectedItemCount, boolean entry, int source) {
        // Supplies false for fromScanner.
        return route(selectedItemCount, entry, source, false);
    }

    public static Route route(
            int selectedItemCount,
            boolean entry,
            int source,
            boolean fromScanner) {
        // Transfer needs at least one selected item plus either the entry flag or a source equal
        // to the web share constant; for example 3 items, entry false, source 1 gives
        // WEB_TRANSFER, while 0 items gives the hint whatever the flags.
        return selectedItemCount > 0 && (entry || source == WIFI_WEB_SHARE_SOURCE)
                ? Route.WEB_TRANSFER
                : Route.WEB_CONNECT_HINT;
    }

    public static WifiStatus wifiStatus(boolean wifiEnabled, boolean networkConnected) {
        // A connected network wins over the enabled flag, so (false, true) still reports
        // WIFI_CONNECTED.
        if (networkConnected) {
            return WifiStatus.WIFI_CONNECTED;
        }
        return wifiEnabled ? WifiStatus.WIFI_DISCONNECTED : WifiStatus.WIFI_OFF;
    }

    public static boolean shouldArmSelection(int selectedItemCount, int source) {
        return selectedItemCount > 0 && source == WIFI_WEB_SHARE_SOURCE;
    }

    public static boolean shouldReturnToMainOnExit(boolean entry) {
        return entry;
    }

    /**
     * Selection is kept only for a non-entry visit from the web share source, the same source for
     * which shouldArmSelection arms it.
     */
    public static boolean shouldClearSelectionOnExit(boolean entry, int source) {
        return entry || source != WIFI_WEB_SHARE_SOURCE;
    }

    /** A tun0 or ppp0 interface that is up and has an address calls for a VPN warning. */
    public static boolean isVpnWarningRequired(List<InterfaceState> interfaces) {
        if (interfaces == null || interfaces.isEmpty()) {
            return false;
        }
        // Null entries and interfaces that are down or lack an address are skipped; the first
        // matching name returns true.
        for (InterfaceState state : interfaces) {
            if (state == null || !state.up() || !state.hasAddress()) {
                continue;
            }
            if ("tun0".equals(state.name()) || "ppp0".equals(state.name())) {
                return true;
            }
        }
        return false;
    }

    public static List<InterfaceState> emptyInterfaces() {
        // The returned list is immutable.
        return Collections.emptyList();
    }
}
