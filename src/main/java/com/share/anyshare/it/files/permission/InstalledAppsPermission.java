/*
 * Reports whether the app holds PERMISSION and, if not, whether a runtime request is needed, which
 * depends on which package declares that permission. state checks the grant first, then asks
 * PackageManager for the declaring package and compares it with MIUI_OWNER. The package-private
 * overloads take the grant flag and a PermissionLookup as parameters, so neither needs a Context.
 */
package com.share.anyshare.it.files.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

/**
 * Classifies the installed-apps permission.
 *
 * <p>A request is reported as required only when the permission is not granted
 * and is owned by the MIUI security package.</p>
 */
public final class InstalledAppsPermission {
    public static final String PERMISSION = "com.android.permission.GET_INSTALLED_APPS";
    static final String MIUI_OWNER = "com.lbe.security.miui";

    private InstalledAppsPermission() {
    }

    public enum State {
        GRANTED,
        REQUEST_REQUIRED,
        NOT_REQUIRED
    }

    public static State state(@NonNull Context context) {
        if (isGranted(context)) return State.GRANTED;
        // false is passed because isGranted has already failed here; an unknown or unreadable
        // permission yields a null owner, so the result falls through to NOT_REQUIRED.
        if (requiresRequest(false, permissionOwner(context))) return State.REQUEST_REQUIRED;
        return State.NOT_REQUIRED;
    }

    public static boolean requiresRequest(@NonNull Context context) {
        return state(context) == State.REQUEST_REQUIRED;
    }

    public static boolean isGranted(@NonNull Context context) {
        return ContextCompat.checkSelfPermission(context, PERMISSION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * equals is called on the constant, so a null owner gives false rather than an exception; the
     * owner must match MIUI_OWNER exactly.
     */
    static boolean requiresRequest(boolean granted, @Nullable String permissionOwner) {
        return !granted && MIUI_OWNER.equals(permissionOwner);
    }

    @Nullable
    private static String permissionOwner(@NonNull Context context) {
        return permissionOwner(() -> context.getPackageManager().getPermissionInfo(PERMISSION, 0));
    }

    @Nullable
    static String permissionOwner(@NonNull PermissionLookup lookup) {
        try {
            PermissionInfo permission = lookup.load();
            return permission == null ? null : permission.packageName;
        } catch (PackageManager.NameNotFoundException | SecurityException e) {
            return null;
        }
    }

    @FunctionalInterface
    interface PermissionLookup {
        @Nullable
        PermissionInfo load() throws PackageManager.NameNotFoundException;
    }
}
