/*
 * Builds a text/plain ACTION_SEND intent carrying the product message from settings, optionally
 * limited to one app package, and can wrap it in a chooser. The action, type and extra are first
 * gathered as plain values in Fields and only then copied onto the Intent.
 */
package com.share.anyshare.it.transferui;

import android.app.Activity;
import android.content.Intent;

import com.share.anyshare.it.R;
import com.share.anyshare.it.settings.share.SettingsShareIntent;

import java.util.Collections;
import java.util.Map;

/** Prepares a plain-text share intent carrying the product message. */
public final class CompletionShareIntent {
  /**
   * Package names a caller may pass as packageName to target one app.
   */
  public static final String WHATSAPP = "com.whatsapp";
  public static final String MESSENGER = "com.facebook.orca";
  public static final String TELEGRAM = "org.telegram.messenger";

  /**
   * These strings match the platform's Intent.ACTION_SEND and Intent.EXTRA_TEXT values.
   */
  static final String ACTION_SEND = "android.intent.action.SEND";
  static final String EXTRA_TEXT = "android.intent.extra.TEXT";
  static final String MIME_TYPE = "text/plain";

  private CompletionShareIntent() {}

  public static Intent create(Activity activity, String packageName) {
    if (activity == null) throw new IllegalArgumentException("Activity is required");
    Fields fields = fields(SettingsShareIntent.productMessage(activity), packageName);
    Intent intent = new Intent(fields.action).setType(fields.mimeType);
    for (Map.Entry<String, String> extra : fields.extras.entrySet()) {
      intent.putExtra(extra.getKey(), extra.getValue());
    }
    String target = fields.targetPackage;
    // A null package leaves the intent open to any matching app; otherwise only that package can
    // handle it.
    if (target != null) intent.setPackage(target);
    return intent;
  }

  public static Intent chooser(Activity activity, String packageName) {
    // The arguments are evaluated in order, so create runs before getString and a null activity
    // fails there with IllegalArgumentException.
    return Intent.createChooser(
        create(activity, packageName),
        activity.getString(R.string.transfer_complete_share_chooser));
  }

  static Fields fields(CharSequence text, String packageName) {
    return new Fields(ACTION_SEND, MIME_TYPE, text.toString(), packageName);
  }

  static final class Fields {
    final String action;
    final String mimeType;
    final Map<String, String> extras;
    final String targetPackage;

    Fields(String action, String mimeType, String text, String targetPackage) {
      this.action = action;
      this.mimeType = mimeType;
      this.extras = Collections.singletonMap(EXTRA_TEXT, text);
      this.targetPackage = targetPackage;
    }
  }
}
