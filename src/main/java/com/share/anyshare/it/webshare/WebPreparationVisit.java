package com.share.anyshare.it.webshare;

import java.util.UUID;

/** Tracks the identifier of the current preparation visit. */
final class WebPreparationVisit {
  private String currentId;

  /**
   * Each call replaces the previous id, so older ids stop being current.
   */
  String begin() {
    currentId = UUID.randomUUID().toString();
    return currentId;
  }

  /**
   * Null never matches, so no id is current after end().
   */
  boolean isCurrent(final String candidateId) {
    return candidateId != null && candidateId.equals(currentId);
  }

  void end() {
    currentId = null;
  }
}
