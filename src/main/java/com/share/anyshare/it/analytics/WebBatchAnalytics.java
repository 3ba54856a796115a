/*
 * Turns the lifecycle calls of one web transfer batch into analytics records sent through a
 * recorder. The constructor fixes the item set and the planned byte total. The first start emits
 * the batch start event, and progress sums byte gains per item to emit 25, 50 and 75 percent
 * milestones. Completed, failed and cancelled each keep one numbered terminal state per item, and
 * finishIfSettled or finishForClosedSession emits the single result event and then blocks further
 * events. Every method that reads or changes this state synchronizes on the instance.
 */
package com.share.anyshare.it.analytics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Web transfer analytics state for one batch. */
public final class WebBatchAnalytics {
    /**
     * Milestone percentages, emitted in ascending order; nextBucket indexes the first one not yet
     * emitted.
     */
    private static final int[] BUCKETS = {25, 50, 75};

    private final TransferAnalytics.Recorder recorder;
    private final String connectionId;
    private final String mode;
    private final String batchId;
    private final boolean sending;
    private final int retryCount;
    private final long plannedBytes;
    /**
     * Keyed by item id in the caller's order; the constructor rejects repeated ids, so its size is
     * the expected item count.
     */
    private final Map<String, Item> expected = new LinkedHashMap<>();
    /**
     * Last clamped byte count per item; a key here means the item has started.
     */
    private final Map<String, Long> progress = new HashMap<>();
    private final Map<String, Terminal> terminals = new HashMap<>();
    /**
     * Sequence number of each terminal state, starting at 1, used to tell whether a failure came
     * before a cancel.
     */
    private final Map<String, Long> terminalOrder = new HashMap<>();
    /**
     * Items for which a cancel click was already recorded; the result fields compare it with
     * cancelled items.
     */
    private final Set<String> localCancelClicks = new HashSet<>();
    private final Set<String> deferredDetails = new HashSet<>();
    private final Set<String> detailEmitted = new HashSet<>();
    /**
     * Sum of byte gains over all items, capped at Long.MAX_VALUE.
     */
    private long observedProgress;
    private long order;
    private int nextBucket;
    private boolean started;
    private boolean ended;
    private String firstErrorCode;

    public WebBatchAnalytics(TransferAnalytics.Recorder recorder, String connectionId,
                             String mode, String batchId, boolean sending,
                             List<Item> items, int retryCount) {
        if (recorder == null || batchId == null || batchId.isEmpty() || items == null
                || items.isEmpty() || retryCount < 0) {
            throw new IllegalArgumentException("Complete Web batch analytics fields required");
        }
        this.recorder = recorder;
        this.connectionId = connectionId;
        // A null or empty mode is reported as "unknown".
        this.mode = mode == null || mode.isEmpty() ? "unknown" : mode;
        this.batchId = batchId;
        this.sending = sending;
        this.retryCount = retryCount;
        long total = 0;
        for (Item item : items) {
            // putIfAbsent both inserts the item and detects a repeated id, so a duplicate throws
            // without replacing the first item.
            if (item == null || expected.putIfAbsent(item.id, item) != null) {
                throw new IllegalArgumentException("Unique Web batch items required");
            }
            // Summing with a cap keeps a huge total from wrapping negative and disabling
            // milestones.
            total = saturatedAdd(total, item.size);
        }
        plannedBytes = total;
    }

    public synchronized int expectedCount() { return expected.size(); }

    public synchronized int retryCount() { return retryCount; }

    /**
     * Unlike the other item methods, an unknown id throws here. Starting an item twice, or after
     * its terminal state, does nothing. The first started item of the batch emits the start event,
     * and only the send variant carries plannedBytes.
     */
    public synchronized void start(String itemId) {
        if (ended) return;
        Item item = expected.get(itemId);
        if (item == null) throw new IllegalArgumentException("Unknown Web batch item");
        if (terminals.containsKey(itemId) || progress.containsKey(itemId)) return;
        progress.put(itemId, 0L);
        if (!started) {
            started = true;
            if (sending) {
                recorder.record(TransferAnalytics.Event.SEND_START, connectionId, batchId,
                        expected.size(), retryCount, mode, plannedBytes);
            } else {
                recorder.record(TransferAnalytics.Event.RECEIVE_START, connectionId, batchId,
                        expected.size(), retryCount, mode);
            }
        }
        // Received APKs without a package name hold their detail back until
        // the item ends and may supply one.
        if (sending || !item.packageName.isEmpty() || !isApk(item)) emitDetail(item, item.packageName);
        else deferredDetails.add(itemId);
    }

    /**
     * Ignored for items not started. The value is clamped to the item size and only gains count:
     * with size 100, previous 40 and a report of 150, current becomes 100 and 60 bytes are added.
     */
    public synchronized void progress(String itemId, long currentBytes) {
        if (ended || !progress.containsKey(itemId) || currentBytes < 0) return;
        Item item = expected.get(itemId);
        if (item == null) return;
        long previous = progress.get(itemId);
        long current = Math.min(item.size, currentBytes);
        if (current <= previous) return;
        progress.put(itemId, current);
        observedProgress = saturatedAdd(observedProgress, current - previous);
        emitProgress();
    }

    public synchronized void completed(String itemId) { completed(itemId, ""); }

    /**
     * Any held-back detail is emitted with the given package name before the terminal state is
     * stored. An item that never started can still be marked completed.
     */
    public synchronized void completed(String itemId, String appPackageName) {
        Item item = expected.get(itemId);
        if (item == null) return;
        emitDeferredDetail(item, appPackageName);
        terminal(itemId, Terminal.COMPLETED);
    }

    public synchronized void failed(String itemId, String errorCode) {
        Item item = expected.get(itemId);
        if (item == null) return;
        emitDeferredDetail(item, "");
        // A second terminal call for the same item returns here, so its error code is never
        // considered.
        if (!terminal(itemId, Terminal.FAILED)) return;
        // An ambiguous first error gives way to a later concrete one.
        if (firstErrorCode == null
                || TransferAnalytics.isAmbiguousErrorCode(firstErrorCode)) {
            if (errorCode != null && !errorCode.isEmpty()) firstErrorCode = errorCode;
        }
    }

    public synchronized void cancelled(String itemId) {
        Item item = expected.get(itemId);
        if (item != null) emitDeferredDetail(item, "");
        terminal(itemId, Terminal.CANCELLED);
    }

    /**
     * Records at most one click per item, even for an item already in a terminal state.
     */
    public synchronized void cancelClicked(String itemId) {
        if (ended || !expected.containsKey(itemId) || !localCancelClicks.add(itemId)) return;
        recorder.record(sending ? TransferAnalytics.Event.CANCEL_SEND_CLICK
                        : TransferAnalytics.Event.CANCEL_RECEIVE_CLICK,
                connectionId, batchId, retryCount, "file", itemId, "user_button", 2L);
    }

    /**
     * Returns true only when this call ended the batch, which needs a started batch with every
     * expected item in a terminal state.
     */
    public boolean finishIfSettled() {
        synchronized (this) {
            if (ended || !started || terminals.size() != expected.size()) return false;
            finish(null, false);
        }
        return true;
    }

    /** Flushes held-back details without a package name and ends the batch as failed. */
    public boolean finishForClosedSession(String errorCode) {
        synchronized (this) {
            if (ended || !started) return false;
            // Iterates over a copy because emitDeferredDetail removes ids from deferredDetails.
            for (String itemId : new HashSet<>(deferredDetails)) {
                Item item = expected.get(itemId);
                if (item != null) emitDeferredDetail(item, "");
            }
            // Ending as unfinished also clears expected, so expectedCount returns 0 afterwards.
            finish(errorCode == null || errorCode.isEmpty() ? "session_closed" : errorCode, true);
        }
        return true;
    }

    /** Emits a detail that was held back for its package name, if any. */
    private void emitDeferredDetail(Item item, String packageName) {
        if (!deferredDetails.remove(item.id)) return;
        emitDetail(item, packageName);
    }

    private void emitDetail(Item item, String packageName) {
        // detailEmitted limits each item to one detail record per batch.
        if (ended || !detailEmitted.add(item.id)) return;
        String name = TransferAnalytics.safeFileName(item.name);
        // An empty package name is sent as null rather than sanitized.
        String safePackage = packageName == null || packageName.isEmpty()
                ? null : TransferAnalytics.safePackageName(packageName);
        recorder.record(sending ? TransferAnalytics.Event.SEND_FILE_DETAIL
                        : TransferAnalytics.Event.RECEIVE_FILE_DETAIL,
                connectionId, mode, batchId, name, TransferAnalytics.fileType(name),
                item.size, safePackage);
    }

    private static boolean isApk(Item item) {
        // Matching runs on the sanitized, lower-cased name, so "APP.APK" counts as an APK.
        return TransferAnalytics.safeFileName(item.name).toLowerCase().endsWith(".apk");
    }

    /**
     * Returns true only for the first terminal state of a known item while the batch is open; that
     * item then gets the next order number.
     */
    private boolean terminal(String itemId, Terminal value) {
        if (ended || !expected.containsKey(itemId)
                || terminals.putIfAbsent(itemId, value) != null) return false;
        terminalOrder.put(itemId, ++order);
        return true;
    }

    private void emitProgress() {
        // With no planned bytes no milestone is emitted.
        if (plannedBytes <= 0) return;
        // The loop lets one large gain emit several milestones: with 200 planned bytes the
        // thresholds are 50, 100 and 150, so observed progress of 160 emits all three.
        while (nextBucket < BUCKETS.length
                && observedProgress >= threshold(plannedBytes, BUCKETS[nextBucket])) {
            recorder.record(sending ? TransferAnalytics.Event.SEND_PROGRESS
                            : TransferAnalytics.Event.RECEIVE_PROGRESS,
                    batchId, BUCKETS[nextBucket++], retryCount, mode);
        }
    }

    private void finish(String errorCode, boolean unfinished) {
        if (ended) return;
        ended = true;
        int success = 0;
        int cancelled = 0;
        for (String itemId : expected.keySet()) {
            Terminal terminal = terminals.get(itemId);
            if (terminal == Terminal.COMPLETED) success++;
            else if (terminal == Terminal.CANCELLED) cancelled++;
        }
        // Every expected item that is neither completed nor cancelled counts as failed, including
        // items with no terminal state when a closed session ends the batch.
        int failed = Math.max(0, expected.size() - success - cancelled);
        String result;
        // Any failure or session error makes the result failed; otherwise cancels decide between
        // success, cancelled and partial_cancelled.
        if (errorCode != null || failed > 0) result = "failed";
        else if (cancelled == 0) result = "success";
        else if (success == 0) result = "cancelled";
        else result = "partial_cancelled";
        String resultError;
        if ("failed".equals(result)) {
            // The first recorded item error takes precedence over the session error code; with
            // neither, "transfer_failed" is used.
            resultError = firstErrorCode;
            if (resultError == null) resultError = errorCode != null ? errorCode : "transfer_failed";
        } else resultError = null;
        String first = resultError == null ? "none" : resultError;
        // With no completed item the commit point is not_applicable; otherwise it depends on
        // direction.
        String commit = success == 0 ? "not_applicable"
                : sending ? "http_response_sent" : "local_persisted";
        String terminationType = terminationType(result, failed, cancelled, first);
        String cancelInitiator = cancelInitiator(cancelled);
        String cancelReason = cancelReason(cancelled);
        String errorBeforeCancel = errorBeforeCancel(cancelled, first);
        recorder.record(sending ? TransferAnalytics.Event.SEND_RESULT
                        : TransferAnalytics.Event.RECEIVE_RESULT,
                connectionId, batchId, result, expected.size(), success, failed, cancelled,
                resultError, commit, retryCount, mode, terminationType, cancelInitiator,
                cancelReason, first, errorBeforeCancel, "not_applicable", "not_applicable",
                0L, 2L);
        // Per-item state is dropped once the result is recorded; expected stays unless the batch
        // ended unfinished.
        progress.clear();
        terminals.clear();
        terminalOrder.clear();
        localCancelClicks.clear();
        deferredDetails.clear();
        detailEmitted.clear();
        if (unfinished) {
            expected.clear();
        }
    }

    /**
     * Cancel outcomes are user_cancel only when some cancelled item had a local click. A mix of
     * failures and cancels is mixed under the same rule. Failures with an ambiguous first error
     * report unknown.
     */
    private String terminationType(String result, int failed, int cancelled, String firstError) {
        if ("success".equals(result)) return "none";
        if ("cancelled".equals(result) || "partial_cancelled".equals(result)) {
            return localCancelConfirmed(cancelled) ? "user_cancel" : "unknown";
        }
        if (failed > 0 && cancelled > 0) {
            boolean localCancel = localCancelConfirmed(cancelled);
            return localCancel ? "mixed" : "unknown";
        }
        // Reached when a session error failed the batch although no item failed.
        if (failed == 0) return "unknown";
        if (TransferAnalytics.isAmbiguousErrorCode(firstError)) return "unknown";
        return "technical_error";
    }

    /**
     * True when at least one cancelled item also had a recorded local click.
     */
    private boolean localCancelConfirmed(int cancelled) {
        if (cancelled == 0 || localCancelClicks.isEmpty()) return false;
        for (Map.Entry<String, Terminal> entry : terminals.entrySet()) {
            if (entry.getValue() == Terminal.CANCELLED
                    && localCancelClicks.contains(entry.getKey())) return true;
        }
        return false;
    }

    private String cancelInitiator(int cancelled) {
        if (cancelled == 0) return "not_applicable";
        int local = 0;
        for (Map.Entry<String, Terminal> entry : terminals.entrySet()) {
            if (entry.getValue() == Terminal.CANCELLED
                    && localCancelClicks.contains(entry.getKey())) local++;
        }
        // local when every cancelled item had a click, mixed when only some did, unknown when none
        // did.
        return local == 0 ? "unknown" : local == cancelled ? "local" : "mixed";
    }

    private String cancelReason(int cancelled) {
        if (cancelled == 0) return "not_applicable";
        for (Map.Entry<String, Terminal> entry : terminals.entrySet()) {
            if (entry.getValue() == Terminal.CANCELLED
                    && localCancelClicks.contains(entry.getKey())) return "user_button";
        }
        return "unknown";
    }

    /**
     * "none" means the result had no error, so the answer is "no". Otherwise "yes" needs some
     * failed item whose order number is lower than some cancelled item's, else "unknown".
     */
    private String errorBeforeCancel(int cancelled, String firstError) {
        if (cancelled == 0) return "not_applicable";
        if ("none".equals(firstError)) return "no";
        for (Map.Entry<String, Terminal> entry : terminals.entrySet()) {
            if (entry.getValue() != Terminal.FAILED) continue;
            Long failedOrder = terminalOrder.get(entry.getKey());
            if (failedOrder == null) continue;
            for (Map.Entry<String, Terminal> other : terminals.entrySet()) {
                if (other.getValue() != Terminal.CANCELLED) continue;
                Long cancelledOrder = terminalOrder.get(other.getKey());
                if (cancelledOrder != null && failedOrder < cancelledOrder)
                    return "yes";
            }
        }
        return "unknown";
    }

    /**
     * Computes the ceiling of totalBytes * bucket / 100 without multiplying the full total. For
     * 1050 bytes at 25: hundredths 10, remainder 50, remainderScaled (1250 + 99) / 100 = 13,
     * giving 250 + 13 = 263, the ceiling of 262.5.
     */
    static long threshold(long totalBytes, int bucket) {
        long hundredths = totalBytes / 100;
        long remainder = totalBytes % 100;
        long remainderScaled = (remainder * bucket + 99) / 100;
        return hundredths * bucket + remainderScaled;
    }

    private static long saturatedAdd(long left, long right) {
        // Caps at Long.MAX_VALUE instead of wrapping; callers pass non-negative values.
        return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
    }

    /**
     * Each item holds at most one of these, set by its first terminal call.
     */
    private enum Terminal { COMPLETED, FAILED, CANCELLED }

    /** Immutable batch item. */
    public static final class Item {
        public final String id;
        public final String name;
        public final long size;
        public final String packageName;

        /**
         * Id and name must be non-empty and size non-negative; a null package name is stored as
         * empty, which start treats as missing for received APKs.
         */
        public Item(String id, String name, long size, String packageName) {
            if (id == null || id.isEmpty() || name == null || name.isEmpty() || size < 0)
                throw new IllegalArgumentException("Valid Web transfer item required");
            this.id = id;
            this.name = name;
            this.size = size;
            this.packageName = packageName == null ? "" : packageName;
        }
    }
}
