/*
 * Stores the user's chosen receive mode as its wire string. It then resolves the mode actually
 * used from that choice, the platform version and Wi-Fi Direct support. mode gathers those three
 * inputs and passes them to selectMode, which holds the whole decision and takes only plain
 * values.
 */
package com.share.anyshare.it;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.share.anyshare.it.connection.ConnectionDescriptor;

public final class ReceiveModePreferences {
    private static final String PREFERENCES = "receive_mode";
    private static final String SELECTED_MODE = "selected_mode";

    private ReceiveModePreferences() {}

    public static ConnectionDescriptor.Mode mode(Context context) {
        String stored = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(SELECTED_MODE, null);
        boolean direct = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
        return selectMode(Build.VERSION.SDK_INT, direct, stored);
    }

    public static void setMode(Context context, ConnectionDescriptor.Mode mode) {
        // A null mode is rejected rather than stored; apply writes the preference asynchronously.
        if (mode == null) throw new IllegalArgumentException("Receive mode required");
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(SELECTED_MODE, mode.wireValue).apply();
    }

    static ConnectionDescriptor.Mode selectMode(int sdk, boolean direct, String stored) {
        // Below API 26 the stored choice is ignored and Wi-Fi Direct is returned.
        if (sdk < 26) return ConnectionDescriptor.Mode.WIFI_DIRECT;
        // From API 26 on, a device without Wi-Fi Direct always gets the local hotspot. A device
        // with Wi-Fi Direct gets the hotspot only when that mode was stored; a null or any other
        // stored value yields Wi-Fi Direct.
        if (!direct || ConnectionDescriptor.Mode.LOCAL_HOTSPOT.wireValue.equals(stored))
            return ConnectionDescriptor.Mode.LOCAL_HOTSPOT;
        return ConnectionDescriptor.Mode.WIFI_DIRECT;
    }
}
