/*
 * Times browser uploads and writes each stored upload to the transfer history, using one
 * "web:"-prefixed random session id for every record. A receiving attempt stamps its start time by
 * item id, and storing, failing or cancelling that item removes the stamp.
 */
package com.share.anyshare.it.webshare;

import com.share.anyshare.it.history.TransferHistoryStore;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Records browser uploads in the transfer history under one session id. */
final class WebReceiveHistory implements WebShareRoutes.Observer {
  private final TransferHistoryStore history;
  private final Function<File, String> packageReader;
  private final String sessionId = "web:" + UUID.randomUUID();
  private final ConcurrentHashMap<String, Long> starts = new ConcurrentHashMap<>();

  WebReceiveHistory(final TransferHistoryStore history) {
    this(history, file -> "");
  }

  WebReceiveHistory(final TransferHistoryStore history,
                    final Function<File, String> packageReader) {
    this.history = history;
    // A null reader is replaced with one that returns "", so onInboundStored never calls a null
    // function.
    this.packageReader = packageReader == null ? file -> "" : packageReader;
  }

  @Override
  public void onAttemptStarted(final String groupId, final String itemId, final String name,
                               final File source, final boolean receiving,
                               final WebTransferControl control) {
    if (receiving) {
      starts.put(itemId, System.currentTimeMillis());
    }
  }

  @Override
  public void onInboundStored(final String itemId, final MultipartUpload.ReceivedFile file)
      throws IOException {
    // remove also clears the stamp; an item with no recorded start is saved with a start time of
    // 0.
    final Long start = starts.remove(itemId);
    // Only file names ending in ".apk", compared case-insensitively, go to the package reader; all
    // other files record an empty string.
    final String packageJson =
        file.fileName != null && file.fileName.toLowerCase(Locale.ROOT).endsWith(".apk")
            ? packageReader.apply(file.file) : "";
    history.recordWebReceive(sessionId, itemId, file,
        start == null ? 0L : start, System.currentTimeMillis(), packageJson);
  }

  @Override
  public void onInboundFailed(final String itemId) {
    starts.remove(itemId);
  }

  @Override
  public void onInboundCancelled(final String itemId) {
    starts.remove(itemId);
  }
}
