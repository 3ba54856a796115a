/* Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback (not served on Maven Central): no-op callbacks. */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
