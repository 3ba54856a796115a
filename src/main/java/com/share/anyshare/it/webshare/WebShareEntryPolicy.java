package com.share.anyshare.it.webshare;

/**
 * Decides where a Web Share entry leads and whether the home PC one-time gate is marked.
 */
public final class WebShareEntryPolicy {
  public static final int SOURCE_SELECTED_FILES = 1;
  public static final String EXTRA_SCANNER_ORIGIN =
      "com.share.anyshare.it.extra.WEB_FROM_SCANNER";

  public enum Entry { DRAWER, HOME_PC, HOME_JIO }

  public enum Destination { INTRO, MODE_SELECT }

  public record Decision(Destination destination, boolean markHomeWebClicked) { }

  private WebShareEntryPolicy() { }

  /**
   * A returning HOME_PC entry with the permission already requested goes straight to mode
   * selection; otherwise the intro is shown until seen, and any HOME_PC entry marks the gate.
   */
  public static Decision decide(
      Entry entry,
      boolean introShown,
      boolean homeWebClicked,
      boolean legacyStoragePermissionRequested) {
    if (entry == null) throw new IllegalArgumentException("A Web Share entry is required");
    // A returning HOME_PC entry skips the intro and leaves the gate alone, since it is already
    // marked.
    if (entry == Entry.HOME_PC && homeWebClicked && legacyStoragePermissionRequested) {
      return new Decision(Destination.MODE_SELECT, false);
    }
    // DRAWER and HOME_JIO entries never mark the gate.
    return new Decision(
        introShown ? Destination.MODE_SELECT : Destination.INTRO,
        entry == Entry.HOME_PC);
  }
}
