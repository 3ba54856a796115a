/*
 * Tracks which browser connection belongs to the current web-open generation. begin starts a
 * generation, and every query takes a route number that must equal it while live, so callers left
 * over from older generations get false, null or empty answers. The stage moves from WAITING_ROOT
 * to ROOT_READY on a connection, to UPLOAD_STARTED on requestTransfer, and to NAVIGATED on
 * acknowledgement; pause and fail drop it back to WAITING_ROOT. Nothing here is synchronized.
 */
package com.share.anyshare.it.webshare;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Protects one live web-open generation from abandoned, late, and duplicate browser routes. */
final class WebTransferRequestRoute {

  private enum Stage { WAITING_ROOT, ROOT_READY, UPLOAD_STARTED, NAVIGATED }

  /**
   * Every id seen this generation, so a repeated id is refused until pause removes it.
   */
  private final Set<String> knownConnectionIds = new LinkedHashSet<>();
  /**
   * Ids accepted this generation; owns still checks these after fail, and only begin, close or
   * pause remove them.
   */
  private final Set<String> ownedConnectionIds = new LinkedHashSet<>();
  private int generation;
  private String browserConnectionId;
  private boolean live;
  private Stage stage = Stage.WAITING_ROOT;

  void begin(int newGeneration) {
    generation = newGeneration;
    live = true;
    browserConnectionId = null;
    knownConnectionIds.clear();
    ownedConnectionIds.clear();
    stage = Stage.WAITING_ROOT;
  }

  /**
   * Unlike fail, also forgets the ids, so owns returns false afterwards.
   */
  void close() { fail(); knownConnectionIds.clear(); ownedConnectionIds.clear(); }

  void fail() {
    live = false;
    browserConnectionId = null;
    stage = Stage.WAITING_ROOT;
  }

  /**
   * Makes up an id only when no browser connection is held; otherwise it returns false without
   * changing anything.
   */
  boolean browserConnected(int route) {
    return current(route)
        && browserConnectionId == null
        && browserConnected(route, UUID.randomUUID().toString());
  }

  boolean browserConnected(int route, String connectionId) {
    if (!current(route)) return false;
    // A missing id is replaced by a random one, so it is accepted as new.
    if (connectionId == null || connectionId.isEmpty()) connectionId = UUID.randomUUID().toString();
    // A duplicate leaves the current connection as it was; a fresh id replaces
    // browserConnectionId.
    if (!knownConnectionIds.add(connectionId)) return false;
    browserConnectionId = connectionId;
    ownedConnectionIds.add(connectionId);
    if (stage == Stage.WAITING_ROOT) stage = Stage.ROOT_READY;
    return true;
  }

  boolean hasBrowserConnected(int route) { return browserConnectionId(route) != null; }
  String browserConnectionId(int route) { return current(route) ? browserConnectionId : null; }

  /**
   * True only for the first request since the stage last left UPLOAD_STARTED; a repeat keeps the
   * stage and returns false. No browser connection is required here.
   */
  boolean requestTransfer(int route) {
    if (!current(route) || stage == Stage.NAVIGATED) return false;
    boolean replacingPendingUpload = stage == Stage.UPLOAD_STARTED;
    stage = Stage.UPLOAD_STARTED;
    return !replacingPendingUpload;
  }

  boolean hasPendingTransfer(int route) { return hasBrowserConnected(route) && stage == Stage.UPLOAD_STARTED; }

  boolean matches(int route, String connectionId) {
    return current(route)
        && connectionId != null
        && connectionId.equals(browserConnectionId);
  }

  boolean owns(int route, String connectionId) {
    // Does not require live, so after fail the same generation still owns its ids.
    return generation == route && connectionId != null && ownedConnectionIds.contains(connectionId);
  }

  /** Marks the route as navigated once the current browser connection acknowledges the transfer. */
  void acknowledgeTransfer(int route, String connectionId) {
    if (matches(route, connectionId)) stage = Stage.NAVIGATED;
  }

  /** Returns whether the current browser page actually held the pending connection. */
  boolean pause(int route, String connectionId) {
    if (!matches(route, connectionId)) return false;
    // Forgetting the id lets the same connection id be accepted again later.
    knownConnectionIds.remove(connectionId);
    ownedConnectionIds.remove(connectionId);
    browserConnectionId = null;
    stage = Stage.WAITING_ROOT;
    return true;
  }

  List<String> connectionIds(int route) {
    return current(route) ? new ArrayList<>(knownConnectionIds) : new ArrayList<>();
  }

  private boolean current(int route) { return live && generation == route; }
}
