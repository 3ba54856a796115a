/*
 * Keeps one in-memory record per web transfer, keyed "send:group:id" or "receive:id", and groups
 * records into batches that own the transfer analytics. Outgoing tasks come from register and
 * incoming ones from declaration callbacks; a transfer with no record gets a one-item batch when
 * its attempt starts. Each attempt binds a WebTransferControl whose observer feeds
 * onControlChanged. Route callbacks and user cancels update task flags and analytics while holding
 * this object's monitor, and snapshot merges those flags with live control state into rows.
 * Per-batch cancel-click counters hold back analytics finishing until a pending cancel's outcome
 * is known, and clear finishes every batch and drops all state.
 */
package com.share.anyshare.it.webshare;

import com.share.anyshare.it.analytics.TransferAnalytics;
import com.share.anyshare.it.analytics.WebBatchAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/** Tracks web upload and download tasks and their batch analytics. */
final class WebTaskLedger implements WebShareRoutes.Observer {
    /**
     * Insertion-ordered, so snapshot rows and cancelAll follow the order in which tasks were first
     * seen; keys come from key().
     */
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private final Map<String, Batch> batches = new LinkedHashMap<>();
    /**
     * Maps an inbound file id to the upload batch that declared it, so a later declaration or
     * attempt for that file joins the batch.
     */
    private final Map<String, Batch> inboundBatches = new HashMap<>();
    private final Map<WebTransferControl, Task> controls = new HashMap<>();
    /**
     * Browser client id for the request handled on the current thread, set by onRequestClient and
     * read when batch analytics pick a client id.
     */
    private final ThreadLocal<String> requestClientId = new ThreadLocal<>();
    /**
     * Run after any change that callers should redraw; incoming runs only when a receiving attempt
     * starts.
     */
    private final Runnable changed;
    private final Runnable incoming;
    private final Supplier<String> connectionId;
    private final Supplier<String> mode;
    private final TransferAnalytics.Recorder recorder;
    private final Function<File, String> packageReader;

    WebTaskLedger(
            Runnable changed,
            Runnable incoming,
            Supplier<String> connectionId,
            Supplier<String> mode,
            TransferAnalytics.Recorder recorder
    ) {
        // Uses a package reader that always yields an empty name.
        this(changed, incoming, connectionId, mode, recorder, file -> "");
    }

    WebTaskLedger(
            Runnable changed,
            Runnable incoming,
            Supplier<String> connectionId,
            Supplier<String> mode,
            TransferAnalytics.Recorder recorder,
            Function<File, String> packageReader
    ) {
        this.changed = changed;
        this.incoming = incoming;
        this.connectionId = connectionId;
        this.mode = mode;
        this.recorder = recorder;
        // A null reader is replaced, so receivedPackage can call it without a check.
        this.packageReader = packageReader == null ? file -> "" : packageReader;
    }

    WebTaskLedger(Runnable changed, Runnable incoming) {
        // Defaults: no connection id, mode "unknown", and a recorder that drops every event.
        this(changed, incoming, () -> null, () -> "unknown", (event, os) -> {}, file -> "");
    }

    @Override
    public void onRequestClient(String browserClientId) {
        if (browserClientId == null || browserClientId.isEmpty()) {
            requestClientId.remove();
        } else {
            requestClientId.set(browserClientId);
        }
    }

    /** Registers the tasks of a shared selection. */
    synchronized void register(SharedSelection selection) {
        List<Task> fresh = new ArrayList<>(selection.items().size());
        List<WebBatchAnalytics.Item> batchItems = new ArrayList<>(selection.items().size());
        for (SharedSelection.Item item : selection.items()) {
            batchItems.add(new WebBatchAnalytics.Item(
                    item.id, item.name, item.size, item.packageName));
        }
        // A batch with the same group id replaces the previous entry in batches, though older
        // tasks may still point at the old one.
        String batchId = "websend_" + selection.getGroupId();
        Batch batch = new Batch(batchId, false, batchItems);
        batches.put(batchId, batch);
        for (SharedSelection.Item item : selection.items()) {
            String identity = key(false, item.groupId, item.id);
            if (tasks.get(identity) == null) {
                Task task = new Task(
                        identity,
                        item.groupId,
                        item.id,
                        item.name,
                        item.size,
                        false,
                        item.file,
                        item.packageName,
                        batch
                );
                tasks.put(identity, task);
                fresh.add(task);
            }
        }
        if (!fresh.isEmpty()) {
            changed.run();
        }
    }

    @Override
    public synchronized void onInboundDeclared(String fileId, String name, long size) {
        // A plain declaration counts as revision 0 and not rejected.
        onInboundDeclaration(fileId, name, size, 0, false);
    }

    /**
     * Records one receiving batch under uploadId and points each listed file id at it; inbound
     * items carry no package name, and the client id is taken at declaration time.
     */
    @Override
    public synchronized void onInboundBatchDeclared(
            String uploadId,
            List<WebShareRoutes.BatchItem> items
    ) {
        List<WebBatchAnalytics.Item> batchItems = new ArrayList<>(items.size());
        for (WebShareRoutes.BatchItem item : items) {
            batchItems.add(new WebBatchAnalytics.Item(
                    item.id(), item.name(), item.size(), null));
        }
        Batch batch = new Batch(uploadId, true, batchItems);
        batch.clientId = activeClientId();
        batches.put(uploadId, batch);
        for (WebShareRoutes.BatchItem item : items) {
            // If a file id appears in a later upload, the later batch wins.
            inboundBatches.put(item.id(), batch);
        }
    }

    @Override
    public synchronized void onInboundDeclaration(
            String fileId,
            String name,
            long size,
            int revision,
            boolean rejected
    ) {
        // Inbound keys ignore the group, so "f1" becomes "receive:f1".
        String identity = key(true, "", fileId);
        Task task = tasks.get(identity);
        Batch batch = inboundBatches.get(fileId);
        // Older revisions are ignored, as are tasks that already have an attempt, were stored or
        // were cancelled.
        if (task != null) {
            if (revision < task.declarationRevision
                    || task.control != null
                    || task.stored
                    || task.cancelled) {
                return;
            }
            // A repeat of the same revision for an already failed task is ignored unless it
            // rejects again.
            if (revision == task.declarationRevision
                    && task.failed
                    && !rejected) {
                return;
            }
        }
        // Since lower revisions returned above, this branch is the same revision: the task is kept
        // and rebound to the current batch. A higher revision or a first declaration builds a
        // fresh task, which resets the attempt count and flags. Example: a task at revision 1
        // re-declared at revision 2 is replaced.
        if (task != null && revision <= task.declarationRevision) {
            task.batch = batch;
            if (batch != null && batch.clientId == null) {
                batch.clientId = activeClientId();
            }
        } else {
            task = new Task(identity, "", fileId, name, size, true, null, null, batch);
            tasks.put(identity, task);
        }
        task.declarationRevision = revision;
        task.failed = rejected;
        // A rejected declaration is recorded on the batch's shared analytics because no attempt
        // exists yet.
        if (rejected && batch != null) {
            batch.failed(fileId, "declaration_failed");
            batch.finishIfSettled(batch.analytics);
        }
        changed.run();
    }

    @Override
    public synchronized void onAttemptStarted(
            String group,
            String id,
            String name,
            File file,
            boolean receiving,
            WebTransferControl control
    ) {
        String identity = key(receiving, group, id);
        Task task = tasks.get(identity);
        // The same control reported twice is a no-op. control must be non-null, because its
        // snapshot is read next.
        if (task != null && task.control == control) {
            return;
        }
        long total = control.snapshot().totalBytes;
        if (task == null) {
            // A transfer with no prior record gets its own batch, e.g. key "send:g:1" gives batch
            // "websend_unknown_send_g_1".
            Batch batch = batchForUnknown(taskId(identity), receiving, id, name, total);
            task = new Task(identity, group, id, name, Math.max(0, total), receiving, file, null, batch);
            tasks.put(identity, task);
        }
        task.control = control;
        if (task.batch != null && task.batch.clientId == null) {
            task.batch.clientId = activeClientId();
        }
        // A retry reuses the task, so the outcome flags and timestamps of the previous attempt are
        // reset here.
        task.total = Math.max(0, total);
        task.started = System.currentTimeMillis();
        task.ended = 0;
        task.failed = false;
        task.cancelled = false;
        task.stored = false;
        controls.put(control, task);
        if (task.batch != null) {
            // The first attempt uses the batch's shared analytics. Later ones get single-item
            // retry analytics numbered by the count so far, e.g. the third start creates retry
            // index 2, then the count becomes 3.
            task.attemptAnalytics = task.attemptCount == 0
                    ? task.batch.ensureAnalytics()
                    : task.batch.newRetry(task);
            task.attemptCount++;
            task.attemptAnalytics.start(task.item);
        }
        Task effectiveTask = task;
        // The observer re-enters through onControlChanged, which drops updates from controls this
        // task no longer uses.
        control.observe(snapshot -> onControlChanged(effectiveTask, control, snapshot));
        changed.run();
        if (receiving) {
            incoming.run();
        }
    }

    @Override
    public synchronized void onInboundStored(String fileId, MultipartUpload.ReceivedFile file) {
        Task task = tasks.get(key(true, "", fileId));
        if (task == null) {
            return;
        }
        // Stored receiving tasks count as complete in snapshot; onControlChanged leaves receiving
        // completion to this method.
        task.file = file.file;
        task.sha256 = file.sha256;
        task.stored = true;
        // attemptAnalytics is only set when a batch exists, so task.batch is non-null here.
        if (task.attemptAnalytics != null) {
            task.attemptAnalytics.completed(fileId, receivedPackage(task, file.file));
            task.batch.finishIfSettled(task.attemptAnalytics);
        }
        changed.run();
    }

    @Override
    public synchronized void onInboundFailed(String fileId) {
        // Failures without a code are reported as "transfer_failed".
        onInboundFailed(fileId, "transfer_failed");
    }

    @Override
    public synchronized void onInboundFailed(String fileId, String errorCode) {
        Task task = tasks.get(key(true, "", fileId));
        // A cancelled task is not turned into a failure.
        if (task == null || task.cancelled) {
            return;
        }
        task.failed = true;
        // Before any attempt started, the failure goes to the batch's shared analytics instead.
        if (task.attemptAnalytics != null) {
            task.attemptAnalytics.failed(
                    fileId, normalizedErrorCode(errorCode));
            task.batch.finishIfSettled(task.attemptAnalytics);
        } else if (task.batch != null) {
            task.batch.failed(fileId, normalizedErrorCode(errorCode));
            task.batch.finishIfSettled(task.batch.analytics);
        }
        changed.run();
    }

    @Override
    public synchronized void onInboundCancelled(String fileId) {
        Task task = tasks.get(key(true, "", fileId));
        if (task == null) {
            return;
        }
        // Clearing failed keeps the task's outcome as cancelled only.
        task.failed = false;
        task.cancelled = true;
        if (task.attemptAnalytics != null) {
            // The click is recorded only while a user cancel is in flight; finishing is then left
            // to onCancelFinished or cancel, which settle once the click count drops.
            if (task.cancelIntent) {
                task.attemptAnalytics.cancelClicked(task.item);
            }
            task.attemptAnalytics.cancelled(fileId);
            if (!task.cancelIntent) {
                task.batch.finishIfSettled(task.attemptAnalytics);
            }
        } else if (task.batch != null) {
            if (task.cancelIntent) {
                task.batch.cancelClicked(task.item);
            }
            task.batch.cancelled(fileId);
            if (!task.cancelIntent) {
                task.batch.finishIfSettled(task.batch.analytics);
            }
        }
        changed.run();
    }

    @Override
    public synchronized void onOutboundCancelled(String group, String id) {
        Task task = tasks.get(key(false, group, id));
        if (task == null) {
            return;
        }
        task.failed = false;
        task.cancelled = true;
        if (task.attemptAnalytics != null) {
            // Here the click is recorded later by onCancelFinished or cancel when they accept the
            // cancel.
            task.attemptAnalytics.cancelled(id);
            task.batch.finishIfSettled(task.attemptAnalytics);
        } else if (task.batch != null) {
            if (task.cancelIntent) {
                task.batch.cancelClicked(task.item);
            }
            task.batch.cancelled(id);
            if (!task.cancelIntent) {
                task.batch.finishIfSettled(task.batch.analytics);
            }
        }
        changed.run();
    }

    @Override
    public synchronized void onCancelRequested(String group, String id) {
        // A blank group selects the receiving key, e.g. group "" and id "f1" give "receive:f1",
        // while group "g" gives "send:g:f1".
        Task task = tasks.get(key(isBlank(group), group, id));
        if (task == null) {
            return;
        }
        task.cancelIntent = true;
        if (task.batch != null) {
            // Raising the count makes finishIfSettled skip until onCancelFinished lowers it.
            task.batch.pendingCancelClicks++;
        }
    }

    @Override
    public synchronized void onCancelFinished(String group, String id, boolean accepted) {
        Task task = tasks.get(key(isBlank(group), group, id));
        if (task == null) {
            return;
        }
        task.cancelIntent = false;
        if (task.batch != null) {
            // Clamped at zero, so an extra finish cannot make the count negative.
            task.batch.pendingCancelClicks =
                    Math.max(0, task.batch.pendingCancelClicks - 1);
            // The click and the settle are recorded only when the cancel was accepted and the task
            // already reached the cancelled state.
            if (accepted && task.cancelled) {
                if (task.attemptAnalytics != null) {
                    task.attemptAnalytics.cancelClicked(task.item);
                } else {
                    task.batch.cancelClicked(task.item);
                }
                task.batch.finishIfSettled(task.attemptAnalytics == null
                        ? task.batch.analytics : task.attemptAnalytics);
            }
        }
    }

    /**
     * Builds one row per task in key insertion order; tasks with no control are shown as QUEUED
     * with 0 bytes.
     */
    synchronized WebTransferSnapshot snapshot() {
        List<WebTransferSnapshot.Task> rows = new ArrayList<>();
        for (Task task : tasks.values()) {
            WebTransferControl.Snapshot current = task.control == null ? null : task.control.snapshot();
            WebTransferSnapshot.State state = WebTransferSnapshot.State.QUEUED;
            // Clamped to the known total, so a control reporting extra bytes never shows more than
            // 100%.
            long transferred = current == null ? 0 : Math.min(task.total, current.currentBytes);
            if (current != null) {
                switch (current.state) {
                    case ACTIVE -> state = WebTransferSnapshot.State.ACTIVE;
                    case COMPLETED -> {
                        // A receiving transfer whose bytes are all in stays ACTIVE until
                        // onInboundStored marks the file stored.
                        state = task.receiving && !task.stored
                                ? WebTransferSnapshot.State.ACTIVE
                                : WebTransferSnapshot.State.COMPLETED;
                    }
                    case FAILED -> state = WebTransferSnapshot.State.FAILED;
                    case CANCELLED -> state = WebTransferSnapshot.State.CANCELLED;
                    default -> {
                    }
                }
            }
            if (task.failed) {
                state = WebTransferSnapshot.State.FAILED;
            }
            // Applied after the failed check, so a cancel wins over a failure.
            if (task.cancelled
                    || (current != null
                    && current.state == WebTransferControl.State.CANCELLED)) {
                state = WebTransferSnapshot.State.CANCELLED;
            }
            // ended is stamped the first time a snapshot sees a final state, so its value depends
            // on when snapshot is called.
            if (state != WebTransferSnapshot.State.QUEUED
                    && state != WebTransferSnapshot.State.ACTIVE
                    && task.ended == 0) {
                task.ended = System.currentTimeMillis();
            }
            rows.add(new WebTransferSnapshot.Task(
                    task.id,
                    task.group,
                    task.name,
                    task.file == null ? "" : task.file.getAbsolutePath(),
                    task.sha256,
                    task.receiving ? WebTransferSnapshot.Direction.RECEIVE : WebTransferSnapshot.Direction.SEND,
                    state,
                    transferred,
                    task.total,
                    task.started,
                    task.ended
            ));
        }
        return new WebTransferSnapshot(rows);
    }

    /**
     * id is the ledger key such as "send:g:1", not the item id. The monitor is released around
     * routes.cancelRegistered so other threads' callbacks can update the ledger while the route
     * cancels.
     */
    boolean cancel(String id, WebShareRoutes routes) {
        Task directTask;
        synchronized (this) {
            directTask = tasks.get(id);
            if (directTask == null || routes == null) {
                return false;
            }
            // Marks the cancel as pending so callbacks arriving meanwhile defer finishing the
            // batch.
            directTask.cancelIntent = true;
            if (directTask.batch != null) {
                directTask.batch.pendingCancelClicks++;
            }
        }
        boolean accepted;
        try {
            accepted = routes.cancelRegistered(directTask.group, directTask.item);
        } catch (Throwable failure) {
            synchronized (this) {
                directTask.cancelIntent = false;
                if (directTask.batch != null) {
                    directTask.batch.pendingCancelClicks =
                            Math.max(0, directTask.batch.pendingCancelClicks - 1);
                    if (directTask.cancelled && directTask.attemptAnalytics != null) {
                        directTask.batch.finishIfSettled(directTask.attemptAnalytics);
                    }
                }
            }
            throw failure;
        }
        synchronized (this) {
            directTask.cancelIntent = false;
            if (directTask.batch != null) {
                directTask.batch.pendingCancelClicks =
                        Math.max(0, directTask.batch.pendingCancelClicks - 1);
            }
            // The identity check skips recording if clear or a re-declaration replaced the task
            // during the route call.
            if (accepted && tasks.get(id) == directTask) {
                directTask.cancelled = true;
                if (directTask.batch != null) {
                    if (directTask.attemptAnalytics != null) {
                        directTask.attemptAnalytics.cancelClicked(directTask.item);
                        directTask.attemptAnalytics.cancelled(directTask.item);
                        directTask.batch.finishIfSettled(directTask.attemptAnalytics);
                    } else {
                        directTask.batch.cancelClicked(directTask.item);
                        directTask.batch.cancelled(directTask.item);
                        directTask.batch.finishIfSettled(directTask.batch.analytics);
                    }
                }
            } else if (directTask.cancelled && directTask.batch != null
                    && directTask.attemptAnalytics != null) {
                directTask.batch.finishIfSettled(directTask.attemptAnalytics);
            }
        }
        if (accepted) {
            changed.run();
        }
        return accepted;
    }

    void cancelAll(WebShareRoutes routes) {
        List<String> ids;
        synchronized (this) {
            // Keys are copied under the monitor, then each cancel runs outside it; keys removed in
            // between make cancel return false.
            ids = new ArrayList<>(tasks.keySet());
        }
        for (String id : ids) {
            cancel(id, routes);
        }
    }

    boolean isTransferring() {
        synchronized (this) {
            // Only a bound control in ACTIVE state counts; a receive waiting to be stored does
            // not.
            for (Task task : tasks.values()) {
                if (task.control != null
                        && task.control.snapshot().state == WebTransferControl.State.ACTIVE) {
                    return true;
                }
            }
        }
        return false;
    }

    synchronized void clear() {
        // Tasks can still point at batches that register later replaced in the map, so those
        // batches are added too; the set removes duplicates.
        Set<Batch> open = new LinkedHashSet<>(batches.values());
        for (Task task : tasks.values()) {
            if (task.batch != null) {
                open.add(task.batch);
            }
        }
        for (Batch batch : open) {
            // Every analytics attempt of each batch, retries included, is finished with
            // "session_closed" before the maps are emptied.
            batch.finishForClosedSession("session_closed");
        }
        tasks.clear();
        batches.clear();
        inboundBatches.clear();
        controls.clear();
    }

    private void onControlChanged(
            Task task,
            WebTransferControl control,
            WebTransferControl.Snapshot snapshot
    ) {
        boolean terminal;
        synchronized (this) {
            // Updates from a replaced task or a superseded control are dropped.
            if (tasks.get(task.id) != task || task.control != control) {
                return;
            }
            terminal = snapshot.state == WebTransferControl.State.COMPLETED
                    || snapshot.state == WebTransferControl.State.CANCELLED
                    || snapshot.state == WebTransferControl.State.FAILED;
            if (task.attemptAnalytics != null) {
                // Progress is recorded on every update, then the final outcome if any.
                task.attemptAnalytics.progress(task.item, snapshot.currentBytes);
                if (snapshot.state == WebTransferControl.State.CANCELLED) {
                    if (task.cancelIntent) {
                        task.attemptAnalytics.cancelClicked(task.item);
                    }
                    task.attemptAnalytics.cancelled(task.item);
                } else if (snapshot.state == WebTransferControl.State.FAILED) {
                    task.attemptAnalytics.failed(task.item,
                            normalizedErrorCode(snapshot.failureCode));
                } else if (snapshot.state == WebTransferControl.State.COMPLETED
                        && !task.receiving) {
                    task.attemptAnalytics.completed(task.item);
                }
                // A cancel while a click is pending does not settle; cancel or onCancelFinished
                // settles after the click is recorded.
                if (terminal && (snapshot.state != WebTransferControl.State.CANCELLED
                        || !task.cancelIntent)) {
                    task.batch.finishIfSettled(task.attemptAnalytics);
                }
            }
        }
        // changed runs after the monitor is released, only for final states.
        if (terminal) {
            changed.run();
        }
    }

    private Batch batchForUnknown(
            String id,
            boolean receiving,
            String itemId,
            String name,
            long size
    ) {
        // Key "receive:abc" gives batch "webrecv_unknown_receive_abc"; negative sizes are stored
        // as 0.
        String batchId = (receiving ? "webrecv_unknown_" : "websend_unknown_") + id;
        Batch batch = new Batch(
                batchId,
                receiving,
                List.of(new WebBatchAnalytics.Item(itemId, name, Math.max(0L, size), null))
        );
        batch.clientId = activeClientId();
        batches.put(batchId, batch);
        return batch;
    }

    /**
     * Prefers the current request's browser id, else the connection id, which is null with the
     * two-argument constructor.
     */
    private String activeClientId() {
        String current = requestClientId.get();
        if (current != null && !current.isEmpty()) {
            return current;
        }
        return connectionId.get();
    }

    private static String taskId(String key) {
        // Example: "send:g:1" becomes "send_g_1".
        return key.replace(':', '_');
    }

    private static String key(boolean receiving, String group, String id) {
        // group is ignored for receiving keys, so an inbound file is unique by id alone.
        return receiving ? "receive:" + id : "send:" + group + ":" + id;
    }
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Trims and lowercases, e.g. " Timeout " becomes "timeout"; null or blank becomes
     * "transfer_failed".
     */
    private static String normalizedErrorCode(String value) {
        if (isBlank(value)) {
            return "transfer_failed";
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Only names ending in ".apk" in any case, e.g. "App.APK", are passed to the reader; others,
     * and null results, give "".
     */
    private String receivedPackage(Task task, File file) {
        if (file == null
                || task.name == null
                || !task.name.toLowerCase(Locale.ROOT).endsWith(".apk")) {
            return "";
        }
        String value = packageReader.apply(file);
        return value == null ? "" : value;
    }

    /**
     * One analytics batch: analytics is the shared first attempt for all items, created lazily,
     * and analyticsAttempts keeps it plus every retry so a closed session finishes all of them.
     */
    private final class Batch {
        final String id;
        final boolean receiving;
        final List<WebBatchAnalytics.Item> items;
        final List<WebBatchAnalytics> analyticsAttempts = new ArrayList<>();
        WebBatchAnalytics analytics;
        String clientId;
        /**
         * Number of user cancels still awaiting a route result; while above zero, finishIfSettled
         * does nothing.
         */
        int pendingCancelClicks;
        boolean ended;

        Batch(String id, boolean receiving, List<WebBatchAnalytics.Item> items) {
            this.id = id;
            this.receiving = receiving;
            // Copied, so later changes to the caller's list do not affect the batch.
            this.items = List.copyOf(items);
        }

        void start(String itemId) {
            ensureAnalytics().start(itemId);
        }

        void cancelClicked(String itemId) {
            ensureAnalytics().cancelClicked(itemId);
        }
        void failed(String itemId, String errorCode) {
            ensureAnalytics().failed(itemId, errorCode);
        }

        void cancelled(String itemId) {
            ensureAnalytics().cancelled(itemId);
        }
        void finishIfSettled(WebBatchAnalytics attempt) {
            // Skipped while a cancel is pending or when no attempt exists, so an attempt is only
            // settled once its cancel outcome is known.
            if (pendingCancelClicks == 0 && attempt != null) {
                attempt.finishIfSettled();
            }
        }

        void finishForClosedSession(String code) {
            for (WebBatchAnalytics attempt : analyticsAttempts) {
                attempt.finishForClosedSession(code);
            }
        }
        WebBatchAnalytics ensureAnalytics() {
            // The client id is refreshed from the current request if one is set, else falls back
            // to connectionId; the shared attempt always has index 0.
            if (analytics == null) {
                String current = requestClientId.get();
                if (current != null && !current.isEmpty()) {
                    clientId = current;
                }
                String effectiveClientId = clientId == null ? connectionId.get() : clientId;
                analytics = new WebBatchAnalytics(
                        recorder,
                        effectiveClientId,
                        mode.get(),
                        id,
                        !receiving,
                        items,
                        0
                );
                analyticsAttempts.add(analytics);
            }
            return analytics;
        }

        /**
         * A retry covers only this task's item with its current total clamped at zero, and takes
         * the count of earlier attempts as its index, e.g. the second attempt gets index 1.
         */
        WebBatchAnalytics newRetry(Task task) {
            String current = requestClientId.get();
            if (current != null && !current.isEmpty()) {
                clientId = current;
            }
            String effectiveClientId = clientId == null ? connectionId.get() : clientId;
            WebBatchAnalytics retry = new WebBatchAnalytics(
                    recorder,
                    effectiveClientId,
                    mode.get(),
                    id,
                    !receiving,
                    List.of(new WebBatchAnalytics.Item(
                            task.item,
                            task.name,
                            Math.max(0L, task.total),
                            task.packageName
                    )),
                    task.attemptCount
            );
            analyticsAttempts.add(retry);
            return retry;
        }
    }

    /**
     * State of one transfer: id is the ledger key, item the file id, and the flags record its
     * latest outcome.
     */
    private static final class Task {
        final String id;
        final String group;
        final String item;
        final String name;
        final boolean receiving;
        final String packageName;
        File file;
        long total;
        /**
         * Stays empty until onInboundStored supplies the received file's hash.
         */
        String sha256 = "";
        WebTransferControl control;
        Batch batch;
        WebBatchAnalytics attemptAnalytics;
        int attemptCount;
        /**
         * Highest declaration revision accepted so far; onInboundDeclaration ignores lower ones.
         */
        int declarationRevision;
        long started;
        long ended;
        boolean failed;
        boolean cancelled;
        boolean cancelIntent;
        boolean stored;

        Task(
                String id,
                String group,
                String item,
                String name,
                long total,
                boolean receiving,
                File file,
                String packageName,
                Batch batch
        ) {
            this.id = id;
            this.group = group;
            this.item = item;
            this.name = name;
            this.total = total;
            this.receiving = receiving;
            this.file = file;
            // Null package names are stored as "", so retry analytics always get a non-null value.
            this.packageName = packageName == null ? "" : packageName;
            this.batch = batch;
        }
    }
}
