/* Stand-in for the Adjust SDK's AdjustSessionFailure (not served on Maven Central): plain fields. */
package com.adjust.sdk;

public class AdjustSessionFailure {
    public String message;
    public boolean willRetry;
    public String adid;
}
