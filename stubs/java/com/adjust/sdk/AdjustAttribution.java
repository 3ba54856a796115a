/* Stand-in for the Adjust SDK's AdjustAttribution (not served on Maven Central): plain fields, all null
 * unless set; this stand-in never receives one from a server. */
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
}
