/*
 * Opens the most specific battery-optimization screen Android can resolve for this app and reports
 * which one opened. open returns ALREADY_IGNORED for an exempt app. Otherwise it tries the
 * exemption request, the optimized-apps list and the app details page in that order, stopping at
 * the first that starts. bind attaches that same call to click handlers.
 */
package com.share.anyshare.it.ui.batterysettings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

/** Sends the user to Android's most focused available battery settings screen. */
public final class BatterySettingsLauncher {

    private static final String TAG = "BatterySettings";

    /** Tells which settings screen, if any, was opened. */
    public enum Result {
        ALREADY_IGNORED,
        REQUESTED_EXEMPTION,
        OPENED_BATTERY_SETTINGS,
        OPENED_APP_DETAILS,
        UNAVAILABLE
    }

    private BatterySettingsLauncher() {}

    /** Binds every non-null control to open the battery settings. */
    public static void bind(Activity activity, View... controls) {
        // One listener is shared by all controls, and the Result of each click is discarded.
        View.OnClickListener action = view -> open(activity);
        for (View control : controls) {
            if (control != null) control.setOnClickListener(action);
        }
    }

    public static Result open(Activity activity) {
        // An app that is already exempt gets no screen at all.
        if (isIgnoringBatteryOptimizations(activity)) return Result.ALREADY_IGNORED;
        Uri packageUri = Uri.parse("package:" + activity.getPackageName());

        Intent exemption = new Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri);
        if (startIfResolved(activity, exemption)) return Result.REQUESTED_EXEMPTION;

        Intent batteryList = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        if (startIfResolved(activity, batteryList)) return Result.OPENED_BATTERY_SETTINGS;

        Intent appDetails = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        if (startIfResolved(activity, appDetails)) return Result.OPENED_APP_DETAILS;

        // Reached when none of the three intents both resolved and started.
        return Result.UNAVAILABLE;
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    private static boolean startIfResolved(Activity activity, Intent intent) {
        // A null resolution means no activity handles the intent; the catch covers screens that
        // resolve but still refuse to start, logging which action failed.
        if (intent.resolveActivity(activity.getPackageManager()) == null) return false;
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "Android battery settings route unavailable: " + intent.getAction(), e);
            return false;
        }
    }
}
