/*
 * Stores, for each prerequisite row, a flag recording that a permission request was denied, in a
 * private SharedPreferences file. markDenial only ever writes true and nothing here clears it, so
 * once set, savedDenial keeps returning true for that row. Rows without a key are never stored and
 * always read as false.
 */
package com.share.anyshare.it.webshare;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrerequisitePermissionMarkers {
    private static final String FILE = "webshare_prerequisite_requests";
    private final SharedPreferences preferences;

    public PrerequisitePermissionMarkers(Context context) {
        preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public boolean savedDenial(ConnectionPrerequisitesPolicy.Row row) {
        String key = key(row);
        return key != null && preferences.getBoolean(key, false);
    }

    public void markDenial(ConnectionPrerequisitesPolicy.Row row) {
        String key = key(row);
        if (key != null) {
            // apply() commits to disk in the background, but the in-memory preferences already
            // hold the value, so an immediate savedDenial call sees it.
            preferences.edit().putBoolean(key, true).apply();
        }
    }

    /**
     * Only LOCATION, NEARBY and NOTIFICATION have a stored key. Any other row, or null, yields
     * null.
     */
    private static String key(ConnectionPrerequisitesPolicy.Row row) {
        if (row == ConnectionPrerequisitesPolicy.Row.LOCATION) return "key_loc";
        if (row == ConnectionPrerequisitesPolicy.Row.NEARBY) return "key_nearby";
        if (row == ConnectionPrerequisitesPolicy.Row.NOTIFICATION) return "key_noti";
        return null;
    }
}
