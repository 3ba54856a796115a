/*
 * Persists the storage selection in a private SharedPreferences file as two values that select
 * writes together: the list position and the volume ID. StorageLocationVolumes reads both back and
 * resolves them against the current list, preferring the ID.
 */
package com.share.anyshare.it.settings.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Owns the persisted integer and stable volume identifier for the storage selection.
 */
public final class StorageLocationStore {
    private static final String PREFERENCES = "_pref_info";
    private static final String INDEX_KEY = "storage";
    private static final String VOLUME_KEY = "storage_location_volume";

    private StorageLocationStore() {
    }

    /**
     * The fallback is returned only when no index has been stored; the shown callers pass 0, the
     * first list position.
     */
    public static int savedIndex(Context context, int fallback) {
        return preferences(context).getInt(INDEX_KEY, fallback);
    }

    public static String savedVolumeId(Context context) {
        // Null until the first selection is stored, which makes resolution fall back to the index.
        return preferences(context).getString(VOLUME_KEY, null);
    }

    /**
     * Rejects negative indexes and null or blank IDs; apply updates the in-memory preferences
     * immediately and writes to disk in the background.
     */
    public static void select(Context context, int index, String volumeId) {
        if (index < 0) {
            throw new IllegalArgumentException("Storage index must be non-negative");
        }
        if (volumeId == null || volumeId.trim().isEmpty()) {
            throw new IllegalArgumentException("Storage volume ID is required");
        }
        preferences(context).edit()
                .putInt(INDEX_KEY, index)
                .putString(VOLUME_KEY, volumeId)
                .apply();
    }

    private static SharedPreferences preferences(Context context) {
        // The application context is used so every caller reads the same file whatever Context it
        // passes.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
