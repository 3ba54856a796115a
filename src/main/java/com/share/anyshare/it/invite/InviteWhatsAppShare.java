/*
 * Opens a chooser for the shared settings share intent, limited to a single package, and reports
 * with a boolean whether anything was started.
 */
package com.share.anyshare.it.invite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.share.anyshare.it.R;
import com.share.anyshare.it.settings.share.SettingsShareIntent;

public final class InviteWhatsAppShare {

    public static final String PACKAGE = "com.whatsapp";

    private InviteWhatsAppShare() {
    }

    @NonNull
    static Intent create(@NonNull final Context context) {
        return SettingsShareIntent.create(context)
                .setPackage(PACKAGE);
    }

    public static boolean start(@NonNull final Activity activity) {
        try {
            final Intent intent = create(activity);
            // Resolving first returns false when no activity in the package handles the intent, so
            // no chooser opens with nothing to pick; launch failures are also mapped to false
            // below.
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                return false;
            }
            activity.startActivity(Intent.createChooser(
                    intent,
                    activity.getString(R.string.sl_invite_share_link)
            ));
            return true;
        } catch (ActivityNotFoundException | SecurityException exception) {
            return false;
        }
    }
}
