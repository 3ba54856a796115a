/*
 * Turns a snapshot into a fixed summary for the screen's surrounding chrome. from copies the rows
 * and, in one pass, counts them per state and adds up the bytes with saturation. Overall is then
 * chosen from those counts: WAITING when there are no rows, ACTIVE while any row is queued or
 * active, COMPLETED when every row completed, otherwise INCOMPLETE. The accessors answer
 * visibility and progress questions from those precomputed values; only elapsedSeconds rescans the
 * rows.
 */
package com.share.anyshare.it.webshare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stateless projection from existing observed transfer rows to web-share chrome state. */
public final class WebTransferUiModel {

  public enum Overall {
    WAITING,
    ACTIVE,
    COMPLETED,
    INCOMPLETE
  }

  private final List<WebTransferSnapshot.Task> tasks;

  private final Overall overall;

  private final int activeCount;

  private final int completedCount;

  private final int failedCount;

  private final int cancelledCount;

  private final long transferredBytes;

  private final long totalBytes;

  private WebTransferUiModel(List<WebTransferSnapshot.Task> input) {
    // Copied, so later changes to the source do not shift the counts.
    tasks = Collections.unmodifiableList(new ArrayList<>(input));
    int activeRows = 0;
    int completedRows = 0;
    int failedRows = 0;
    int cancelledRows = 0;
    long doneBytes = 0;
    long sourceBytes = 0;
    for (WebTransferSnapshot.Task task : input) {
      // Queued rows count as active, matching cancellable.
      if (task.state == WebTransferSnapshot.State.QUEUED
          || task.state == WebTransferSnapshot.State.ACTIVE) activeRows++;
      if (task.state == WebTransferSnapshot.State.COMPLETED) completedRows++;
      if (task.state == WebTransferSnapshot.State.FAILED) failedRows++;
      if (task.state == WebTransferSnapshot.State.CANCELLED) cancelledRows++;
      // Sums stop at Long.MAX_VALUE instead of wrapping to a negative number.
      doneBytes = saturatedAdd(doneBytes, task.bytes);
      sourceBytes = saturatedAdd(sourceBytes, task.totalBytes);
    }
    activeCount = activeRows;
    completedCount = completedRows;
    failedCount = failedRows;
    cancelledCount = cancelledRows;
    transferredBytes = doneBytes;
    totalBytes = sourceBytes;
    // Order matters: one active, one completed and one failed row gives ACTIVE; two completed and
    // one cancelled row give INCOMPLETE.
    if (input.isEmpty()) overall = Overall.WAITING;
    else if (activeCount > 0) overall = Overall.ACTIVE;
    else if (completedCount == input.size()) overall = Overall.COMPLETED;
    else overall = Overall.INCOMPLETE;
  }

  /** Scans the list once and leaves the source snapshot unchanged. */
  public static WebTransferUiModel from(WebTransferSnapshot snapshot) {
    if (snapshot == null) throw new IllegalArgumentException("Transfer snapshot required");
    return new WebTransferUiModel(snapshot.tasks);
  }

  public List<WebTransferSnapshot.Task> tasks() { return tasks; }

  public Overall overall() {
    return overall;
  }

  public int activeCount() {
    return activeCount;
  }

  public int completedCount() {
    return completedCount;
  }

  public int failedCount() {
    return failedCount;
  }

  public int cancelledCount() {
    return cancelledCount;
  }

  public long transferredBytes() {
    return transferredBytes;
  }

  public long totalBytes() {
    return totalBytes;
  }

  public boolean hasTasks() {
    return !tasks.isEmpty();
  }

  public boolean hasActiveTransfers() {
    return activeCount > 0;
  }

  /**
   * Also true for INCOMPLETE, so finish is offered once nothing is queued or active, even if rows
   * failed.
   */
  public boolean finishVisible() {
    return hasTasks() && !hasActiveTransfers();
  }

  public boolean completedHeaderVisible() {
    return overall == Overall.COMPLETED;
  }

  public boolean waitingStateVisible() {
    return tasks.isEmpty();
  }

  public int progressPermille() {
    // No bytes at all gives 1000 only when every row completed, for example all zero-byte files;
    // an empty list gives 0.
    if (totalBytes == 0) return overall == Overall.COMPLETED ? 1000 : 0;
    if (transferredBytes >= totalBytes) return 1000;
    // Example: 300 of 1200 bytes gives 250; the double avoids overflow in transferredBytes * 1000.
    double ratio = transferredBytes * 1000d / totalBytes;
    return Math.max(0, Math.min(1000, (int) ratio));
  }

  /** Uses observed timestamps when present and caller clock data otherwise. */
  public long elapsedSeconds(long nowMs) {
    long first = Long.MAX_VALUE;
    long last = Long.MIN_VALUE;
    for (WebTransferSnapshot.Task task : tasks) {
      if (task.startedAtMs > 0) first = Math.min(first, task.startedAtMs);
      if (task.endedAtMs > 0) last = Math.max(last, task.endedAtMs);
    }
    if (first == Long.MAX_VALUE) return 0;
    long end = hasActiveTransfers() || last == Long.MIN_VALUE ? nowMs : last;
    // A clock earlier than the first start gives 0 rather than a negative value.
    return end <= first ? 0 : (end - first) / 1000L;
  }

  /** A task can be cancelled while it is queued or active. */
  public static boolean cancellable(WebTransferSnapshot.Task task) {
    return task.state == WebTransferSnapshot.State.QUEUED
        || task.state == WebTransferSnapshot.State.ACTIVE;
  }

  private static long saturatedAdd(long left, long right) {
    // Example: left Long.MAX_VALUE - 3 with right 5 returns Long.MAX_VALUE; right is never
    // negative here because Task rejects negative byte counts.
    if (Long.MAX_VALUE - left < right) return Long.MAX_VALUE;
    return left + right;
  }
}
