/*
 * Callback interface for transfer session events: per-item start, progress, cancelling,
 * cancellation, completion and failure, session state changes, and batch start, completion and
 * failure. Each method has an empty default body, so an implementation overrides only the events
 * it needs.
 */
package com.share.anyshare.it.transfer;

import java.io.IOException;

public interface TransferListener {
  default void onStarted(TransferSession session, TransferItem item) {}

  default void onStateChanged(TransferSession session, TransferSession.State state) {}

  default void onProgress(TransferSession session, TransferItem item, long bytes) {}

  default void onCompleted(TransferSession session, TransferReceipt receipt) {}

  default void onCancelled(TransferSession session, TransferItem item) {}

  default void onCancelling(TransferSession session, TransferItem item) {}

  default void onFailed(TransferSession session, TransferItem item, IOException error) {}

  default void onBatchStarted(TransferSession session, TransferBatch batch) {}

  default void onBatchCompleted(TransferSession session, TransferBatch batch) {}

  default void onBatchFailed(TransferSession session, TransferBatch batch, IOException error) {}
}
