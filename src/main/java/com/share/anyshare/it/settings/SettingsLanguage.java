package com.share.anyshare.it.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app's own language choice. The tag is stored in a private preferences file and applied to
 * each screen before it inflates its views; without a stored tag the device language stays.
 */
public final class SettingsLanguage {
    private static final String PREFERENCES = "sharelite_language";
    private static final String KEY_TAG = "language_tag";

    /** Screens that applied the stored language, so a new choice can recreate them. */
    private static final Map<Activity, Boolean> OPEN_SCREENS = new WeakHashMap<>();

    private SettingsLanguage() {}

    /** Called before super.onCreate, so the layout is inflated in the stored language. */
    public static void applyStored(Activity activity) {
        OPEN_SCREENS.put(activity, Boolean.TRUE);
        String tag = savedTag(activity);
        if (tag != null) apply(activity, Locale.forLanguageTag(tag));
    }

    /** The stored tag in Locale.toLanguageTag form, or null before any choice. */
    public static String savedTag(Context context) {
        return preferences(context).getString(KEY_TAG, null);
    }

    /**
     * Stores the tag and applies it at once. The open screens are recreated after the caller
     * returns, so one that finishes meanwhile (the first-run picker) is left alone.
     */
    public static void selectTag(Context context, String tag) {
        preferences(context).edit().putString(KEY_TAG, tag).apply();
        apply(context, Locale.forLanguageTag(tag));
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Activity screen : new ArrayList<>(OPEN_SCREENS.keySet())) {
                // Screens of this application only; each new instance registers itself again.
                if (screen.getApplication() == context.getApplicationContext()
                        && !screen.isFinishing() && !screen.isDestroyed()) {
                    OPEN_SCREENS.remove(screen);
                    screen.recreate();
                }
            }
        });
    }

    /** The chosen language named in itself, e.g. "Français"; the device language when none is stored. */
    public static String currentLabel(Context context) {
        String tag = savedTag(context);
        Locale locale = tag == null
                ? context.getResources().getConfiguration().getLocales().get(0)
                : Locale.forLanguageTag(tag);
        return label(locale);
    }

    /** The language named in itself, with the first letter capitalised by that language's rules. */
    static String label(Locale locale) {
        String label = locale.getDisplayLanguage(locale);
        return label.isEmpty() ? label : label.substring(0, 1).toUpperCase(locale) + label.substring(1);
    }

    private static void apply(Context context, Locale locale) {
        // Formatting through Locale.getDefault follows the choice as well.
        Locale.setDefault(locale);
        update(context.getResources(), locale);
        update(context.getApplicationContext().getResources(), locale);
    }

    @SuppressWarnings("deprecation")
    private static void update(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
