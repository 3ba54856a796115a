/*
 * Each mode pairs a numeric reference code with the simple class name of its destination activity.
 * The hotspot mode uses code 2 and the Wi-Fi mode uses code 1.
 */
package com.share.anyshare.it.webshare;

/** Web Share modes and their destination activities. */
public enum WebShareMode {
  HOTSPOT(2, "WebShareActivity"),
  WIFI(1, "WifiModeActivity");

  private final int referenceCode;
  private final String destinationClassName;

  WebShareMode(int referenceCode, String destinationClassName) {
    this.referenceCode = referenceCode;
    this.destinationClassName = destinationClassName;
  }

  public int referenceCode() { return referenceCode; }

  public String destinationClassName() { return destinationClassName; }
}
