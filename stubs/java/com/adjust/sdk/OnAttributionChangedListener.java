/* Stand-in for the Adjust SDK's OnAttributionChangedListener (not served on Maven Central). */
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
