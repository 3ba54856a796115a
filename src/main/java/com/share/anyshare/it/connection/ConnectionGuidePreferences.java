/*
 * Stores the guide's ever-connected flag in a private preferences file so it survives restarts; it
 * reads false until markEverConnected writes true, and no method here resets it.
 */
package com.share.anyshare.it.connection;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the connection-guide success flag in shared preferences. */
public final class ConnectionGuidePreferences implements ConnectionGuideState.Store {
    static final String FILE_NAME = "_pref_info";
    static final String EVER_CONNECTED = "ever_connected";
    private final SharedPreferences preferences;

    public ConnectionGuidePreferences(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    @Override public boolean everConnected() {
        return preferences.getBoolean(EVER_CONNECTED, false);
    }

    @Override public void markEverConnected() {
        // apply updates the in-memory value at once and writes to disk later, so everConnected
        // reads true immediately.
        preferences.edit().putBoolean(EVER_CONNECTED, true).apply();
    }
}
