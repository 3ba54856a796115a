/* Stand-in for the Adjust SDK's AdjustSessionSuccess (not served on Maven Central): plain fields. */
package com.adjust.sdk;

public class AdjustSessionSuccess {
    public String adid;
}
