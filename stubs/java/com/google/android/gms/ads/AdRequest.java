/* Stand-in for the Google Mobile Ads SDK's AdRequest (not served on Maven Central): carries nothing to a
 * server; isTestDevice checks this device's hashed ANDROID_ID against the configured test device ids. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public boolean isTestDevice(Context context) {
        String id = hashedDeviceId(context);
        return id != null && MobileAds.getRequestConfiguration().getTestDeviceIds().contains(id);
    }

    /** Uppercase hex MD5 of ANDROID_ID, or null when there is none. */
    private static String hashedDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(androidId.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02X", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static class Builder {
        /** Extras are accepted and dropped: no request ever leaves the device. */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
