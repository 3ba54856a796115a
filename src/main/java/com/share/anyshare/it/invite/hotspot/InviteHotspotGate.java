/*
 * Pure decision table for the invite hotspot flow: decide returns the first unmet requirement in a
 * fixed order, or PROCEED when none is left.
 */
package com.share.anyshare.it.invite.hotspot;

final class InviteHotspotGate {

    static final int API_NEARBY_WIFI = 33;
    static final int API_LOCAL_ONLY_HOTSPOT = 26;

    private InviteHotspotGate() {
    }

    static Decision decide(
            int sdkInt,
            boolean nearbyWifiGranted,
            boolean locationGranted,
            boolean locationProviderEnabled,
            boolean existingHotspotEnabled,
            boolean canWriteSettings) {
        // Example: on API 30 with location granted but providers off, this check is skipped and
        // the result is SHOW_GPS_REQUIRED.
        if (sdkInt >= API_NEARBY_WIFI && !nearbyWifiGranted) {
            return Decision.REQUEST_NEARBY_WIFI;
        }
        // From API 33 location permission is not checked, since nearby Wi-Fi is asked for instead.
        if (sdkInt >= API_LOCAL_ONLY_HOTSPOT
                && sdkInt < API_NEARBY_WIFI
                && !locationGranted) {
            return Decision.REQUEST_LOCATION;
        }
        if (sdkInt >= API_LOCAL_ONLY_HOTSPOT && !locationProviderEnabled) {
            return Decision.SHOW_GPS_REQUIRED;
        }
        if (sdkInt >= API_LOCAL_ONLY_HOTSPOT && existingHotspotEnabled) {
            return Decision.SHOW_EXISTING_HOTSPOT;
        }
        // Only below API 26 is write-settings access required. Example: API 25 without it gives
        // SHOW_WRITE_SETTINGS.
        if (sdkInt <= API_LOCAL_ONLY_HOTSPOT - 1 && !canWriteSettings) {
            return Decision.SHOW_WRITE_SETTINGS;
        }
        return Decision.PROCEED;
    }

    static boolean continueAfterGpsReturn(boolean locationProviderEnabled) {
        return locationProviderEnabled;
    }

    enum Decision {
        REQUEST_NEARBY_WIFI,
        REQUEST_LOCATION,
        SHOW_GPS_REQUIRED,
        SHOW_EXISTING_HOTSPOT,
        SHOW_WRITE_SETTINGS,
        PROCEED
    }
}
