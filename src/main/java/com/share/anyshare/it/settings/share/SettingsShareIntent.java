/*
 * Builds and starts a plain-text send intent whose text is a localized message containing the app
 * name and store link. create(Context) gets the text from productMessage. fields packs the action,
 * MIME type and single text extra into a Fields value, and create(CharSequence) copies those into
 * an Intent.
 */
package com.share.anyshare.it.settings.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.share.anyshare.it.R;

import java.util.Collections;
import java.util.Map;

public final class SettingsShareIntent {
    /**
     * These literals equal the platform's send action, plain-text type and text-extra names, so
     * Fields can be built and compared as plain strings.
     */
    static final String ACTION_SEND = "android.intent.action.SEND";
    static final String MIME_TYPE = "text/plain";
    static final String EXTRA_TEXT = "android.intent.extra.TEXT";

    private SettingsShareIntent() {
    }

    public static Intent create(Context context) {
        return create(productMessage(context));
    }

    public static String productMessage(Context context) {
        return context.getString(
                R.string.sl_settings_share_message,
                "Share Lite",
                "https://play.google.com/store/apps/details?id=com.anyshare.share.lite"
        );
    }

    /**
     * The intent goes straight to startActivity with no chooser. A result of false means no
     * activity handled the send or the start threw SecurityException.
     */
    public static boolean start(Activity activity) {
        Intent intent = create(activity);
        return launch(intent, activity::startActivity);
    }

    interface Launcher {
        void start(Intent intent);
    }

    static boolean launch(Intent intent, Launcher launcher) {
        try {
            launcher.start(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    /**
     * message must be non-null, because fields calls toString on it.
     */
    static Intent create(CharSequence message) {
        Fields fields = fields(message);
        Intent intent = new Intent(fields.action)
                .setType(fields.mimeType);
        for (Map.Entry<String, String> extra : fields.extras.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        return intent;
    }

    static Fields fields(CharSequence message) {
        return new Fields(
                ACTION_SEND,
                MIME_TYPE,
                message.toString()
        );
    }

    /**
     * extras is an immutable single-entry map, so the intent always gets exactly the text extra.
     */
    static final class Fields {
        final String action;
        final String mimeType;
        final Map<String, String> extras;

        Fields(String action, String mimeType, String text) {
            this.action = action;
            this.mimeType = mimeType;
            this.extras = Collections.singletonMap(EXTRA_TEXT, text);
        }
    }
}
