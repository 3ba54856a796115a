/*
 * Turns AdMob test-device mode for this device on or off in the Mobile Ads request configuration
 * and stores the result in private preferences. The device id is the uppercase hex MD5 of the
 * Android ID. setEnabled adds or removes that id, then checks through a newly built AdRequest that
 * the SDK treats this device as a test device, and stores true only when that check passes.
 * restore reapplies the stored flag through setEnabled.
 */
package com.share.anyshare.it.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Registers this device as an AdMob test device for QA and remembers the choice. */
public final class AdMobTestDevice {
    private static final String PREFERENCES = "admob_qa";
    private static final String ENABLED = "test_device_enabled";

    private AdMobTestDevice() {
    }

    public static boolean isEnabled(Context context) {
        return preferences(context).getBoolean(ENABLED, false);
    }

    public static void restore(Context context) {
        if (isEnabled(context)) setEnabled(context, true);
        else setEnabled(context, false);
    }

    /**
     * The id is always removed first, so enabling never adds a duplicate and disabling drops it.
     * If enabling cannot be confirmed, including when deviceId is null, the id is removed again
     * and false is both stored and returned.
     */
    static boolean setEnabled(Context context, boolean enabled) {
        String deviceId = deviceId(context);
        RequestConfiguration configuration = MobileAds.getRequestConfiguration();
        List<String> identifiers = new ArrayList<>(configuration.getTestDeviceIds());
        identifiers.remove(deviceId);
        if (enabled && deviceId != null) identifiers.add(deviceId);
        MobileAds.setRequestConfiguration(configuration.toBuilder()
                .setTestDeviceIds(identifiers)
                .build());
        boolean verifiedRegistration = enabled
                && deviceId != null
                && new AdRequest.Builder().build().isTestDevice(context);
        if (enabled && !verifiedRegistration) {
            identifiers.remove(deviceId);
            MobileAds.setRequestConfiguration(configuration.toBuilder()
                    .setTestDeviceIds(identifiers)
                    .build());
        }
        // apply() writes the flag asynchronously; the in-memory preferences reflect it at once.
        preferences(context).edit().putBoolean(ENABLED, verifiedRegistration).apply();
        return verifiedRegistration;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the Android ID is missing or empty, or when MD5 is unavailable. A 16-byte
     * digest yields 32 uppercase hex characters.
     */
    private static String deviceId(Context context) {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(androidId.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder(digest.length * 2);
            for (byte value : digest) text.append(String.format(Locale.ROOT, "%02X", value));
            return text.toString();
        } catch (NoSuchAlgorithmException exception) {
            return null;
        }
    }

}
