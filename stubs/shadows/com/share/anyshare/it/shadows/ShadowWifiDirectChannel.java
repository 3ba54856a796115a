package com.share.anyshare.it.shadows;

import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the Wi-Fi Direct service end of a channel: Robolectric's channels have no
 * connection to a service, so closing one releases nothing and succeeds.
 */
@Implements(WifiP2pManager.Channel.class)
public class ShadowWifiDirectChannel {
    @Implementation
    protected void close() {
    }
}
