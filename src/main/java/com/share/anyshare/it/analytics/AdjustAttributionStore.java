/*
 * Persists the Adjust sampling decision and the last known attribution in a private
 * SharedPreferences file named adjust_attribution. snapshot rebuilds an AdjustAttributionSnapshot
 * from the stored strings on every call. Every write uses apply, which updates the in-memory
 * values at once and saves to disk in the background.
 */
package com.share.anyshare.it.analytics;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class AdjustAttributionStore {
    static final String PREFERENCES_NAME = "adjust_attribution";
    static final String KEY_INIT_ENABLED = "init_enabled";

    private static final String KEY_ADID = "adid";
    private static final String KEY_NETWORK = "network";
    private static final String KEY_CAMPAIGN = "campaign";
    private static final String KEY_ADGROUP = "adgroup";
    private static final String KEY_CREATIVE = "creative";
    private static final String KEY_CLICK_LABEL = "click_label";
    private static final String KEY_TRACKER_NAME = "tracker_name";
    private static final String KEY_TRACKER_TOKEN = "tracker_token";

    private final SharedPreferences preferences;

    AdjustAttributionStore(Application application) {
        preferences = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Nullable Boolean getInitEnabled() {
        // Returns null when no decision has ever been saved, so callers can tell an undecided
        // install from one that was sampled out.
        if (!preferences.contains(KEY_INIT_ENABLED)) return null;
        return preferences.getBoolean(KEY_INIT_ENABLED, false);
    }

    void setInitEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_INIT_ENABLED, enabled).apply();
    }

    @NonNull
    AdjustAttributionSnapshot snapshot() {
        // Keys that were never written come back as null fields.
        return AdjustAttributionSnapshot.stored(
                preferences.getString(KEY_ADID, null),
                preferences.getString(KEY_NETWORK, null),
                preferences.getString(KEY_CAMPAIGN, null),
                preferences.getString(KEY_ADGROUP, null),
                preferences.getString(KEY_CREATIVE, null),
                preferences.getString(KEY_CLICK_LABEL, null),
                preferences.getString(KEY_TRACKER_NAME, null),
                preferences.getString(KEY_TRACKER_TOKEN, null));
    }

    /**
     * Merges rather than replaces: only non-empty fields are written and nothing is removed. If
     * campaign c1 is stored and a new snapshot has no campaign, c1 remains.
     */
    void saveAttribution(@Nullable AdjustAttributionSnapshot snapshot) {
        if (snapshot == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        putIfPresent(editor, KEY_ADID, snapshot.adid());
        putIfPresent(editor, KEY_NETWORK, snapshot.network());
        putIfPresent(editor, KEY_CAMPAIGN, snapshot.campaign());
        putIfPresent(editor, KEY_ADGROUP, snapshot.adgroup());
        putIfPresent(editor, KEY_CREATIVE, snapshot.creative());
        putIfPresent(editor, KEY_CLICK_LABEL, snapshot.clickLabel());
        putIfPresent(editor, KEY_TRACKER_NAME, snapshot.trackerName());
        putIfPresent(editor, KEY_TRACKER_TOKEN, snapshot.trackerToken());
        editor.apply();
    }

    void saveAdid(String adid) {
        // The adid is stored trimmed; null or blank input leaves the stored value untouched.
        if (adid == null || adid.trim().isEmpty()) return;
        preferences.edit().putString(KEY_ADID, adid.trim()).apply();
    }

    private static void putIfPresent(SharedPreferences.Editor editor, String key,
            @Nullable String value) {
        // Snapshot fields are already trimmed, so an emptiness check is enough here.
        if (value != null && !value.isEmpty()) editor.putString(key, value);
    }
}
