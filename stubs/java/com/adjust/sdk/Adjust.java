/* Stand-in for the Adjust SDK's Adjust entry point (not served on Maven Central): no network. initSdk only
 * logs the config; the adid is null (none is ever assigned) and the attribution is a local one with
 * null fields once initSdk has run (null before). Answers are posted to the main looper. No config
 * listener is called, since no session ever reaches a server. */
package com.adjust.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class Adjust {
    private static final String TAG = "Adjust";
    private static volatile AdjustAttribution attribution;

    private Adjust() {
    }

    public static void initSdk(AdjustConfig adjustConfig) {
        if (adjustConfig == null) return;
        attribution = new AdjustAttribution();
        Log.i(TAG, "initSdk environment=" + adjustConfig.getEnvironment()
                + " logLevel=" + adjustConfig.getLogLevel());
    }

    public static void getAdid(OnAdidReadListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdidRead(null));
    }

    public static void getAttributionWithTimeout(Context context, long timeoutMillis,
            OnAttributionReadListener listener) {
        if (listener == null) return;
        AdjustAttribution current = attribution;
        new Handler(Looper.getMainLooper()).post(() -> listener.onAttributionRead(current));
    }
}
