/*
 * Tracks one transfer from the caller's side: the owning session records a terminal outcome
 * through completed() or failed(), and waiters block on a one-count latch until it is released.
 * The first recorded outcome wins and later ones are ignored, so status, receipt and failure never
 * change once set. Before that, status reads PENDING, or CANCELLING after cancelling() is called.
 * cancel() only forwards the id to the session and does not itself change this handle.
 */
package com.share.anyshare.it.transfer;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class TransferHandle {
  public enum TerminalStatus { PENDING, CANCELLING, COMPLETED, FAILED, CANCELLED }

  private final TransferSession session;
  private final String id;
  private final String relativePath;
  private final String batchId;
  private final CountDownLatch terminal = new CountDownLatch(1);

  /**
   * Null until a terminal outcome is recorded; volatile so readers that never touch the latch
   * still see the settled value.
   */
  private volatile Outcome outcome;
  private volatile boolean cancelling;

  TransferHandle(TransferSession session, String id, String relativePath) {
    this(session, id, relativePath, "");
  }

  TransferHandle(TransferSession session, String id, String relativePath, String batchId) {
    this.session = session;
    this.id = id;
    this.relativePath = relativePath;
    this.batchId = batchId;
  }

  public String getId() { return id; }

  public String getRelativePath() { return relativePath; }

  public String getBatchId() { return batchId; }

  public boolean isDone() { return outcome != null; }

  /** Returns a snapshot of the current terminal state. */
  public TerminalStatus getTerminalStatus() {
    Outcome current = outcome;
    if (current == null) {
      return cancelling ? TerminalStatus.CANCELLING : TerminalStatus.PENDING;
    }
    return current.status;
  }

  /** Returns a snapshot failure, or {@code null} before a terminal outcome is recorded. */
  public IOException getFailure() {
    Outcome current = outcome;
    return current == null ? null : current.failure;
  }

  /**
   * Waits for one terminal outcome. A failed or cancelled outcome is rethrown as
   * its recorded {@link IOException}.
   */
  public TransferReceipt awaitTerminal() throws IOException, InterruptedException {
    terminal.await();
    return result();
  }

  /** Bounded variant of {@link #awaitTerminal()}. */
  public TransferReceipt awaitTerminal(long timeout, TimeUnit unit)
      throws IOException, InterruptedException {
    if (timeout < 0 || unit == null) {
      throw new IllegalArgumentException("Nonnegative timeout and unit required");
    }
    // A false await can race with settle(), which publishes outcome before counting down; checking
    // outcome as well returns a result that is already recorded instead of timing out, and a zero
    // timeout acts as a non-blocking poll.
    if (!terminal.await(timeout, unit) && outcome == null) {
      throw new SocketTimeoutException("Timed out waiting for receiver persistence receipt");
    }
    return result();
  }

  private TransferReceipt result() throws IOException {
    Outcome current = outcome;
    if (current == null) throw new IOException("Terminal transfer outcome is unavailable");
    // Failed and cancelled outcomes both carry a failure, and every waiter gets the same stored
    // IOException instance thrown.
    if (current.failure != null) throw current.failure;
    return current.receipt;
  }

  void completed(TransferReceipt receipt) { settle(new Outcome(TerminalStatus.COMPLETED, receipt, null)); }

  /**
   * Only changes the status reported while no outcome exists; a recorded terminal status takes
   * precedence.
   */
  void cancelling() { cancelling = true; }

  void failed(IOException failure, boolean cancelled) {
    settle(new Outcome(cancelled ? TerminalStatus.CANCELLED : TerminalStatus.FAILED, null, failure));
  }

  private void settle(Outcome value) {
    // The check and the write share the handle's lock so two concurrent settles cannot both
    // record; the latch is released afterwards, once the winning value is visible.
    synchronized (this) {
      if (outcome != null) return;
      outcome = value;
    }
    terminal.countDown();
  }

  /** Asks the owning session to cancel this transfer. */
  public void cancel() { session.cancel(id); }

  private static final class Outcome {
    final TerminalStatus status;
    final TransferReceipt receipt;
    final IOException failure;

    Outcome(TerminalStatus status, TransferReceipt receipt, IOException failure) {
      this.status = status;
      this.receipt = receipt;
      this.failure = failure;
    }
  }
}
