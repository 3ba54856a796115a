package com.share.anyshare.it.webshare;

import android.os.Build;

/**
 * Readiness, routing and exit rules for the embedded-hotspot Web Share flow.
 */
public final class WebShareHotspotPolicy {
  public enum Route { WEB_CONNECT_HINT, WEB_TRANSFER }

  private static final int WEB_SHARE_SOURCE = 1;

  public static final int QR_ENCODER_SIZE = 600;

  public static final long STARTUP_TIMEOUT_MS = 10_000L;

  public static final long ADDRESS_RETRY_DELAY_MS = 100L;

  private WebShareHotspotPolicy() { }

  /** True once the hotspot and server are both up with a usable address and port. */
  public static boolean canShowReady(
      boolean hotspotStarted,
      String ssid,
      boolean serverListening,
      String hotspotAddress,
      int actualPort) {
    // A null or empty SSID, or port 0, keeps the ready state hidden.
    return hotspotStarted
        && ssid != null
        && !ssid.isEmpty()
        && serverListening
        && isValidIpv4(hotspotAddress)
        && isValidPort(actualPort);
  }

  /** Returns the HTTP URL of the listening server, or null if it is not reachable yet. */
  public static String readyUrl(
      String hotspotAddress,
      boolean serverListening,
      int actualPort) {
    return isValidIpv4(hotspotAddress) && serverListening && isValidPort(actualPort)
        ? "http://" + hotspotAddress + ":" + actualPort
        : null;
  }

  /** Shows the hotspot passphrase only on API 26 and newer. */
  public static boolean shouldShowPassphrase(int sdkInt, String passphrase) {
    // VERSION_CODES.O is API 26.
    return sdkInt >= Build.VERSION_CODES.O
        && passphrase != null
        && !passphrase.isEmpty();
  }

  public static Route route(
      int selectedItemCount, boolean webOnlyEntry, int entrySource) {
    return route(selectedItemCount, webOnlyEntry, entrySource, false);
  }

  /** The scanner flag does not affect the route. */
  public static Route route(
      int selectedItemCount,
      boolean webOnlyEntry,
      int entrySource,
      boolean scannerEntry) {
    // Zero items always gives the hint; otherwise a web-only entry or source 1 is required.
    return selectedItemCount > 0 && (webOnlyEntry || entrySource == WEB_SHARE_SOURCE)
        ? Route.WEB_TRANSFER
        : Route.WEB_CONNECT_HINT;
  }

  /** Accepts a dotted-quad IPv4 address, rejecting 0.x, loopback and 224.x and above. */
  public static boolean isValidIpv4(String address) {
    if (address == null) return false;
    // The -1 limit keeps trailing empty parts, so "1.2.3.4." yields five parts and is rejected.
    String[] parts = address.split("\\.", -1);
    if (parts.length != 4) return false;
    int[] octets = new int[4];
    for (int i = 0; i < parts.length; i++) {
      String part = parts[i];
      // At most three digits, so parseInt cannot overflow; leading zeros pass, as in "010", which
      // is read as 10.
      if (part.isEmpty() || part.length() > 3) return false;
      for (int j = 0; j < part.length(); j++) {
        if (!Character.isDigit(part.charAt(j))) return false;
      }
      int value = Integer.parseInt(part);
      if (value > 255) return false;
      octets[i] = value;
    }
    return octets[0] != 0 && octets[0] != 127 && octets[0] < 224;
  }

  private static boolean isValidPort(int port) { return port >= 1 && port <= 65_535; }

  /**
   * Arms only for source 1 with at least one item, whatever the web-only flag.
   */
  public static boolean shouldArmSelection(int selectedItemCount, int entrySource) {
    return selectedItemCount > 0 && entrySource == WEB_SHARE_SOURCE;
  }

  public static boolean shouldClearSelectionOnExit(boolean webOnlyEntry, int entrySource) {
    // The selection is kept only for a non-web-only entry from source 1.
    return webOnlyEntry || entrySource != WEB_SHARE_SOURCE;
  }

  public static boolean shouldReturnToMainOnExit(boolean webOnlyEntry) { return webOnlyEntry; }
}
