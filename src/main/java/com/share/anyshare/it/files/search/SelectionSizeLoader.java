/*
 * Runs a size projection for a snapshot of entries on a worker executor and delivers the result on
 * the main executor. Each load or cancel bumps a generation counter, and a result whose generation
 * is no longer current is dropped, so only the latest load's callback can run, and none runs after
 * close. The generation, the active task and the closed flag are plain fields, also read inside
 * the task posted to main.
 */
package com.share.anyshare.it.files.search;

import com.share.anyshare.it.files.FileEntry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/** Computes selected-item sizes away from the UI thread and drops stale results. */
public final class SelectionSizeLoader {
    public interface Callback {
        void onComplete(long generation, List<FileEntry> entries, Map<String, Long> sizes);
    }

    @FunctionalInterface
    interface Projection {
        Map<String, Long> project(List<FileEntry> entries);
    }

    private final ExecutorService worker;
    private final Executor main;
    private final Projection projection;
    private long generation;
    private Future<?> active;
    private boolean closed;

    public SelectionSizeLoader(ExecutorService worker, Executor main) {
        this(worker, main, SelectionSizeProjection::bytes);
    }

    SelectionSizeLoader(ExecutorService worker, Executor main, Projection projection) {
        this.worker = worker;
        this.main = main;
        this.projection = projection;
    }

    /**
     * Returns this request's generation, or -1 when closed or when the worker rejects it. Starting
     * from zero, the first load's cancel raises the generation to 1 and the load takes 2; a later
     * cancel makes it 3, so the pending result for 2 is dropped.
     */
    public long load(List<FileEntry> entries, Callback callback) {
        if (closed) return -1L;
        cancel();
        long id = ++generation;
        List<FileEntry> snapshot = SelectionSizeProjection.snapshot(entries);
        try {
            active = worker.submit(() -> {
                Map<String, Long> projected;
                try {
                    projected = projection.project(snapshot);
                } catch (RuntimeException ignored) {
                    projected = SelectionSizeProjection.knownBytes(snapshot);
                }
                Map<String, Long> sizes = projected;
                main.execute(() -> {
                    if (closed || id != generation) return;
                    callback.onComplete(id, snapshot, sizes);
                });
            });
            return id;
        } catch (RejectedExecutionException ignored) {
            return -1L;
        }
    }

    public void cancel() {
        generation++;
        if (active != null) {
            // Interrupts the scan if it is still running; a result already posted to main is
            // stopped by the generation check instead.
            active.cancel(true);
            active = null;
        }
    }

    public void close() {
        closed = true;
        cancel();
        // After shutdownNow the worker rejects new tasks, but closed already makes load return
        // before submitting.
        worker.shutdownNow();
    }
}
