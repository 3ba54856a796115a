/* Stand-in for the Google Mobile Ads SDK's AdMobAdapter (not served on Maven Central): only a class key
 * for AdRequest.Builder.addNetworkExtrasBundle. */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
