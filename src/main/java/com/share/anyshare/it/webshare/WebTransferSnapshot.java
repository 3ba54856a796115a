/*
 * Holds an immutable list of transfer rows, each checked by the Task constructor, and derives
 * three aggregates from it by scanning that list: whether any row is queued or active, how many
 * are completed, and the byte total across all rows.
 */
package com.share.anyshare.it.webshare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable list of web-share transfer rows. */
public final class WebTransferSnapshot {

  public enum Direction {
    SEND,
    RECEIVE
  }

  public enum State {
    QUEUED,
    ACTIVE,
    COMPLETED,
    FAILED,
    CANCELLED
  }

  /** One display row; the constructor rejects null fields and invalid byte counts. */
  public static final class Task {
    public final String id;
    public final String groupId;
    public final String name;
    public final String localPath;
    public final String sha256;
    public final Direction direction;
    public final State state;
    public final long bytes;
    public final long totalBytes;
    public final long startedAtMs;
    public final long endedAtMs;

    public Task(
        String id,
        String groupId,
        String name,
        String localPath,
        String sha256,
        Direction direction,
        State state,
        long bytes,
        long totalBytes,
        long startedAtMs,
        long endedAtMs) {
      // bytes may equal totalBytes, and a totalBytes of 0 forces bytes to 0; the timestamps are
      // not checked.
      if (id == null
          || groupId == null
          || name == null
          || localPath == null
          || sha256 == null
          || direction == null
          || state == null
          || bytes < 0
          || totalBytes < 0
          || bytes > totalBytes) {
        throw new IllegalArgumentException("Valid observed transfer fields required");
      }
      this.id = id;
      this.groupId = groupId;
      this.name = name;
      this.localPath = localPath;
      this.sha256 = sha256;
      this.direction = direction;
      this.state = state;
      this.bytes = bytes;
      this.totalBytes = totalBytes;
      this.startedAtMs = startedAtMs;
      this.endedAtMs = endedAtMs;
    }
  }

  public final List<Task> tasks;

  public WebTransferSnapshot(List<Task> tasks) {
    if (tasks == null || tasks.contains(null)) throw new IllegalArgumentException("Tasks required");
    // Copied before wrapping, so later changes to the caller's list do not show through.
    this.tasks = Collections.unmodifiableList(new ArrayList<>(tasks));
  }

  public boolean hasActiveTransfers() {
    for (Task task : tasks) {
      // A queued row counts as an active transfer here.
      if (task.state == State.QUEUED || task.state == State.ACTIVE) {
        return true;
      }
    }
    return false;
  }

  public int completedCount() {
    int count = 0;
    for (Task task : tasks) {
      if (task.state == State.COMPLETED) {
        count++;
      }
    }
    return count;
  }

  public long transferredBytes() {
    long total = 0;
    for (Task task : tasks) {
      // Saturate rather than wrapping.
      if (Long.MAX_VALUE - total < task.bytes) return Long.MAX_VALUE;
      total += task.bytes;
    }
    return total;
  }
}
