/*
 * Opens the app's store listing so the user can rate it. openRating builds an intent for the store
 * app and an intent for the web page, then passes both to launchWithFallback, which starts the
 * first and tries the second if that fails. The starting step is passed in as a Launcher, here the
 * activity's startActivity, so the fallback logic works with any start function.
 */
package com.share.anyshare.it.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public final class SettingsStoreAction {
    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";
    private static final String MARKET_LISTING =
            "market://details?id=com.anyshare.share.lite";

    private SettingsStoreAction() {
    }

    /**
     * The intent is pinned to the store app's package, so on a device without that app starting it
     * throws ActivityNotFoundException and the web listing is tried instead.
     */
    static Intent marketListing() {
        return new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(MARKET_LISTING)
        ).setPackage(GOOGLE_PLAY_PACKAGE);
    }

    static Intent webListing() {
        return new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.anyshare.share.lite")
        );
    }

    public static boolean openRating(Activity activity) {
        if (activity == null) {
            return false;
        }
        return launchWithFallback(
                marketListing(),
                webListing(),
                activity::startActivity
        );
    }

    interface Launcher {
        void start(Intent intent);
    }

    /**
     * Returns true as soon as one start call returns and false for a null launcher. Only
     * ActivityNotFoundException and SecurityException trigger the fallback; any other exception
     * propagates to the caller.
     */
    static boolean launchWithFallback(
            Intent primaryIntent,
            Intent fallbackIntent,
            Launcher launcher) {
        if (launcher == null) {
            return false;
        }
        try {
            launcher.start(primaryIntent);
            return true;
        } catch (ActivityNotFoundException | SecurityException exception) {
            try {
                launcher.start(fallbackIntent);
                return true;
            } catch (ActivityNotFoundException | SecurityException ignored) {
                return false;
            }
        }
    }
}
