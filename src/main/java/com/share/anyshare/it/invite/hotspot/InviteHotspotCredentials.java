/*
 * Validated SSID and passphrase pair; each factory returns null instead of an object that cannot
 * be used.
 */
package com.share.anyshare.it.invite.hotspot;

import android.net.wifi.SoftApConfiguration;

final class InviteHotspotCredentials {

    final String ssid;
    final String passphrase;

    private InviteHotspotCredentials(String ssid, String passphrase) {
        this.ssid = ssid;
        this.passphrase = passphrase;
    }

    /**
     * Only the SSID is checked; a null or empty passphrase is kept as given.
     */
    static InviteHotspotCredentials fromLegacy(String ssid, String passphrase) {
        if (ssid == null || ssid.isEmpty()) {
            return null;
        }
        return new InviteHotspotCredentials(ssid, passphrase);
    }

    /**
     * Open networks drop any passphrase, while WPA2 and WPA3 transition need a non-empty one. Any
     * other security type, or a null or empty SSID, gives null.
     */
    static InviteHotspotCredentials fromSoftAp(int securityType, String ssid, String passphrase) {
        if (ssid == null || ssid.isEmpty()) {
            return null;
        }
        if (securityType == SoftApConfiguration.SECURITY_TYPE_OPEN) {
            return new InviteHotspotCredentials(ssid, null);
        }
        if (securityType == SoftApConfiguration.SECURITY_TYPE_WPA2_PSK
                || securityType == SoftApConfiguration.SECURITY_TYPE_WPA3_SAE_TRANSITION) {
            return passphrase == null || passphrase.isEmpty() ? null : new InviteHotspotCredentials(ssid, passphrase);
        }
        return null;
    }
}
