/* Stand-in for the Adjust SDK's OnAttributionReadListener (not served on Maven Central). */
package com.adjust.sdk;

public interface OnAttributionReadListener {
    void onAttributionRead(AdjustAttribution attribution);
}
