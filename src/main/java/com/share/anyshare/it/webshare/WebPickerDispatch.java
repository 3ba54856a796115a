package com.share.anyshare.it.webshare;

import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.files.SendDispatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Validates and consumes file selections made for browser sharing. */
public final class WebPickerDispatch {
  /** Action identifying the web-sharing picker. */
  public static final String PICK_ACTION = "web_share";

  /** Extra key carrying the picker's result action. */
  public static final String EXTRA_ACTION = "action_";

  /** Action value signalling a completed transfer. */
  public static final String TRANSFER_ACTION = "ok";

  /** Result of checking selected files before they are used. */
  public static final class ValidatedSelection {
    public final SendDispatch.Validation ticket;
    public final boolean readable;
    private final List<FileEntry> entries;

    private ValidatedSelection(
        final SendDispatch.Validation ticket,
        final boolean readable,
        final List<FileEntry> entries) {
      this.ticket = ticket;
      this.readable = readable;
      this.entries = entries;
    }
  }

  private WebPickerDispatch() {
  }

  /** Returns whether the action is the web-sharing action. */
  public static boolean isWebShare(final String action) {
    return PICK_ACTION.equals(action);
  }

  /** Checks that every selected entry is still readable and unchanged. */
  public static ValidatedSelection validate(final SendDispatch.Validation ticket) {
    if (ticket == null) {
      throw new IllegalArgumentException("Selection ticket required");
    }
    final List<FileEntry> entries = new ArrayList<>();
    for (final FileEntry entry : ticket.entries) {
      // An interrupt counts as an unreadable entry. An abandoned check therefore yields a rejected
      // selection, never a partial list.
      if (Thread.currentThread().isInterrupted()
          || !WebSelectionDraft.isReadableUnchanged(entry)) {
        // One changed or unreadable entry discards the whole selection.
        return new ValidatedSelection(ticket, false, Collections.emptyList());
      }
      entries.add(entry);
    }
    return new ValidatedSelection(
        ticket, true, Collections.unmodifiableList(entries));
  }

  /** Consumes the current selection once and returns its entries, or null if it was not accepted. */
  public static List<FileEntry> consume(
      final SendDispatch dispatch,
      final ValidatedSelection selection) {
    // A stale or foreign ticket returns null without being rejected. Only the current ticket is
    // ever rejected or consumed.
    if (dispatch == null || selection == null || !dispatch.isCurrent(selection.ticket)) {
      return null;
    }
    if (!selection.readable) {
      dispatch.reject(selection.ticket);
      return null;
    }
    // Connection-only tickets use their own consume call. Both paths return the validated entries
    // only on success.
    if (selection.ticket.connectionOnly) {
      return dispatch.consumeConnectionOnly(selection.ticket)
          ? selection.entries
          : null;
    }
    return dispatch.consume(selection.ticket) == null ? null : selection.entries;
  }
}
