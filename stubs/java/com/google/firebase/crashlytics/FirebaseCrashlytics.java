/* Stand-in for Firebase Crashlytics' FirebaseCrashlytics (not served on Maven Central): custom keys and
 * recorded exceptions go to android.util.Log, tag "FirebaseCrashlytics"; nothing is uploaded. */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> keys = new TreeMap<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
        Log.i(TAG, "key " + key + "=" + value);
    }

    public void recordException(Throwable throwable) {
        String snapshot;
        synchronized (keys) {
            snapshot = keys.toString();
        }
        Log.w(TAG, "exception " + throwable + " keys " + snapshot, throwable);
    }
}
