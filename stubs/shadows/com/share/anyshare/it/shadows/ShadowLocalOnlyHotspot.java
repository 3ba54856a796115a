package com.share.anyshare.it.shadows;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

import java.security.SecureRandom;

/**
 * Stands in for the Wi-Fi radio's access point, which Robolectric's ShadowWifiManager lacks: a
 * local-only hotspot request is granted with a WPA2 network of its own (the address peers reach is
 * wlan0's, which the test JVM's namespace already holds), and refused with ERROR_INCOMPATIBLE_MODE
 * while the user's own hotspot is on, as Android does. isWifiApEnabled reports that hotspot.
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
}
