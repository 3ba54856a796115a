package com.share.anyshare.it.transferui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** UI-only overlay of live transfer progress per direction/id. */
public final class LiveTransferProgress {
  private final Map<String, Long> bytes = new HashMap<>();
  private final Set<String> terminal = new HashSet<>();

  /** Returns whether the caller must subsequently request a coalesced UI update. */
  public boolean update(String direction, String id, long transferredBytes) {
    String key = key(direction, id);
    // After finish or persistedTerminal, updates are dropped and the caller requests nothing.
    if (terminal.contains(key)) return false;
    // A default of -1 lets a first update of 0 through. Negative input clamps to 0, and equal or
    // lower values are rejected, so live progress never moves backward.
    long previous = bytes.getOrDefault(key, -1L);
    long next = Math.max(0L, transferredBytes);
    if (next <= previous) return false;
    bytes.put(key, next);
    return true;
  }

  /** Persisted progress is the floor; once ended, only persisted progress is shown. Capped at size. */
  public long displayed(String direction, String id, long persistedBytes, long size, boolean ended) {
    long total = Math.max(0L, size);
    long value = ended
        ? Math.max(0L, persistedBytes)
        : Math.max(
            Math.max(0L, persistedBytes),
            bytes.getOrDefault(key(direction, id), 0L));
    // Example: persisted 300, live 500, size 400 shows 400. A negative size always shows 0.
    return Math.max(0L, Math.min(total, value));
  }

  /**
   * Unlike persistedTerminal, this keeps the live value, which displayed still uses while ended is
   * false.
   */
  public void finish(String direction, String id) {
    terminal.add(key(direction, id));
  }

  /** Marks the entry terminal and drops its live value. */
  public void persistedTerminal(String direction, String id) {
    String key = key(direction, id);
    terminal.add(key);
    bytes.remove(key);
  }

  public void clear() {
    bytes.clear();
    terminal.clear();
  }

  private static String key(String direction, String id) {
    return direction + ':' + id;
  }
}
