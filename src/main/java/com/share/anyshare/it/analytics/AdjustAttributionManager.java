/*
 * Decides once per install whether to start the Adjust SDK, starts it, and turns its callbacks
 * into stored attribution and Firebase Analytics events. initialize creates a shared manager and
 * calls start, which either reuses the persisted sampling decision or derives one from Firebase
 * Remote Config before calling initAdjust. initAdjust registers the attribution, session and event
 * callbacks, and they write into the shared AdjustAttributionStore. The first session success also
 * emits a single launch event, timed from the start of initialization. Every event passes through
 * logEvent and toBundle, which filter keys and values before they reach Firebase.
 */
package com.share.anyshare.it.analytics;

import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AdjustAttributionManager {
    private static final String TAG = "ShareLiteAdjust";
    private static final String CHANNEL = "gp";
    /**
     * Upper bound, in milliseconds, passed to the attribution request made after each session
     * success; the launch report runs in that request's callback.
     */
    private static final long ATTRIBUTION_TIMEOUT_MS = 2_000L;
    private static final Object INSTANCE_LOCK = new Object();
    private static volatile AdjustAttributionManager instance;

    private final Application application;
    private final AdjustAttributionStore store;
    /**
     * Set once by start, so a repeated start on the same manager does nothing.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Guards initAdjust against running twice; unlike started, it is cleared again when
     * initialization fails, so a later call can retry.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    /**
     * Limits the adjust_launch event to one per manager, even though every session success reaches
     * reportLaunchIfNeeded.
     */
    private final AtomicBoolean launchReported = new AtomicBoolean();
    /**
     * Elapsed-realtime value taken when initAdjust begins; volatile because it is written there
     * and read later inside an SDK callback.
     */
    private volatile long initializationStartedAt;

    private AdjustAttributionManager(Application application) {
        this.application = application;
        this.store = new AdjustAttributionStore(application);
    }

    /**
     * The singleton is replaced only when the Application differs; a call with the same
     * Application returns at once. start runs after the lock is released, and its own started flag
     * keeps it from repeating on one manager.
     */
    public static void initialize(Application application) {
        synchronized (INSTANCE_LOCK) {
            if (instance != null && instance.application == application) {
                return;
            }
            instance = new AdjustAttributionManager(application);
        }
        instance.start();
    }

    @Nullable
    public static AdjustAttributionManager getInstance() {
        return instance;
    }

    public boolean isInitialized() {
        return initialized.get();
    }

    /**
     * True once a network has been stored, whether organic or attributed; saveAttribution and
     * saveAdid never remove a stored value.
     */
    public boolean isAttributionReceived() {
        return !AdjustAttributionSnapshot.STATUS_UNKNOWN.equals(store.snapshot().status());
    }

    @Nullable
    public String getStoredAdid() {
        return store.snapshot().adid();
    }

    private void start() {
        if (!started.compareAndSet(false, true)) return;

        // A decision stored on an earlier launch wins: true starts Adjust at once, false leaves it
        // off without a Remote Config lookup, and only a missing value triggers sampling.
        Boolean cachedDecision = store.getInitEnabled();
        if (cachedDecision == null) {
            String key = AdjustInitializationPolicy.rateKey(CHANNEL);
            try {
                FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
                // Registering the default first means getLong yields the default rate of 100 when
                // no fetched value has been activated.
                Map<String, Object> defaults = Collections.singletonMap(
                        key,
                        AdjustInitializationPolicy.DEFAULT_RATE);
                // The decision runs after fetchAndActivate completes, whether or not it succeeded;
                // the success flag only changes the logged source.
                config.setDefaultsAsync(defaults).addOnCompleteListener(defaultsTask ->
                        config.fetchAndActivate().addOnCompleteListener(fetchTask ->
                                decideFromRemoteConfig(config, key, fetchTask.isSuccessful())));
            } catch (RuntimeException exception) {
                // Reached when Remote Config cannot be obtained or set up; Adjust is then enabled
                // and that choice persisted, so the next launch takes the cached branch.
                Log.w(TAG, "Firebase Remote Config unavailable; enabling Adjust by default", exception);
                store.setInitEnabled(true);
                logEvent("adjust_init_decision", decisionParams(
                        AdjustInitializationPolicy.DEFAULT_RATE, true, "fallback"));
                recordException(exception, "adjust_remote_config");
                initAdjust();
            }
        } else if (cachedDecision) {
            initAdjust();
        }
    }

    private void decideFromRemoteConfig(
            FirebaseRemoteConfig config,
            String key,
            boolean fetched) {
        long remoteRate = AdjustInitializationPolicy.DEFAULT_RATE;
        try {
            // If reading the value throws, the default rate stays in place and the decision still
            // goes ahead.
            remoteRate = config.getLong(key);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Invalid Adjust Remote Config rate; using default", exception);
        }

        // Example: a rate of 30 and a roll from 0 to 99 mean rolls 0 through 29 enable Adjust and
        // 30 through 99 do not; a rate of 250 is clamped to 100 and always enables it.
        int rate = AdjustInitializationPolicy.normalizeRate(remoteRate);
        int roll = ThreadLocalRandom.current().nextInt(100);
        boolean enabled = AdjustInitializationPolicy.isSampled(rate, roll);
        // The outcome is stored before Adjust starts, so this install keeps the same answer on
        // later launches instead of rolling again.
        store.setInitEnabled(enabled);
        logEvent("adjust_init_decision", decisionParams(rate, enabled,
                fetched ? "remote_config" : "remote_config_fallback"));
        if (enabled) {
            initAdjust();
        }
    }

    @NonNull
    private Map<String, Object> decisionParams(long rate, boolean enabled, String source) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("channel", CHANNEL);
        params.put("rate", rate);
        params.put("enabled", enabled);
        params.put("source", source);
        return params;
    }

    private void initAdjust() {
        if (!initialized.compareAndSet(false, true)) return;
        // Taken before the config is built, so the launch duration covers SDK setup and the wait
        // for the first session and attribution.
        initializationStartedAt = SystemClock.elapsedRealtime();
        try {
            AdjustConfig config = AdjustInitializer.createConfig(
                    application,
                    "YOUR_ADJUST_APP_TOKEN",
                    "production",
                    false);
            // Callbacks have to be on the config before it is handed to
            // AdjustInitializer.initialize, which passes it to the SDK.
            config.setOnAttributionChangedListener(this::handleAttribution);
            config.setOnSessionTrackingSucceededListener(this::handleSessionSuccess);
            config.setOnSessionTrackingFailedListener(this::handleSessionFailure);
            config.setOnEventTrackingFailedListener(this::handleEventFailure);
            // False means the token check rejected the config; clearing the flag lets a later call
            // try again, and no adjust_initialized event is sent.
            if (!AdjustInitializer.initialize(config)) {
                initialized.set(false);
                return;
            }
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("channel", CHANNEL);
            params.put("environment", config.getEnvironment());
            logEvent("adjust_initialized", params);
        } catch (RuntimeException exception) {
            initialized.set(false);
            logEvent("adjust_launch_failure", failureParams("initialize", exception.getMessage()));
            recordException(exception, "adjust_initialize");
        }
    }

    private void handleAttribution(@Nullable AdjustAttribution attribution) {
        if (attribution == null) return;
        // The previously stored adid is carried into the new snapshot.
        AdjustAttributionSnapshot snapshot = AdjustAttributionSnapshot.from(
                attribution,
                store.snapshot().adid());
        // Only non-empty fields are written, so a field missing from this attribution keeps its
        // earlier stored value.
        store.saveAttribution(snapshot);
        // The adid arrives asynchronously and is saved when it does; the event below uses the
        // snapshot built before that, so it can lack an adid.
        Adjust.getAdid(adid -> {
            if (adid != null && !adid.trim().isEmpty()) {
                store.saveAdid(adid);
            }
        });
        logEvent("adjust_attribution", snapshot.attributionParams(CHANNEL));
    }

    private void handleSessionSuccess(@Nullable AdjustSessionSuccess session) {
        if (session != null) store.saveAdid(session.adid);

        // After each session success, attribution is requested and merged into the store. The
        // launch is then reported in the same callback, even when the attribution is null.
        Adjust.getAttributionWithTimeout(application, ATTRIBUTION_TIMEOUT_MS, attribution -> {
            if (attribution != null) {
                AdjustAttributionSnapshot existing = store.snapshot();
                store.saveAttribution(AdjustAttributionSnapshot.from(
                        attribution,
                        existing.adid()));
            }
            // Runs after the save so launchParams read the attribution just stored; apply updates
            // the in-memory preferences at once.
            reportLaunchIfNeeded();
        });
    }

    /**
     * Uses the same event name as initialization failures; the stage value session tells them
     * apart.
     */
    private void handleSessionFailure(@Nullable AdjustSessionFailure failure) {
        Map<String, Object> params = failureParams("session",
                failure == null ? null : failure.message);
        if (failure != null) {
            params.put("will_retry", failure.willRetry);
            putIfPresent(params, "adid", failure.adid);
        }
        logEvent("adjust_launch_failure", params);
    }

    private void handleEventFailure(@Nullable AdjustEventFailure failure) {
        Map<String, Object> params = failureParams("event",
                failure == null ? null : failure.message);
        if (failure != null) {
            params.put("will_retry", failure.willRetry);
            putIfPresent(params, "adid", failure.adid);
            putIfPresent(params, "event_token", failure.eventToken);
        }
        logEvent("adjust_event_tracking_failure", params);
    }

    private void reportLaunchIfNeeded() {
        if (!launchReported.compareAndSet(false, true)) return;
        // Example: initialization began at 10,000 ms and the callback runs at 11,250 ms, giving
        // 1,250; a negative difference is clamped to 0.
        long duration = Math.max(
                0L,
                SystemClock.elapsedRealtime() - initializationStartedAt);
        logEvent("adjust_launch", store.snapshot().launchParams(
                CHANNEL,
                duration));
    }

    @NonNull
    private Map<String, Object> failureParams(String stage, @Nullable String message) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("stage", stage);
        params.put("channel", CHANNEL);
        putIfPresent(params, "error_message", message);
        return params;
    }

    /**
     * Analytics failures are logged and swallowed, so callbacks and initialization carry on.
     */
    private void logEvent(String name, Map<String, ?> params) {
        try {
            FirebaseAnalytics.getInstance(application).logEvent(name, toBundle(params));
        } catch (RuntimeException exception) {
            Log.w(TAG, "Unable to log Firebase Analytics event " + name, exception);
        }
    }

    private void recordException(Throwable throwable, String operation) {
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            // Custom keys are set before recording, so this report carries the operation name and
            // channel.
            crashlytics.setCustomKey("operation", operation);
            crashlytics.setCustomKey("channel", CHANNEL);
            crashlytics.recordException(throwable);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Unable to report exception to Firebase Crashlytics", exception);
        }
    }

    @NonNull
    static Bundle toBundle(@Nullable Map<String, ?> params) {
        Bundle bundle = new Bundle();
        if (params == null) return bundle;

        int count = 0;
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // Only accepted entries are counted, so skipped keys or null values do not use up the
            // 25 slots.
            if (count >= 25) break;

            String key = entry.getKey();
            // Example: will_retry passes, while 2nd_try or a 41-character key is dropped.
            if (key == null || !key.matches("[A-Za-z][A-Za-z0-9_]{0,39}")) continue;

            Object value = entry.getValue();
            if (value == null) continue;
            if (value instanceof Boolean) {
                // Booleans become longs, so enabled=true is sent as 1.
                bundle.putLong(key, (Boolean) value ? 1L : 0L);
            } else if (value instanceof Number) {
                Number number = (Number) value;
                if (number instanceof Float || number instanceof Double) {
                    double doubleValue = number.doubleValue();
                    // NaN and infinite values are dropped.
                    if (!Double.isFinite(doubleValue)) continue;
                    bundle.putDouble(key, doubleValue);
                } else {
                    bundle.putLong(key, number.longValue());
                }
            } else {
                // Any other value is sent as its toString text, cut to 100 characters.
                bundle.putString(key, truncate(value.toString()));
            }
            count++;
        }
        return bundle;
    }

    private static void putIfPresent(Map<String, Object> params, String key,
            @Nullable String value) {
        // Unlike the snapshot's version, this trims, drops blank strings and truncates, because
        // these values come straight from SDK failure objects.
        if (value != null && !value.trim().isEmpty()) {
            params.put(key, truncate(value.trim()));
        }
    }

    private static String truncate(@Nullable String value) {
        // Null becomes an empty string; a 150-character value keeps its first 100 characters.
        if (value == null) return "";
        return value.length() <= 100 ? value : value.substring(0, 100);
    }
}
