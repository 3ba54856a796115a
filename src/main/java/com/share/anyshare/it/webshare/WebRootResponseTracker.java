package com.share.anyshare.it.webshare;

import java.util.IdentityHashMap;

/** Remembers the cycle each root request was tracked in until it completes or its connection closes. */
final class WebRootResponseTracker {
  /**
   * This is an identity map, so requests are matched by reference, not by equals.
   */
  private final IdentityHashMap<HttpRequest, Integer> cycles = new IdentityHashMap<>();

  synchronized void track(final HttpRequest request, final int offeredCycle) {
    if (request == null) {
      throw new IllegalArgumentException("Request required");
    }
    cycles.put(request, offeredCycle);
    // Closing the connection drops the entry so closed requests do not stay in the map.
    request.onConnectionClosed(() -> forget(request));
  }

  synchronized boolean complete(final HttpRequest request, final int currentCycle) {
    // Removal makes a second complete() return false. It returns true only if the cycle is
    // unchanged since tracking.
    final var offeredCycle = cycles.remove(request);
    return offeredCycle != null && offeredCycle == currentCycle;
  }

  private synchronized void forget(final HttpRequest request) {
    cycles.remove(request);
  }
}
