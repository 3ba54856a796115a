/* Stand-in for the Adjust SDK's OnSessionTrackingFailedListener (not served on Maven Central). */
package com.adjust.sdk;

public interface OnSessionTrackingFailedListener {
    void onSessionTrackingFailed(AdjustSessionFailure sessionFailure);
}
