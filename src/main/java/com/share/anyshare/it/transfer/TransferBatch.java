package com.share.anyshare.it.transfer;

/**
 * One mutually-ended file group as its listeners see it. Immutable: a group starts PENDING and
 * {@link #finished} gives the terminal copy with the acknowledged counts.
 */
public final class TransferBatch {
  public enum Outcome { PENDING, COMPLETED, CANCELLED, PARTIAL_CANCELLED }

  private final String id;
  private final TransferItem.Direction direction;
  private final int expectedCount;
  private final int committedCount;
  private final int cancelledCount;
  private final Outcome outcome;

  TransferBatch(String id, TransferItem.Direction direction, int expectedCount) {
    this(id, direction, expectedCount, 0, 0, Outcome.PENDING);
  }

  private TransferBatch(String id, TransferItem.Direction direction, int expectedCount,
                        int committedCount, int cancelledCount, Outcome outcome) {
    this.id = id;
    this.direction = direction;
    this.expectedCount = expectedCount;
    this.committedCount = committedCount;
    this.cancelledCount = cancelledCount;
    this.outcome = outcome;
  }

  public String getId() { return id; }

  public TransferItem.Direction getDirection() { return direction; }

  public int getExpectedCount() { return expectedCount; }

  public int getCommittedCount() { return committedCount; }

  public int getCancelledCount() { return cancelledCount; }

  public Outcome getOutcome() { return outcome; }

  /**
   * The sessions call this only once completed + cancelled equals the expected count: none
   * cancelled is COMPLETED, none completed is CANCELLED, and a mix is PARTIAL_CANCELLED.
   */
  TransferBatch finished(int completed, int cancelled) {
    Outcome terminal = cancelled == 0 ? Outcome.COMPLETED
        : completed == 0 ? Outcome.CANCELLED : Outcome.PARTIAL_CANCELLED;
    return new TransferBatch(id, direction, expectedCount, completed, cancelled, terminal);
  }
}
