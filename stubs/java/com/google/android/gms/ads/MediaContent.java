/* Stand-in for the Google Mobile Ads SDK's MediaContent (not served on Maven Central): a marker type; no ad has media here. */
package com.google.android.gms.ads;

public interface MediaContent {
}
