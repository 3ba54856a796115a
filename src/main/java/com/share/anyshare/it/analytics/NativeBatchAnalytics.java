/*
 * Tracks one transfer batch and reports analytics through a recorder: a start event when the first
 * item registers, one detail event per file, progress events as transferred bytes cross 25, 50 and
 * 75 percent of the planned total, and one result event at finish. Items register through start,
 * and the progress, terminal, failed and cancelClicked calls then update per-item maps. A shared
 * order counter stamps failures and cancel clicks so the result can say whether an error came
 * before a cancel. Once finish runs, the update methods return early and the per-item maps are
 * emptied.
 */
package com.share.anyshare.it.analytics;

import com.share.anyshare.it.transfer.TransferBatch;
import com.share.anyshare.it.transfer.TransferItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class NativeBatchAnalytics {
    /**
     * Percentages of plannedBytes at which progress events fire, in ascending order; nextBucket
     * indexes the next one still pending.
     */
    private static final int[] BUCKETS = {25, 50, 75};
    private enum Terminal {COMMITTED, FAILED, CANCELLED}
    private final TransferAnalytics.Recorder recorder;
    public final String id;
    private final String connectionId;
    private final String mode;
    private final String peerAppId;
    private final String identityStatus;
    private final boolean sending;
    private final int expected;
    /**
     * May be null; retryCount() turns null into 0, but the recorder receives the raw value.
     */
    private final Integer retryCount;
    private final Map<String, Long> sizes = new HashMap<>();
    private final Map<String, Long> progress = new HashMap<>();
    private final Map<String, Terminal> terminals = new HashMap<>();
    /**
     * Per-item stamps taken from the shared order counter, so failures and cancel clicks can be
     * compared across methods.
     */
    private final Map<String, Long> failureOrder = new HashMap<>();
    private final Map<String, Long> cancelRequestOrder = new HashMap<>();
    private final Set<String> localCancelClicks = new HashSet<>();
    /**
     * Received APKs with no package name yet; their detail event waits for a terminal call or for
     * finish.
     */
    private final Map<String, TransferItem> deferredDetails = new HashMap<>();
    private final Set<String> detailEmitted = new HashSet<>();
    /**
     * Negative means unknown; start fills it from observedSize once every expected item has
     * registered.
     */
    private long plannedBytes;
    private long observedSize;
    private long observedProgress;
    private long order;
    private boolean started;
    private boolean ended;
    private boolean errorBeforeCancel;
    private boolean failureAfterCancel;
    private String firstErrorCode;
    private int nextBucket;
    public NativeBatchAnalytics(TransferAnalytics.Recorder recorder, String connectionId, String mode,
            TransferBatch group, long plannedBytes, Integer retryCount,
            String peerAppId, String identityStatus) {
        this.recorder = recorder;
        this.id = TransferAnalytics.id();
        this.connectionId = connectionId;
        this.mode = mode;
        this.peerAppId = peerAppId;
        this.identityStatus = identityStatus;
        sending = group.getDirection() == TransferItem.Direction.SEND;
        expected = group.getExpectedCount();
        this.plannedBytes = plannedBytes;
        this.retryCount = retryCount;
    }
    public void start(TransferItem item) {
        if (ended) return;
        // putIfAbsent makes a repeated start for the same id add no size and emit nothing, though
        // it still reaches the planned-bytes check below.
        if (sizes.putIfAbsent(item.getId(), item.getSize()) == null) {
            observedSize = saturatedAdd(observedSize, item.getSize());
            if (!started) {
                started = true;
                // A negative plannedBytes is reported as null rather than as a size.
                if (sending) recorder.record(TransferAnalytics.Event.SEND_START,
                        connectionId, id, expected, retryCount, mode,
                        plannedBytes >= 0 ? plannedBytes : null);
                else recorder.record(TransferAnalytics.Event.RECEIVE_START,
                        connectionId, id, expected, retryCount, mode);
            }
            // Only received APKs lacking a package name are deferred, so a later terminal call can
            // supply the name.
            if (!sending && item.getAppPackageName().isEmpty() && isApk(item)) {
                deferredDetails.put(item.getId(), item);
            } else emitDetail(item, item.getAppPackageName());
        }
        // Example: expected 3 and plannedBytes -1; after the third distinct item with sizes 10, 20
        // and 30, plannedBytes becomes 60, and emitProgress catches up on any bytes already
        // observed.
        if (plannedBytes < 0 && sizes.size() == expected) {
            plannedBytes = observedSize;
            emitProgress();
        }
    }

    public void progress(TransferItem item, long bytes) {
        // Progress for an item that never started is ignored.
        if (ended || !sizes.containsKey(item.getId())) return;
        long before = progress.getOrDefault(item.getId(), 0L);
        // bytes is cumulative per item and capped at its size; only growth counts. Example: size
        // 100, reports of 40 then 150 add 40, then 60.
        long capped = Math.min(item.getSize(), bytes);
        if (capped <= before) return;
        progress.put(item.getId(), capped);
        observedProgress = saturatedAdd(observedProgress, capped - before);
        emitProgress();
    }

    private void emitProgress() {
        // With a zero or unknown plan nothing fires yet; the observed bytes are kept and flushed
        // once start sets plannedBytes.
        if (plannedBytes <= 0) return;
        // One large jump can emit several buckets in order, e.g. going from 0 to 80 percent emits
        // 25, 50 and 75 in a single call.
        while (nextBucket < BUCKETS.length) {
            long threshold = threshold(plannedBytes, BUCKETS[nextBucket]);
            if (observedProgress < threshold) return;
            recorder.record(sending ? TransferAnalytics.Event.SEND_PROGRESS
                    : TransferAnalytics.Event.RECEIVE_PROGRESS, id,
                    BUCKETS[nextBucket++], retryCount, mode);
        }
    }

    /**
     * Ceiling of planned * bucket / 100, split into quotient and remainder parts so the full
     * planned value is never multiplied. Example: planned 1001, bucket 25 gives 250 + (25 + 99) /
     * 100 = 251.
     */
    static long threshold(long planned, int bucket) {
        long whole = (planned / 100L) * bucket;
        long fraction = ((planned % 100L) * bucket + 99L) / 100L;
        return whole + fraction;
    }
    /**
     * Without a package name, a deferred detail event is sent with a null package.
     */
    public void terminal(TransferItem item, boolean committed) {
        terminal(item, committed, "");
    }

    public void terminal(TransferItem item, boolean committed, String appPackageName) {
        // The first outcome per item wins; later terminal or failed calls for that id are ignored.
        if (ended || terminals.containsKey(item.getId())) return;
        emitDeferredDetail(item, appPackageName);
        long currentOrder = ++order;
        if (committed) terminals.put(item.getId(), Terminal.COMMITTED);
        else {
            // A non-committed terminal counts as cancelled.
            terminals.put(item.getId(), Terminal.CANCELLED);
            long cancelPoint = cancelRequestOrder.getOrDefault(item.getId(), currentOrder);
            Long failurePoint = failureOrder.get(item.getId());
            if (failurePoint != null && failurePoint < cancelPoint) errorBeforeCancel = true;
        }
    }

    public void failed(TransferItem item, String errorCode) {
        if (ended || terminals.containsKey(item.getId())) return;
        emitDeferredDetail(item, "");
        long currentOrder = ++order;
        terminals.put(item.getId(), Terminal.FAILED);
        // The failure stamp is what failed() compares against any earlier cancel click.
        failureOrder.putIfAbsent(item.getId(), currentOrder);
        // Only the first non-empty error code in the batch is kept for the result.
        if (firstErrorCode == null && errorCode != null && !errorCode.isEmpty()) {
            firstErrorCode = errorCode;
        }
        Long cancelPoint = cancelRequestOrder.get(item.getId());
        if (cancelPoint != null && cancelPoint < currentOrder) failureAfterCancel = true;
    }

    public void cancelClicked(String itemId, String reason) {
        // Only the first click's stamp is kept, and a click is recorded even for an item that has
        // not started.
        if (ended || itemId == null || itemId.isEmpty()) return;
        localCancelClicks.add(itemId);
        cancelRequestOrder.putIfAbsent(itemId, ++order);
    }

    public int retryCount() {
        return this.retryCount == null ? 0 : this.retryCount;
    }
    public void finish(TransferBatch group, String fatalError) {
        if (ended) return;
        // The values are copied because emitDeferredDetail removes entries while the loop runs;
        // this must happen before ended is set, since emitDetail returns once ended is true.
        if (!deferredDetails.isEmpty()) {
            ArrayList<TransferItem> values = new ArrayList<>(deferredDetails.values());
            for (TransferItem item : values) emitDeferredDetail(item, "");
        }
        ended = true;
        int committed = group.getCommittedCount();
        int cancelled = group.getCancelledCount();
        String result;
        // On a fatal error this tracker's terminal counts are added to the group's, then clamped
        // so committed plus cancelled never exceed expected. Example: expected 5, group 2
        // committed, terminals 2 committed and 1 cancelled give 4 and 1.
        if (fatalError != null) {
            result = "failed";
            for (Terminal terminal : terminals.values()) {
                if (terminal == Terminal.COMMITTED) committed++;
                else if (terminal == Terminal.CANCELLED) cancelled++;
            }
            committed = Math.min(expected, committed);
            cancelled = Math.min(expected - committed, cancelled);
        } else result = switch (group.getOutcome()) {
            case COMPLETED -> "success";
            case CANCELLED -> "cancelled";
            case PARTIAL_CANCELLED -> "partial_cancelled";
            // Without a fatal error, finish must only be called once the batch has a terminal
            // outcome.
            case PENDING -> throw new IllegalArgumentException("Terminal batch outcome required");
        };
        // Items neither committed nor cancelled; clamped at zero.
        int unresolved = Math.max(0, expected - committed - cancelled);
        // A recorded item error takes priority over the fatal error, and "none" is used when
        // neither exists.
        String errorCode = firstErrorCode != null ? firstErrorCode
                : fatalError != null ? fatalError : "none";
        recorder.record(sending ? TransferAnalytics.Event.SEND_RESULT
                : TransferAnalytics.Event.RECEIVE_RESULT, connectionId, id, result, expected,
                committed, unresolved, cancelled, fatalError,
                committed == 0 ? "not_applicable" : (sending ? "receiver_persisted" : "local_persisted"),
                retryCount, mode, terminationType(result, unresolved, cancelled, errorCode),
                cancelInitiator(cancelled), cancelReason(cancelled), errorCode,
                errorBeforeCancel(cancelled, errorCode), TransferAnalytics.safePackageName(peerAppId),
                identityStatus, 0L, 2L);
        // Per-item state is dropped once the result is recorded; ended keeps the tracker from
        // reusing it.
        sizes.clear();
        progress.clear();
        terminals.clear();
        failureOrder.clear();
        cancelRequestOrder.clear();
        localCancelClicks.clear();
        deferredDetails.clear();
        detailEmitted.clear();
    }

    private void emitDeferredDetail(TransferItem item, String appPackageName) {
        if (item == null || !deferredDetails.containsKey(item.getId())) return;
        deferredDetails.remove(item.getId());
        emitDetail(item, appPackageName);
    }

    private void emitDetail(TransferItem item, String appPackageName) {
        // detailEmitted.add returns false for a repeated id, so each item gets at most one detail
        // event.
        if (ended || item == null || !detailEmitted.add(item.getId())) return;
        String fileName = TransferAnalytics.safeFileName(item.getRelativePath());
        String packageName = appPackageName == null || appPackageName.isEmpty()
                ? null : TransferAnalytics.safePackageName(appPackageName);
        recorder.record(sending ? TransferAnalytics.Event.SEND_FILE_DETAIL
                        : TransferAnalytics.Event.RECEIVE_FILE_DETAIL, connectionId, mode, id,
                fileName, TransferAnalytics.fileType(fileName), item.getSize(), packageName);
    }

    private static boolean isApk(TransferItem item) {
        return TransferAnalytics.safeFileName(item.getRelativePath())
                .toLowerCase().endsWith(".apk");
    }

    /**
     * Example: result "failed" with 2 unresolved and 1 cancelled item that had a local click gives
     * "mixed"; the same counts without such a click give "unknown".
     */
    private String terminationType(String outcome, int unresolved, int cancelled, String errorCode) {
        if ("success".equals(outcome)) return "none";
        if ("cancelled".equals(outcome) || "partial_cancelled".equals(outcome)) {
            return localCancelConfirmed(cancelled) ? "user_cancel" : "unknown";
        }
        if (unresolved > 0 && cancelled > 0) {
            return localCancelConfirmed(cancelled) ? "mixed" : "unknown";
        }
        if (unresolved == 0) return "unknown";
        if (TransferAnalytics.isAmbiguousErrorCode(errorCode)) return "unknown";
        return "technical_error";
    }

    /**
     * Counts the cancelled items that had a local click and compares them with the cancelled
     * total, which can include counts taken from the group.
     */
    private String cancelInitiator(int cancelled) {
        if (cancelled == 0) return "not_applicable";
        if (localCancelClicks.isEmpty()) return "unknown";
        int confirmed = 0;
        for (java.util.Map.Entry<String, Terminal> terminal : terminals.entrySet()) {
            if (terminal.getValue() == Terminal.CANCELLED
                    && localCancelClicks.contains(terminal.getKey())) confirmed++;
        }
        if (confirmed == 0) return "unknown";
        if (confirmed == cancelled) return "local";
        return "mixed";
    }

    /**
     * "user_button" when at least one cancelled item had a local click, otherwise "unknown".
     */
    private String cancelReason(int cancelled) {
        if (cancelled == 0) return "not_applicable";
        for (java.util.Map.Entry<String, Terminal> terminal : terminals.entrySet()) {
            if (terminal.getValue() == Terminal.CANCELLED
                    && localCancelClicks.contains(terminal.getKey())) return "user_button";
        }
        return "unknown";
    }

    /**
     * True when at least one item that ended cancelled had a local click.
     */
    private boolean localCancelConfirmed(int cancelled) {
        if (cancelled == 0 || localCancelClicks.isEmpty()) return false;
        for (java.util.Map.Entry<String, Terminal> terminal : terminals.entrySet()) {
            if (terminal.getValue() == Terminal.CANCELLED
                    && localCancelClicks.contains(terminal.getKey())) return true;
        }
        return false;
    }

    /**
     * "yes" only when the flag set by terminal() is on; when no error code exists the answer is
     * "no", and a failure after a cancel also gives "no".
     */
    private String errorBeforeCancel(int cancelled, String errorCode) {
        if (cancelled == 0) return "not_applicable";
        if (errorBeforeCancel) return "yes";
        if (errorCode == null || "none".equals(errorCode)) return "no";
        if (failureAfterCancel) return "no";
        return "unknown";
    }

    /**
     * Clamps at Long.MAX_VALUE instead of wrapping when the sum of the non-negative running totals
     * would overflow.
     */
    private static long saturatedAdd(long left, long right) {
        return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
    }
}
