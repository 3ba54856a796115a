/*
 * Persists the profile name and avatar in the private "profile" shared preferences and keeps two
 * avatar keys side by side: avatar, held in the 0 to 7 range, and profile_avatar. save stores
 * profile_avatar as avatar plus one. saveProfile keeps the picked profile avatar and derives
 * avatar from it. Readers fall back to the device model name and to derived avatar values when
 * keys are missing. Both writers set initialized and commit synchronously, returning whether the
 * write succeeded.
 */
package com.share.anyshare.it;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

final class ProfileStore {
    private static final int FIRST_PROFILE_AVATAR = 1;
    private static final int LAST_WIRE_AVATAR = 7;
    private final SharedPreferences preferences;

    ProfileStore(Context context) {
        preferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    static String defaultName() {
        String model = android.os.Build.MODEL;
        return model == null ? "" : model;
    }

    boolean isInitialized() {
        return preferences.getBoolean("initialized", false);
    }

    String name() {
        return ProfileNameRules.committed(preferences.getString("name", defaultName()));
    }

    int avatar() {
        int stored = preferences.getInt("avatar", 0);
        // Any stored value outside 0 to 7 reads as 0.
        return stored < 0 || stored >= 8 ? 0 : stored;
    }

    int profileAvatar() {
        // Without a stored profile_avatar, the value is derived from the wire avatar; for example,
        // a wire avatar of 3 gives 4 before normalization.
        return ProfileAvatars.normalize(preferences.getInt("profile_avatar", avatar() + FIRST_PROFILE_AVATAR));
    }

    boolean save(String name, int avatar) {
        // Clamps out-of-range input to 0, so the stored profile_avatar is always between 1 and 8.
        int wire = avatar < 0 || avatar >= 8 ? 0 : avatar;
        return preferences.edit().putString("name", name)
                .putInt("avatar", wire)
                .putInt("profile_avatar", wire + FIRST_PROFILE_AVATAR)
                .putBoolean("initialized", true).commit();
    }

    boolean saveProfile(String name, int profileAvatar) {
        int normalized = ProfileAvatars.normalize(profileAvatar);
        // Profile avatars beyond the wire range are stored as the last wire avatar.
        int wire = Math.min(normalized - FIRST_PROFILE_AVATAR, LAST_WIRE_AVATAR);
        return preferences.edit().putString("name", name)
                .putInt("avatar", wire)
                .putInt("profile_avatar", normalized)
                .putBoolean("initialized", true).commit();
    }
}
