/* Stand-in for the Google Mobile Ads SDK's AdListener (not served on Maven Central): no-op callbacks. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdImpression() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
