/*
 * Decides which pre-connect checklist rows block a Web Share mode code, given a Snapshot of
 * permission and device state built by the caller. Every other method is built on passes, which
 * holds the per-row rule. firstMandatoryFailure and requiresChecklist scan EVALUATION_ORDER and
 * stop at the first failing mandatory row, while initialRows keeps every failing row in
 * DISPLAY_ORDER. refresh re-checks the rows kept from initialRows against a newer snapshot to
 * decide whether the flow may proceed (nextEnabled) and whether it may move on by itself
 * (autoContinue). All methods are static and keep no state between calls, so a new snapshot is
 * needed whenever device state may have changed.
 */
package com.share.anyshare.it.webshare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Readiness model for the Web Share pre-connect checklist.
 *
 * The policy uses no Android service; callers supply a {@link Snapshot} of the
 * current permission and system state, and the checklist rows are derived from
 * it in a fixed evaluation and display order.
 */
public final class ConnectionPrerequisitesPolicy {
    /**
     * Only these two codes turn on the hotspot- or Wi-Fi-specific rules in passes. Any other code
     * skips those rows but must pass BLUETOOTH.
     */
    public static final int CODE_HOTSPOT = 3;
    public static final int CODE_WIFI = 4;

    /**
     * The seven rows marked mandatory block the flow through firstMandatoryFailure and refresh's
     * nextEnabled. OVERLAY and NOTIFICATION failures are still listed by initialRows and only stop
     * autoContinue.
     */
    public enum Row {
        LOCATION(true), GPS(true), NEARBY(true),
        BLUETOOTH(true), WLAN(true), ALLOW_HOTSPOT(true),
        CLOSE_HOTSPOT(true), OVERLAY(false), NOTIFICATION(false);

        private final boolean mandatory;

        Row(boolean mandatory) {
            this.mandatory = mandatory;
        }

        public boolean mandatory() {
            return mandatory;
        }
    }

    /**
     * Immutable value of a mode code, an entry flag and a source int. equals and hashCode cover
     * all three fields, so routes built from the same values compare equal.
     */
    public static final class Route {
        private final int code;
        private final boolean entry;
        private final int source;

        public Route(int code, boolean entry, int source) {
            this.code = code;
            this.entry = entry;
            this.source = source;
        }

        public int code() {
            return code;
        }

        public boolean entry() {
            return entry;
        }

        public int source() {
            return source;
        }

        /**
         * Names the screen for this route's mode code, or null when the code
         * has no screen.
         */
        public String destinationClassName() {
            // Only codes 3 and 4 map to a screen. Any other code, including 1, yields null, so
            // callers must handle null.
            if (code == CODE_HOTSPOT) {
                return "WebShareActivity";
            }
            if (code == CODE_WIFI) {
                return "WifiModeActivity";
            }
            return null;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Route)) {
                return false;
            }
            Route that = (Route) other;
            return code == that.code && entry == that.entry
                    && source == that.source;
        }

        @Override
        public int hashCode() {
            // Combines the fields with the usual multiplier 31 and uses 1231 and 1237 for true and
            // false, as Boolean.hashCode does, so the result agrees with equals.
            int result = 31 + code;
            result = 31 * result + (entry ? 1231 : 1237);
            result = 31 * result + source;
            return result;
        }
    }

    /**
     * Immutable capture of the SDK level and eleven boolean grants or toggles. passes compares
     * sdkInt against 26, 31 and 33, so the same flags can pass on one SDK and fail on another.
     */
    public static final class Snapshot {
        private final int sdkInt;
        private final boolean existingHotspotEnabled;
        private final boolean locationProviderEnabled;
        private final boolean fineLocationGranted;
        private final boolean wifiEnabled;
        private final boolean writeSettingsGranted;
        private final boolean nearbyWifiGranted;
        private final boolean bluetoothScanGranted;
        private final boolean bluetoothConnectGranted;
        private final boolean bluetoothEnabled;
        private final boolean notificationsGranted;
        private final boolean overlayGranted;

        public Snapshot(int sdkInt, boolean existingHotspotEnabled,
                        boolean locationProviderEnabled,
                        boolean fineLocationGranted, boolean wifiEnabled,
                        boolean writeSettingsGranted,
                        boolean nearbyWifiGranted,
                        boolean bluetoothScanGranted,
                        boolean bluetoothConnectGranted,
                        boolean bluetoothEnabled,
                        boolean notificationsGranted,
                        boolean overlayGranted) {
            // Only sdkInt is validated here: zero or a negative value is rejected, while any
            // positive level is accepted and simply compared in passes.
            if (sdkInt < 1) {
                throw new IllegalArgumentException(
                        "A valid SDK is required");
            }
            this.sdkInt = sdkInt;
            this.existingHotspotEnabled = existingHotspotEnabled;
            this.locationProviderEnabled = locationProviderEnabled;
            this.fineLocationGranted = fineLocationGranted;
            this.wifiEnabled = wifiEnabled;
            this.writeSettingsGranted = writeSettingsGranted;
            this.nearbyWifiGranted = nearbyWifiGranted;
            this.bluetoothScanGranted = bluetoothScanGranted;
            this.bluetoothConnectGranted = bluetoothConnectGranted;
            this.bluetoothEnabled = bluetoothEnabled;
            this.notificationsGranted = notificationsGranted;
            this.overlayGranted = overlayGranted;
        }

        public int sdkInt() { return sdkInt; }
        public boolean existingHotspotEnabled() {
            return existingHotspotEnabled;
        }
        public boolean locationProviderEnabled() {
            return locationProviderEnabled;
        }
        public boolean fineLocationGranted() {
            return fineLocationGranted;
        }
        public boolean wifiEnabled() { return wifiEnabled; }
        public boolean writeSettingsGranted() {
            return writeSettingsGranted;
        }
        public boolean nearbyWifiGranted() {
            return nearbyWifiGranted;
        }
        public boolean bluetoothScanGranted() {
            return bluetoothScanGranted;
        }
        public boolean bluetoothConnectGranted() {
            return bluetoothConnectGranted;
        }
        public boolean bluetoothEnabled() {
            return bluetoothEnabled;
        }
        public boolean notificationsGranted() {
            return notificationsGranted;
        }
        public boolean overlayGranted() { return overlayGranted; }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Snapshot)) {
                return false;
            }
            Snapshot that = (Snapshot) other;
            return sdkInt == that.sdkInt
                    && existingHotspotEnabled == that.existingHotspotEnabled
                    && locationProviderEnabled == that.locationProviderEnabled
                    && fineLocationGranted == that.fineLocationGranted
                    && wifiEnabled == that.wifiEnabled
                    && writeSettingsGranted == that.writeSettingsGranted
                    && nearbyWifiGranted == that.nearbyWifiGranted
                    && bluetoothScanGranted == that.bluetoothScanGranted
                    && bluetoothConnectGranted == that.bluetoothConnectGranted
                    && bluetoothEnabled == that.bluetoothEnabled
                    && notificationsGranted == that.notificationsGranted
                    && overlayGranted == that.overlayGranted;
        }

        @Override
        public int hashCode() {
            // Hashes every field that equals compares, in the same order, so equal snapshots hash
            // alike.
            int result = 31 + sdkInt;
            result = 31 * result
                    + (existingHotspotEnabled ? 1231 : 1237);
            result = 31 * result
                    + (locationProviderEnabled ? 1231 : 1237);
            result = 31 * result
                    + (fineLocationGranted ? 1231 : 1237);
            result = 31 * result + (wifiEnabled ? 1231 : 1237);
            result = 31 * result
                    + (writeSettingsGranted ? 1231 : 1237);
            result = 31 * result
                    + (nearbyWifiGranted ? 1231 : 1237);
            result = 31 * result
                    + (bluetoothScanGranted ? 1231 : 1237);
            result = 31 * result
                    + (bluetoothConnectGranted ? 1231 : 1237);
            result = 31 * result
                    + (bluetoothEnabled ? 1231 : 1237);
            result = 31 * result
                    + (notificationsGranted ? 1231 : 1237);
            result = 31 * result
                    + (overlayGranted ? 1231 : 1237);
            return result;
        }
    }

    /**
     * For values built by refresh, nextEnabled is false when a retained mandatory row fails and
     * autoContinue is false when any retained row fails. So autoContinue true implies nextEnabled
     * true.
     */
    public static final class Refresh {
        private final boolean nextEnabled;
        private final boolean autoContinue;

        public Refresh(boolean nextEnabled, boolean autoContinue) {
            this.nextEnabled = nextEnabled;
            this.autoContinue = autoContinue;
        }

        public boolean nextEnabled() { return nextEnabled; }
        public boolean autoContinue() { return autoContinue; }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Refresh)) {
                return false;
            }
            Refresh that = (Refresh) other;
            return nextEnabled == that.nextEnabled
                    && autoContinue == that.autoContinue;
        }

        @Override
        public int hashCode() {
            int result = 31 + (nextEnabled ? 1231 : 1237);
            result = 31 * result + (autoContinue ? 1231 : 1237);
            return result;
        }
    }

    /**
     * Decides which failure firstMandatoryFailure reports. Take a hotspot code on SDK 26 or later
     * with a hotspot already on and fine location missing: it returns CLOSE_HOTSPOT, not LOCATION.
     * OVERLAY and NOTIFICATION are listed but skipped there because they are not mandatory.
     */
    private static final List<Row> EVALUATION_ORDER =
            Collections.unmodifiableList(Arrays.asList(
                    Row.CLOSE_HOTSPOT,
                    Row.BLUETOOTH,
                    Row.GPS,
                    Row.LOCATION,
                    Row.WLAN,
                    Row.ALLOW_HOTSPOT,
                    Row.NEARBY,
                    Row.NOTIFICATION,
                    Row.OVERLAY));

    /**
     * Gives the order of rows from initialRows. It differs from EVALUATION_ORDER, so the first row
     * shown need not be the row firstMandatoryFailure returns.
     */
    private static final List<Row> DISPLAY_ORDER =
            Collections.unmodifiableList(Arrays.asList(
                    Row.LOCATION,
                    Row.GPS,
                    Row.NEARBY,
                    Row.BLUETOOTH,
                    Row.WLAN,
                    Row.ALLOW_HOTSPOT,
                    Row.CLOSE_HOTSPOT,
                    Row.OVERLAY,
                    Row.NOTIFICATION));

    private ConnectionPrerequisitesPolicy() {
    }

    /**
     * Builds a Route from the given values unchanged. No code is validated, so an unknown code
     * gives a Route whose destinationClassName is null.
     */
    public static Route routeFromDefaults(
            int code, boolean entry,
            int source) {
        return new Route(code, entry, source);
    }

    /**
     * Maps HOTSPOT to 3 and WIFI to 4. Null or any other constant fails both comparisons and
     * throws IllegalArgumentException.
     */
    public static int checklistCode(WebShareMode mode) {
        if (mode == WebShareMode.HOTSPOT) {
            return CODE_HOTSPOT;
        }
        if (mode == WebShareMode.WIFI) {
            return CODE_WIFI;
        }
        throw new IllegalArgumentException("A Web Share mode is required");
    }

    public static boolean requiresChecklist(int code, Snapshot snapshot) {
        // True when at least one mandatory row fails; OVERLAY or NOTIFICATION failures alone never
        // require the checklist.
        return firstMandatoryFailure(code, snapshot) != null;
    }

    public static Row firstMandatoryFailure(
            int code, Snapshot snapshot) {
        // Returns the first failing mandatory row in EVALUATION_ORDER, or null once every
        // mandatory row passes.
        for (Row row : EVALUATION_ORDER) {
            if (row.mandatory() && !passes(code, snapshot, row)) {
                return row;
            }
        }
        return null;
    }

    public static List<Row> initialRows(
            int code, Snapshot snapshot) {
        // Collects every failing row, mandatory or not, in DISPLAY_ORDER; a snapshot where all
        // rows pass gives an empty list. The result is an unmodifiable copy, so callers can keep
        // it as the retained rows for refresh.
        List<Row> rows = new ArrayList<>();
        for (Row row : DISPLAY_ORDER) {
            if (!passes(code, snapshot, row)) {
                rows.add(row);
            }
        }
        return Collections.unmodifiableList(
                new ArrayList<>(rows));
    }

    public static Refresh refresh(
            int code, List<Row> retainedRows, Snapshot snapshot) {
        // Only the rows in retainedRows are re-checked. A row absent from that list is not looked
        // at even if it now fails, and an empty list leaves both flags true. Example: if only
        // NOTIFICATION is retained and still ungranted on SDK 33, nextEnabled stays true but
        // autoContinue becomes false.
        boolean nextEnabled = true;
        boolean autoContinue = true;
        for (Row row : retainedRows) {
            boolean passed = passes(code, snapshot, row);
            if (!passed && row.mandatory()) {
                nextEnabled = false;
            }
            if (!passed) {
                autoContinue = false;
            }
        }
        return new Refresh(nextEnabled, autoContinue);
    }

    public static boolean shouldAutoContinue(
            Refresh refresh, boolean paused) {
        // Auto-continue needs both an unpaused caller and a refresh in which every retained row
        // passed.
        return !paused && refresh.autoContinue();
    }

    public static boolean passes(int code, Snapshot snapshot,
                                 Row row) {
        // Most cases first let rows that do not apply to code pass, then test one snapshot flag.
        switch (row) {
            case LOCATION:
                // Fine location is needed only for the hotspot code on SDK 26 or later; SDK 25,
                // for example, passes without the grant.
                return code != CODE_HOTSPOT
                        || snapshot.sdkInt() < 26
                        || snapshot.fineLocationGranted();
            case GPS:
                // Uses the same gate as LOCATION but tests whether the location provider is on.
                return code != CODE_HOTSPOT
                        || snapshot.sdkInt() < 26
                        || snapshot.locationProviderEnabled();
            case NEARBY:
                return nearbyPasses(code, snapshot);
            case BLUETOOTH:
                // Both mode codes pass outright; Bluetooth must be on only for other codes.
                return code == CODE_HOTSPOT || code == CODE_WIFI
                        || snapshot.bluetoothEnabled();
            case WLAN:
                // Only the Wi-Fi code requires Wi-Fi to be on.
                return code != CODE_WIFI || snapshot.wifiEnabled();
            case ALLOW_HOTSPOT:
                // The SDK gate is the complement of the one above, since write-settings is needed
                // for the hotspot code only below SDK 26. On any one SDK the hotspot code
                // therefore faces either this row or LOCATION, GPS and CLOSE_HOTSPOT, never both.
                return code != CODE_HOTSPOT
                        || snapshot.sdkInt() > 25
                        || snapshot.writeSettingsGranted();
            case CLOSE_HOTSPOT:
                // Fails while a hotspot is already enabled, for the hotspot code on SDK 26 or
                // later.
                return code != CODE_HOTSPOT
                        || snapshot.sdkInt() < 26
                        || !snapshot.existingHotspotEnabled();
            case OVERLAY:
                // Fails only when code is 1 and the overlay grant is missing; the two mode codes
                // always pass.
                return code != 1 || snapshot.overlayGranted();
            case NOTIFICATION:
                // Does not depend on code: from SDK 33 every mode needs the notification grant.
                return snapshot.sdkInt() < 33
                        || snapshot.notificationsGranted();
            default:
                // Reached only for a Row constant that has no case here, so adding a Row needs a
                // new case.
                throw new IncompatibleClassChangeError();
        }
    }

    public static List<Row> displayOrder() {
        return DISPLAY_ORDER;
    }

    public static List<Row> evaluationOrder() {
        return EVALUATION_ORDER;
    }

    private static boolean nearbyPasses(
            int code, Snapshot snapshot) {
        // Only the hotspot code on SDK 31 or later is checked. There both the Bluetooth scan and
        // connect grants are needed, and from SDK 33 the nearby Wi-Fi grant too. SDK 32 with scan
        // and connect, for example, passes without the Wi-Fi grant.
        if (code != CODE_HOTSPOT || snapshot.sdkInt() < 31) {
            return true;
        }
        boolean basePasses = snapshot.bluetoothScanGranted()
                && snapshot.bluetoothConnectGranted();
        return basePasses
                && (snapshot.sdkInt() < 33
                || snapshot.nearbyWifiGranted());
    }
}
