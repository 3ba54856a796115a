/*
 * Pure decision functions for leaving the transfer screen: show a completed summary or
 * confirmation, ask before disconnecting active work, or finish at once, and then choose what
 * follows a confirmation.
 */
package com.share.anyshare.it.transferui;

/** Decides what happens when the user leaves the transfer screen. */
public final class CompletedExitPolicy {
  public enum ExitOrigin {
    BACK_OR_CLOSE,
    COMPLETE_BUTTON
  }

  public enum EntryAction {
    OPEN_COMPLETED_SUMMARY,
    SHOW_COMPLETED_CONFIRMATION,
    CONFIRM_ACTIVE_DISCONNECT,
    FINISH_NOW
  }

  public enum Action {
    OPEN_SUMMARY,
    KEEP_MONITOR
  }

  private CompletedExitPolicy() {}

  public static EntryAction beforeExit(
      ExitOrigin origin,
      boolean complete,
      boolean knownSession,
      boolean connected,
      boolean pending,
      boolean busy) {
    // An idle, completed, known session is checked first; otherwise a connected session with
    // pending or busy work needs confirmation. Example: complete but pending while connected gives
    // CONFIRM_ACTIVE_DISCONNECT, and the same while disconnected gives FINISH_NOW.
    if (complete && knownSession && !pending && !busy) {
      return origin == ExitOrigin.COMPLETE_BUTTON
          ? EntryAction.SHOW_COMPLETED_CONFIRMATION
          : EntryAction.OPEN_COMPLETED_SUMMARY;
    }
    if (connected && (pending || busy)) {
      return EntryAction.CONFIRM_ACTIVE_DISCONNECT;
    }
    return EntryAction.FINISH_NOW;
  }

  public static Action afterConfirmation(
      boolean sameHistorySession,
      boolean replacementSession,
      boolean complete,
      boolean pending,
      boolean busy) {
    return sameHistorySession && !replacementSession && complete && !pending && !busy
        ? Action.OPEN_SUMMARY
        : Action.KEEP_MONITOR;
  }

  /** True when the current or owned session changed away from the ones seen at prompt time. */
  public static boolean replacedDuringPrompt(
      Object expected,
      Object currentAtPrompt,
      Object ownerAtPrompt,
      Object current,
      Object owned) {
    // All comparisons are by identity, and && binds tighter than ||, so a new current session and
    // a new owned session are separate alternatives that each count as a replacement.
    return (current != null
            && current != expected
            && current != currentAtPrompt)
        || owned != null && owned != expected
        && owned != ownerAtPrompt;
  }
}
