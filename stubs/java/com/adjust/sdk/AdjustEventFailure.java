/* Stand-in for the Adjust SDK's AdjustEventFailure (not served on Maven Central): plain fields. */
package com.adjust.sdk;

public class AdjustEventFailure {
    public String message;
    public boolean willRetry;
    public String adid;
    public String eventToken;
}
