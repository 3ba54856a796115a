/*
 * Builds the version line for settings from the installed package's versionName, prefixed by the
 * localized version label, for example "label: 1.2". The text "unknown" is used when the lookup
 * fails or the name is null or blank.
 */
package com.share.anyshare.it.settings;

import android.content.Context;
import android.content.pm.PackageManager;

import com.share.anyshare.it.R;

public final class SettingsVersion {
    private SettingsVersion() {
    }

    public static String installed(Context context) {
        String version = null;
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (version == null || version.trim().isEmpty()) {
            version = "unknown";
        }
        return context.getString(R.string.version) + ": " + version;
    }
}
