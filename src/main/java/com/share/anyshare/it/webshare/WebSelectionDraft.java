/*
 * Holds an immutable copy of the selected entries behind a small lifecycle. A draft starts
 * PENDING. It can move to ARMED and back, then end as CONSUMED after a successful conversion or as
 * REVOKED. An optional release callback is run at most once, on revocation.
 */
package com.share.anyshare.it.webshare;

import com.share.anyshare.it.files.FileEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One selection capability for an explicit Web connect flow.
 */
public final class WebSelectionDraft {
  private enum State { PENDING, ARMED, CONSUMED, REVOKED }

  private final List<FileEntry> entries;
  private State state = State.PENDING;
  /**
   * This is nulled by takeReleaseAction, which is what limits the callback to one run.
   */
  private Runnable ownedSourceRelease;

  public WebSelectionDraft(List<FileEntry> selectedEntries) {
    this(selectedEntries, null);
  }

  public WebSelectionDraft(List<FileEntry> selectedEntries, Runnable ownedSourceRelease) {
    // Null entries are refused. An empty list is accepted, but arm() can never arm it.
    if (selectedEntries == null || selectedEntries.contains(null)) {
      throw new IllegalArgumentException("Selection entries required");
    }
    // The list is copied so that later changes to the caller's list do not affect the draft.
    entries = Collections.unmodifiableList(new ArrayList<>(selectedEntries));
    this.ownedSourceRelease = ownedSourceRelease;
  }

  public List<FileEntry> entries() { return entries; }
  public boolean canRetry() { return state == State.PENDING; }
  /**
   * Counts entries while pending or armed, and reports zero once the draft is consumed or revoked.
   */
  public int pendingCount() { return state == State.PENDING || state == State.ARMED ? entries.size() : 0; }

  public void arm() {
    if (state == State.PENDING && !entries.isEmpty()) {
      state = State.ARMED;
    }
  }

  public void disarm() {
    if (state == State.ARMED) {
      state = State.PENDING;
    }
  }

  /**
   * Works from any state, including CONSUMED. Repeated calls run the callback only once.
   */
  public void revoke() {
    state = State.REVOKED;
    releaseSafely(takeReleaseAction());
  }

  /**
   * Hands the callback to the caller and clears the field, so the caller becomes responsible for
   * running it.
   */
  Runnable takeReleaseAction() {
    Runnable release = ownedSourceRelease;
    ownedSourceRelease = null;
    return release;
  }

  static void releaseSafely(Runnable release) {
    if (release == null) return;
    try {
      release.run();
    } catch (RuntimeException ignored) {
      System.err.println("Unable to release app-owned Web selection cache");
    }
  }

  /**
   * Converts the armed entries into a shared selection.
   * Returns null unless the draft is armed; a failed conversion revokes the draft.
   */
  public SharedSelection consume() throws IOException {
    // Only an armed draft converts. A second call after success returns null, because the state is
    // then CONSUMED.
    if (state != State.ARMED) return null;
    try {
      SharedSelection selection = SharedSelection.fromEntries(entries);
      // The state changes only after the conversion succeeds.
      state = State.CONSUMED;
      return selection;
    } catch (IOException | RuntimeException ex) {
      revoke();
      throw ex;
    }
  }

  /**
   * Returns false for null, for a file that fails the readability check, or when the canonical
   * path no longer equals the stored key. I/O and security errors also count as false.
   */
  static boolean isReadableUnchanged(FileEntry entry) {
    if (entry == null || !entry.isReadableUnchangedFile()) return false;
    try {
      // The entry key must still match the file's canonical path.
      return entry.file.getCanonicalPath().equals(entry.key);
    } catch (IOException | SecurityException ex) {
      return false;
    }
  }
}
