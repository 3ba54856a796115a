/* Stand-in for the Adjust SDK's OnSessionTrackingSucceededListener (not served on Maven Central). */
package com.adjust.sdk;

public interface OnSessionTrackingSucceededListener {
    void onSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccess);
}
