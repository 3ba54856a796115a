package com.share.anyshare.it.shadows;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stands in for the Wi-Fi radio joining a network that an app requests with a
 * WifiNetworkSpecifier, which Robolectric's ShadowConnectivityManager only registers: the request
 * is answered with onAvailable for a new Network. Its socket factory is the platform's, whose
 * sockets ShadowNetwork binds to that network; they stay in the test JVM's namespace, where the
 * other phone listens on wlan0's address.
 */
@Implements(ConnectivityManager.class)
public class ShadowNetworkJoin extends ShadowConnectivityManager {
    private int nextNetId = 1000;

    @Implementation
    protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback,
                                  Handler handler) {
        super.requestNetwork(request, callback, handler);
        if (!(request.getNetworkSpecifier() instanceof WifiNetworkSpecifier)) return;
        Network joined = ShadowNetwork.newInstance(nextNetId++);
        handler.post(() -> callback.onAvailable(joined));
    }
}
