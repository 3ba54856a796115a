/* Stand-in for the Adjust SDK's OnEventTrackingFailedListener (not served on Maven Central). */
package com.adjust.sdk;

public interface OnEventTrackingFailedListener {
    void onEventTrackingFailed(AdjustEventFailure eventFailure);
}
