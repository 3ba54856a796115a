/* Stand-in for Firebase Remote Config's FirebaseRemoteConfig (not served on Maven Central): answers the
 * defaults the app set; fetchAndActivate succeeds at once without a server and activates nothing new. */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, Object> defaults = new ConcurrentHashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Replaces the defaults; null values are skipped. */
    public Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        if (values != null) {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    defaults.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return Tasks.forResult(null);
    }

    /** Succeeds with false: there is no server, so no fetched values are activated. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    /**
     * The default for key as a long: 0 when there is none, a number's long value, otherwise its text
     * parsed as a long (NumberFormatException when it is not one).
     */
    public long getLong(String key) {
        Object value = defaults.get(key);
        if (value == null) return 0L;
        if (value instanceof Number) return ((Number) value).longValue();
        return Long.parseLong(value.toString().trim());
    }
}
