/*
 * Chooses the hotspot implementation by API level, LocalOnlyHotspotOwner from Android 8.0 and
 * LegacyHotspotOwner below it, and reports whether the system access point is already on.
 */
package com.share.anyshare.it.invite.hotspot;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.Method;

final class HotspotOwnerFactory {

    private HotspotOwnerFactory() {
    }

    static HotspotOwner create(Context context, HotspotOwner.Listener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new LocalOnlyHotspotOwner(context, listener);
        }
        return new LegacyHotspotOwner(context, listener);
    }

    static boolean existingHotspotEnabled(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        WifiManager manager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            // Calls the WifiManager method isWifiApEnabled through reflection; a missing method,
            // denied access, any thrown exception or a non-Boolean result reads as not enabled.
            Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return Boolean.TRUE.equals(method.invoke(manager));
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return false;
        }
    }
}
