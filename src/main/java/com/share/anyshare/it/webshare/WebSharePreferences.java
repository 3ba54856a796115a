/*
 * Wraps one private SharedPreferences file holding three boolean flags. Each flag defaults to
 * false and can only be set to true here. Writes use apply(), so they are saved asynchronously.
 */
package com.share.anyshare.it.webshare;

import android.content.Context;
import android.content.SharedPreferences;

/** Persistent Web Share flags. */
public final class WebSharePreferences {
  static final String FILE_NAME = "_pref_info";
  static final String INTRO_SHOWN = "exp_page_showed";
  static final String HOME_PC_CLICKED = "home_web_clicked";
  /**
   * These key strings are the stored names. Changing one makes previously saved values unreadable.
   */
  static final String LEGACY_PERMISSION_REQUESTED = "requested";

  private final SharedPreferences preferences;

  /**
   * Takes the application context so the instance keeps no reference to a passed-in activity.
   */
  public WebSharePreferences(Context context) {
    preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME,
        Context.MODE_PRIVATE);
  }

  public boolean introShown() { return preferences.getBoolean(INTRO_SHOWN, false); }
  public void markIntroShown() { preferences.edit().putBoolean(INTRO_SHOWN, true).apply(); }
  public boolean homePcClicked() { return preferences.getBoolean(HOME_PC_CLICKED, false); }
  public void markHomePcClicked() { preferences.edit().putBoolean(HOME_PC_CLICKED, true).apply(); }
  public boolean legacyPermissionRequested() {
    return preferences.getBoolean(LEGACY_PERMISSION_REQUESTED, false);
  }
  public void markLegacyPermissionRequested() {
    preferences.edit().putBoolean(LEGACY_PERMISSION_REQUESTED, true).apply();
  }
}
