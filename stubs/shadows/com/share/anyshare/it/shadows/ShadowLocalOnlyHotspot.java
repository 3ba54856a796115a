package com.share.anyshare.it.shadows;

import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Collections;

/**
 * Stands in for the Wi-Fi radio's access point, which Robolectric's ShadowWifiManager lacks: a
 * local-only hotspot request is granted with a WPA2 network of its own (the address peers reach is
 * wlan0's, which the test JVM's namespace already holds), and refused with ERROR_INCOMPATIBLE_MODE
 * while the user's own hotspot is on, as Android does. isWifiApEnabled reports that hotspot.
 * While the phone is on a Wi-Fi network (ConnectivityManager's Wi-Fi info connected), the DHCP
 * answer holds the address the network gave it: wlan0's, read at run time.
 */
@Implements(WifiManager.class)
public class ShadowLocalOnlyHotspot extends ShadowWifiManager {
    @RealObject private WifiManager wifi;
    private boolean tetheredHotspot;
    private boolean localOnlyActive;

    /** The user's own (tethering) hotspot, as turned on in Settings. */
    public void setTetheredHotspotEnabled(boolean enabled) {
        tetheredHotspot = enabled;
    }

    public boolean isLocalOnlyHotspotActive() {
        return localOnlyActive;
    }

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        Handler target = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        if (tetheredHotspot) {
            target.post(() -> callback.onFailed(
                    WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE));
            return;
        }
        SecureRandom random = new SecureRandom();
        SoftApConfiguration configuration = new SoftApConfiguration.Builder()
                .setSsid("AndroidShare_" + (1000 + random.nextInt(9000)))
                .setPassphrase(ShadowWifiDirectGroup.randomText(random, 12),
                        SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                .build();
        localOnlyActive = true;
        WifiManager.LocalOnlyHotspotReservation reservation =
                wifi.new LocalOnlyHotspotReservation(configuration);
        target.post(() -> callback.onStarted(reservation));
    }

    /** Reached from LocalOnlyHotspotReservation.close. */
    @Implementation
    protected void stopLocalOnlyHotspot() {
        localOnlyActive = false;
    }

    @Implementation
    protected boolean isWifiApEnabled() {
        return tetheredHotspot;
    }

    @Implementation
    protected DhcpInfo getDhcpInfo() {
        DhcpInfo info = new DhcpInfo();
        NetworkInfo network = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class)
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (network == null || !network.isConnected()) return info;
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            for (InetAddress address : Collections.list(wlan.getInetAddresses())) {
                if (!(address instanceof Inet4Address)) continue;
                byte[] octets = address.getAddress();
                // DhcpInfo holds the first octet in the lowest byte.
                info.ipAddress = (octets[0] & 0xff) | (octets[1] & 0xff) << 8
                        | (octets[2] & 0xff) << 16 | (octets[3] & 0xff) << 24;
            }
        } catch (SocketException unreadable) {
            // No address to answer.
        }
        return info;
    }
}
