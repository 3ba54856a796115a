/*
 * Immutable description of one file in a transfer: identifier, relative path, byte size, SHA-256
 * string, direction, batch id and an app package name.
 */
package com.share.anyshare.it.transfer;

public final class TransferItem {
  public enum Direction { SEND, RECEIVE }

  private final String id;
  private final String relativePath;
  private final long size;
  private final String sha256;
  private final Direction direction;
  private final String batchId;
  private final String appPackageName;

  /**
   * The shorter constructors default the batch id and the app package name to empty strings.
   */
  TransferItem(String id, String relativePath, long size, String sha256, Direction direction) {
    this(id, relativePath, size, sha256, direction, "", "");
  }

  TransferItem(
      String id, String relativePath, long size, String sha256, Direction direction, String batchId) {
    this(id, relativePath, size, sha256, direction, batchId, "");
  }

  TransferItem(
      String id,
      String relativePath,
      long size,
      String sha256,
      Direction direction,
      String batchId,
      String appPackageName) {
    this.id = id;
    this.relativePath = relativePath;
    this.size = size;
    this.sha256 = sha256;
    this.direction = direction;
    this.batchId = batchId;
    // A null app package name is stored as an empty string, so getAppPackageName never returns
    // null; every other field is kept exactly as passed.
    this.appPackageName = appPackageName == null ? "" : appPackageName;
  }

  public String getId() { return id; }

  public String getRelativePath() { return relativePath; }

  public long getSize() { return size; }

  public String getSha256() { return sha256; }

  public Direction getDirection() { return direction; }

  public String getBatchId() { return batchId; }

  public String getAppPackageName() { return appPackageName; }
}
