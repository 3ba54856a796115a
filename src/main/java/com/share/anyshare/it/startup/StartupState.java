/*
 * Persists the three startup flags as booleans in a private SharedPreferences file; each setter
 * writes true with apply(), and nothing here clears a flag.
 */
package com.share.anyshare.it.startup;

import android.content.Context;
import android.content.SharedPreferences;

public final class StartupState {
    private static final String KEY_LANGUAGE_COMPLETE = "KeySelectLanguage";
    private static final String KEY_INTRO_COMPLETE = "intro_key";
    private static final String KEY_STORAGE_REQUESTED = "storage_requested";

    private final SharedPreferences preferences;

    public StartupState(Context context) {
        preferences = context.getSharedPreferences("sharelite_startup", Context.MODE_PRIVATE);
    }

    public boolean languageComplete() { return flag(KEY_LANGUAGE_COMPLETE); }
    public boolean introComplete() { return flag(KEY_INTRO_COMPLETE); }
    public boolean storageRequested() { return flag(KEY_STORAGE_REQUESTED); }
    public void completeLanguage() { preferences.edit().putBoolean(KEY_LANGUAGE_COMPLETE, true).apply(); }
    public void completeIntro() { preferences.edit().putBoolean(KEY_INTRO_COMPLETE, true).apply(); }
    public void requestedStorage() { preferences.edit().putBoolean(KEY_STORAGE_REQUESTED, true).apply(); }

    private boolean flag(String key) {
        // Reading through getAll() makes a missing key or a non-boolean value under the key read
        // as false instead of throwing as getBoolean would.
        return Boolean.TRUE.equals(preferences.getAll().get(key));
    }
}
