/*
 * Collects the device state judged by ConnectionPrerequisitesPolicy into one Snapshot in a single
 * read call. That state covers the API level, hotspot, location, Wi-Fi, Bluetooth, runtime
 * permissions, write-settings access and overlay access. The hotspot, location and Bluetooth
 * probes turn a missing service or a caught exception into false instead of failing the read.
 */
package com.share.anyshare.it.webshare;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;

/**
 * Reads Android state flags into a snapshot for {@link ConnectionPrerequisitesPolicy}.
 *
 * <p>All reads are best-effort and report {@code false} when the state cannot be read.
 */
public final class ConnectionPrerequisiteSnapshotReader {

    private ConnectionPrerequisiteSnapshotReader() {}

    public static ConnectionPrerequisitesPolicy.Snapshot read(Context context) {
        // Services are fetched from the application context, so the result does not depend on the
        // caller's activity.
        Context appContext = context.getApplicationContext();
        WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        LocationManager location = (LocationManager)
                appContext.getSystemService(Context.LOCATION_SERVICE);
        // Null on devices without Bluetooth, which bluetoothEnabled reports as false.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

        // Arguments are positional and must stay in the Snapshot constructor's order. Permissions
        // are checked by name whatever the running release, with the SDK level included alongside
        // the flags.
        return new ConnectionPrerequisitesPolicy.Snapshot(
                Build.VERSION.SDK_INT,
                existingHotspotEnabled(wifi),
                locationProviderEnabled(location),
                granted(appContext, Manifest.permission.ACCESS_FINE_LOCATION),
                wifi != null && wifi.isWifiEnabled(),
                Settings.System.canWrite(appContext),
                granted(appContext, Manifest.permission.NEARBY_WIFI_DEVICES),
                granted(appContext, Manifest.permission.BLUETOOTH_SCAN),
                granted(appContext, Manifest.permission.BLUETOOTH_CONNECT),
                bluetoothEnabled(bluetooth),
                granted(appContext, Manifest.permission.POST_NOTIFICATIONS),
                Settings.canDrawOverlays(appContext));
    }

    /** Reads the hidden hotspot state through reflection. */
    private static boolean existingHotspotEnabled(WifiManager wifi) {
        if (wifi == null) return false;
        try {
            // getDeclaredMethod searches only the runtime class itself. A missing method, denied
            // access or a throwing call all fall through to false.
            Method state = wifi.getClass().getDeclaredMethod("isWifiApEnabled");
            state.setAccessible(true);
            return Boolean.TRUE.equals(state.invoke(wifi));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean locationProviderEnabled(LocationManager location) {
        if (location == null) return false;
        try {
            // Either GPS or network location being enabled counts as location being on.
            return location.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    location.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static boolean bluetoothEnabled(BluetoothAdapter bluetooth) {
        if (bluetooth == null) return false;
        try {
            return bluetooth.isEnabled();
        } catch (SecurityException ignored) {
            return false;
        }
    }

    private static boolean granted(Context context, String permission) {
        // True only for PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }
}
