/* Stand-in for the Adjust SDK's OnAdidReadListener (not served on Maven Central). */
package com.adjust.sdk;

public interface OnAdidReadListener {
    void onAdidRead(String adid);
}
