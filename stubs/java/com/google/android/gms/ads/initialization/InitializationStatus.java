/* Stand-in for the Google Mobile Ads SDK's InitializationStatus (not served on Maven Central): carries no adapter details. */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
