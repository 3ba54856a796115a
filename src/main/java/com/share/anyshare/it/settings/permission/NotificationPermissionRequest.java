/*
 * Asks for the notification permission at most once per install, and only on API 33 and later.
 * requestOnFirstHome reads a stored "requested" flag and checks the current grant, then lets
 * shouldRequest decide. If a request is due, it stores the flag before launching the system
 * request through the caller's launcher.
 */
package com.share.anyshare.it.settings.permission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

public final class NotificationPermissionRequest {
    static final String PREFERENCES = "permission_state";
    static final String NOTIFICATION_REQUESTED = "notification_requested";
    static final String POST_NOTIFICATIONS_PERMISSION =
            "android.permission.POST_NOTIFICATIONS";
    static final int FIRST_NOTIFICATION_PERMISSION_SDK = 33;

    private NotificationPermissionRequest() {
    }

    /**
     * The caller must already have registered the launcher. On older devices the method returns
     * before it opens the preferences file.
     */
    public static void requestOnFirstHome(
            Activity activity,
            ActivityResultLauncher<String> launcher) {
        if (Build.VERSION.SDK_INT < FIRST_NOTIFICATION_PERMISSION_SDK) {
            return;
        }
        SharedPreferences preferences = activity.getSharedPreferences(
                PREFERENCES,
                Activity.MODE_PRIVATE
        );
        boolean granted = hasPermission(activity);
        boolean requested = preferences.getBoolean(
                NOTIFICATION_REQUESTED,
                false
        );
        if (!shouldRequest(Build.VERSION.SDK_INT, granted, requested)) {
            return;
        }

        // commit writes synchronously, so the flag is stored before the dialog appears. A request
        // the user dismissed or denied is therefore never repeated by this method.
        preferences.edit()
                .putBoolean(NOTIFICATION_REQUESTED, true)
                .commit();
        launcher.launch(POST_NOTIFICATIONS_PERMISSION);
    }

    public static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(
                context,
                POST_NOTIFICATIONS_PERMISSION
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The result depends only on the arguments: (33, false, false) returns true, while level 32, a
     * grant, or an earlier request each make it false.
     */
    static boolean shouldRequest(
            int sdkInt,
            boolean granted,
            boolean alreadyRequested) {
        return sdkInt >= FIRST_NOTIFICATION_PERMISSION_SDK
                && !granted
                && !alreadyRequested;
    }
}
