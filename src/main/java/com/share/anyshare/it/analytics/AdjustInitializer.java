/*
 * Builds Adjust SDK configurations and starts the SDK, returning whether it was started. Every
 * initialize overload ends in the one that takes an AdjustConfig, which alone calls
 * Adjust.initSdk. The manager calls createConfig and that overload directly, so it can attach its
 * callbacks in between.
 */
package com.share.anyshare.it.analytics;

import android.app.Application;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;

/**
 * Adjust SDK startup helpers.
 *
 * <p>A null or blank app token skips startup instead of initializing the SDK. Sandbox or verbose
 * configurations use verbose SDK logging; production uses warnings only.</p>
 */
public final class AdjustInitializer {
    private static final String TAG = "ShareLiteAdjust";

    private AdjustInitializer() {
    }

    /**
     * Starts Adjust in the production environment with the configured app token.
     */
    public static boolean initialize(Application application) {
        return initialize(
                application,
                "YOUR_ADJUST_APP_TOKEN",
                "production",
                false);
    }

    static boolean initialize(
            Application application,
            String appToken,
            String environment,
            boolean verboseLogging) {
        // The token is checked here and trimmed before the config is built.
        if (appToken == null || appToken.trim().isEmpty()) {
            Log.w(TAG, "Adjust SDK skipped because no app token was configured");
            return false;
        }
        return initialize(createConfig(application, appToken.trim(), environment, verboseLogging));
    }

    static boolean initialize(AdjustConfig config) {
        String appToken = config.getAppToken();
        // Checked again because callers such as the manager build the config themselves and pass
        // it straight in.
        if (appToken == null || appToken.trim().isEmpty()) {
            Log.w(TAG, "Adjust SDK skipped because no app token was configured");
            return false;
        }

        Adjust.initSdk(config);
        Log.i(TAG, "Adjust SDK initialized in " + config.getEnvironment() + " environment");
        return true;
    }

    static AdjustConfig createConfig(
            Application application,
            String appToken,
            String environment,
            boolean verboseLogging) {
        // Only the exact string production selects the production environment; null, Production or
        // any other value falls back to sandbox.
        String resolvedEnvironment = "production".equals(environment)
                ? AdjustConfig.ENVIRONMENT_PRODUCTION
                : AdjustConfig.ENVIRONMENT_SANDBOX;
        AdjustConfig config = new AdjustConfig(
                application,
                appToken,
                resolvedEnvironment);
        boolean sandbox = AdjustConfig.ENVIRONMENT_SANDBOX.equals(resolvedEnvironment);
        // Example: environment staging with verboseLogging false resolves to sandbox and still
        // logs verbosely.
        config.setLogLevel(verboseLogging || sandbox
                ? LogLevel.VERBOSE
                : LogLevel.WARN);
        return config;
    }
}
