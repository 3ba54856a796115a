/*
 * Throttles UI callbacks per session and per direction:id key: producers hand in Runnables, and at
 * most one drain task per key waits on the executor at a time, running buffered callbacks in the
 * order first progress, latest progress, cancelling notice, terminal. Updates arriving while a
 * drain is queued overwrite the latest value, so intermediate progress is dropped. Sessions are
 * matched by weak identity and purged once collected, and all bookkeeping is guarded by this
 * object's monitor.
 */
package com.share.anyshare.it.transferui;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/** Bounds callback rate per transfer direction/id while preserving the first, latest, and terminal state. */
public final class CoalescedProgress {
  private final Executor executor;
  private final ReferenceQueue<Object> collected = new ReferenceQueue<>();
  private final Map<SessionKey, SessionState> sessions = new HashMap<>();

  public CoalescedProgress(Executor executor) { this.executor = executor; }

  /** Replaces any unscheduled progress with the newest value for one direction/id. */
  public synchronized void progress(Object session, String direction, String id, Runnable delivery) {
    SessionState state = state(session);
    String key = direction + ':' + id;
    if (state.closed || state.ended.contains(key)) return;
    Slot slot = state.slots.get(key);
    if (slot == null) {
      slot = new Slot();
      state.slots.put(key, slot);
    }
    // Only the very first progress is kept apart: with A, B and C arriving before one drain, first
    // is A and latest is C, so A and C run and B is dropped; after that drain, firstDelivered
    // stops any later value from counting as first.
    if (!slot.firstDelivered && slot.first == null) slot.first = delivery;
    slot.latest = delivery;
    schedule(state, key, slot);
  }

  /** Schedules the single terminal callback for one direction/id; its slot is removed once drained. */
  public synchronized void finish(Object session, String direction, String id, Runnable terminal) {
    SessionState state = state(session);
    String key = direction + ':' + id;
    // The ended set accepts one terminal per key, even after closeSession, and also blocks any
    // later progress or cancelling for that key.
    if (!state.ended.add(key)) return;
    Slot slot = state.slots.get(key);
    if (slot == null) {
      slot = new Slot();
      state.slots.put(key, slot);
    }
    slot.terminal = terminal;
    schedule(state, key, slot);
  }

  /** Delivers only the first cancelling notice for one direction/id. */
  public synchronized void cancelling(Object session, String direction, String id, Runnable delivery) {
    SessionState state = state(session);
    String key = direction + ':' + id;
    if (state.closed || state.ended.contains(key)) return;
    Slot slot = state.slots.get(key);
    if (slot == null) {
      slot = new Slot();
      state.slots.put(key, slot);
    }
    // cancellingAccepted is never reset, so a second cancelling call is ignored even after the
    // first was delivered.
    if (slot.cancellingAccepted) return;
    slot.cancellingAccepted = true;
    slot.cancelling = delivery;
    schedule(state, key, slot);
  }

  /** Stops accepting further progress and cancelling updates for the session. */
  public synchronized void closeSession(Object session) {
    state(session).closed = true;
  }

  private void schedule(SessionState state, String key, Slot slot) {
    if (slot.scheduled) return;
    slot.scheduled = true;
    executor.execute(() -> drain(state, key, slot));
  }

  private void drain(SessionState state, String key, Slot slot) {
    Runnable first;
    Runnable latest;
    Runnable cancelling;
    Runnable terminal;
    // Fields are taken and cleared under the monitor, but the callbacks run outside it, so
    // producers are not blocked while they execute and their new updates schedule a fresh drain.
    synchronized (this) {
      first = slot.first;
      latest = slot.latest;
      cancelling = slot.cancelling;
      terminal = slot.terminal;
      slot.first = null;
      slot.latest = null;
      slot.cancelling = null;
      slot.firstDelivered = true;
      slot.scheduled = false;
      // Once a terminal is taken the slot leaves the map; ended still holds the key, so nothing
      // recreates it.
      if (terminal != null) state.slots.remove(key);
    }
    if (first != null) first.run();
    // Never duplicate the same first value as an artificial latest callback.
    if (latest != null && latest != first) latest.run();
    if (cancelling != null) cancelling.run();
    if (terminal != null) terminal.run();
  }

  private SessionState state(Object session) {
    if (session == null) throw new IllegalArgumentException("Session identity required");
    // Purges entries whose session was collected; a cleared key equals only itself, so removal by
    // the enqueued instance finds the stored entry through the hash captured at construction.
    for (SessionKey dead = (SessionKey) collected.poll(); dead != null;
        dead = (SessionKey) collected.poll()) {
      sessions.remove(dead);
    }
    SessionKey key = new SessionKey(session, collected);
    SessionState state = sessions.get(key);
    if (state == null) {
      state = new SessionState();
      sessions.put(key, state);
    }
    return state;
  }

  private static final class SessionKey extends WeakReference<Object> {
    private final int hash;

    SessionKey(Object session, ReferenceQueue<Object> collected) {
      super(session, collected);
      hash = System.identityHashCode(session);
    }

    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) return true;
      if (!(object instanceof SessionKey)) return false;
      Object session = get();
      return session != null && session == ((SessionKey) object).get();
    }
  }

  private static final class SessionState {
    boolean closed;
    final Map<String, Slot> slots = new HashMap<>();
    final Set<String> ended = new HashSet<>();
  }

  private static final class Slot {
    Runnable first;
    Runnable latest;
    Runnable cancelling;
    Runnable terminal;
    boolean scheduled;
    boolean firstDelivered;
    boolean cancellingAccepted;
  }
}
