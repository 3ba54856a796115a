/*
 * Builds the in-memory list that search runs over by loading six sources in parallel and merging
 * them by entry key: shared files, installed apps, local APKs, videos, photos and songs. Results
 * are taken in the order the sources finish. After each one, the callback receives a fresh
 * Snapshot with every entry merged so far and the worst problem seen, and complete is set only on
 * the sixth. When two sources yield the same key, the entry whose kind ranks earlier in priority
 * wins. The blocking load runs the whole process on the calling thread and returns the last
 * snapshot.
 */
package com.share.anyshare.it.files.search;

import android.content.Context;

import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.files.FileRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

public final class SearchIndexLoader {
    /**
     * One unit of loading work; loadSource turns a null return or a RuntimeException into an empty
     * READ_FAILED result.
     */
    interface Source {
        SourceResult load();
    }

    static final class SourceResult {
        final List<FileEntry> entries;
        final FileRepository.Problem problem;

        SourceResult(List<FileEntry> entries, FileRepository.Problem problem) {
            // Copying freezes the list, so later changes to a source's own list cannot reach the
            // merge; a null list throws here, and when that happens inside a Source, loadSource
            // turns it into a failed result.
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
            this.problem = problem;
        }

        static SourceResult from(FileRepository.Result result) {
            return new SourceResult(result.entries, result.problem);
        }

        static SourceResult failed() {
            return new SourceResult(Collections.emptyList(), FileRepository.Problem.READ_FAILED);
        }
    }

    public static final class Snapshot {
        public final List<FileEntry> entries;
        public final FileRepository.Problem problem;
        /**
         * False on every snapshot of a run but the last, and on the fallback that load(Context)
         * returns when no snapshot arrived.
         */
        public final boolean complete;

        public Snapshot(List<FileEntry> entries, FileRepository.Problem problem) {
            this(entries, problem, true);
        }

        public Snapshot(
                List<FileEntry> entries,
                FileRepository.Problem problem,
                boolean complete
        ) {
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
            this.problem = problem;
            this.complete = complete;
        }
    }

    private SearchIndexLoader() {
    }

    /**
     * loadSources calls the callback on this same thread, so once it returns, result[0] holds the
     * last snapshot delivered: the complete one, or an earlier partial one if the thread was
     * interrupted mid-run.
     */
    public static Snapshot load(Context context) {
        Snapshot[] result = new Snapshot[1];
        load(context, snapshot -> result[0] = snapshot);
        Snapshot snapshot = result[0];
        if (snapshot != null) {
            return snapshot;
        }
        // Reached only when no snapshot was delivered at all, for example when the thread was
        // already interrupted on entry.
        return new Snapshot(
                Collections.emptyList(),
                FileRepository.Problem.READ_FAILED,
                false
        );
    }

    public static void load(Context context, Consumer<Snapshot> callback) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(callback, "callback");
        FileRepository repository = new FileRepository(context.getApplicationContext());
        loadSources(
                callback,
                () -> SourceResult.from(repository.sharedFiles(true)),
                () -> SourceResult.from(repository.installedApps()),
                () -> SourceResult.from(repository.localApks()),
                () -> SourceResult.from(repository.media(FileEntry.Kind.VIDEO)),
                () -> SourceResult.from(repository.media(FileEntry.Kind.PHOTO)),
                () -> SourceResult.from(repository.media(FileEntry.Kind.SONG))
        );
    }

    static void loadSources(
            Consumer<Snapshot> callback,
            Source files,
            Source apps,
            Source apks,
            Source videos,
            Source photos,
            Source songs
    ) {
        Objects.requireNonNull(callback, "callback");
        // Returning before the pool exists means no snapshot is sent; load(Context) then falls
        // back to an incomplete READ_FAILED snapshot.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        Source[] sources = new Source[]{files, apps, apks, videos, photos, songs};
        // One thread per source so all six can run at once; the factory makes daemon threads with
        // numbered names.
        ExecutorService executor = Executors.newFixedThreadPool(sources.length, sourceThreads());
        ExecutorCompletionService<SourceResult> completions = new ExecutorCompletionService<>(executor);
        List<Future<SourceResult>> futures = new ArrayList<>(sources.length);
        try {
            for (Source source : sources) {
                // Each future is kept so that the finally block can cancel any source still
                // running.
                futures.add(completions.submit(() -> loadSource(source)));
            }
            LinkedHashMap<String, FileEntry> merged = new LinkedHashMap<>();
            FileRepository.Problem problem = FileRepository.Problem.NONE;
            // take() hands back tasks in finish order, so a fast source reaches the callback
            // before a slow one whatever the argument order.
            for (int completed = 0; completed < sources.length; completed++) {
                SourceResult result;
                try {
                    result = completions.take().get();
                } catch (ExecutionException | CancellationException error) {
                    // A task that threw or was cancelled counts as an empty READ_FAILED result, so
                    // the loop still takes exactly six results.
                    result = SourceResult.failed();
                }
                // An interrupt stops delivery without a final snapshot, so the last snapshot the
                // caller received keeps complete false.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                // appendPreferred returns false only when interrupted partway, so a half-merged
                // map is never published.
                if (!appendPreferred(merged, result.entries)
                        || Thread.currentThread().isInterrupted()) {
                    return;
                }
                problem = combineProblems(problem, result.problem);
                // Each snapshot copies the merged values, so later merges never change a snapshot
                // already handed out; complete becomes true when completed reaches 5.
                callback.accept(new Snapshot(
                        new ArrayList<>(merged.values()),
                        problem,
                        completed == sources.length - 1
                ));
            }
        } catch (InterruptedException error) {
            // Restores the interrupt flag that take() cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
        } finally {
            // After an early return this interrupts any source still running; futures already done
            // are unaffected, and shutdownNow then stops the pool's threads.
            for (Future<SourceResult> future : futures) {
                future.cancel(true);
            }
            executor.shutdownNow();
        }
    }

    /**
     * Runs on a pool thread; a null source loads nothing and yields READ_FAILED, like a throwing
     * one.
     */
    private static SourceResult loadSource(Source source) {
        try {
            SourceResult result = source == null ? null : source.load();
            return result == null ? SourceResult.failed() : result;
        } catch (RuntimeException error) {
            return SourceResult.failed();
        }
    }

    private static ThreadFactory sourceThreads() {
        return new ThreadFactory() {
            private int next;

            @Override
            public synchronized Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "search-index-source-" + ++next);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    /**
     * Precedence is ACCESS_DENIED, then READ_FAILED, then PARTIAL_ACCESS, then NONE; e.g.
     * (PARTIAL_ACCESS, READ_FAILED) gives READ_FAILED, and no arguments or only nulls give NONE.
     * The loader folds problems in pairs, so the snapshot problem is the worst seen so far.
     */
    static FileRepository.Problem combineProblems(FileRepository.Problem... problems) {
        boolean readFailure = false;
        boolean partialAccess = false;
        for (FileRepository.Problem problem : problems) {
            if (problem == FileRepository.Problem.ACCESS_DENIED) {
                return FileRepository.Problem.ACCESS_DENIED;
            }
            readFailure |= problem == FileRepository.Problem.READ_FAILED;
            partialAccess |= problem == FileRepository.Problem.PARTIAL_ACCESS;
        }
        if (readFailure) {
            return FileRepository.Problem.READ_FAILED;
        }
        if (partialAccess) {
            return FileRepository.Problem.PARTIAL_ACCESS;
        }
        return FileRepository.Problem.NONE;
    }

    /**
     * The first entry for a key wins and later duplicates are dropped; on interrupt it stops
     * quietly without reporting that.
     */
    static void append(LinkedHashMap<String, FileEntry> merged, List<FileEntry> entries) {
        for (FileEntry entry : entries) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            merged.putIfAbsent(entry.key, entry);
        }
    }

    /**
     * Replaces an existing entry only when the newcomer's kind has a strictly lower priority
     * number, so ties keep the first arrival, and LinkedHashMap keeps the key's original position
     * on replacement. Example: key k merged as SONG (4), then arriving as VIDEO (2), ends up
     * holding the VIDEO entry in k's slot. Returns false only if interrupted.
     */
    static boolean appendPreferred(
            LinkedHashMap<String, FileEntry> merged,
            List<FileEntry> entries
    ) {
        for (FileEntry entry : entries) {
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            FileEntry existing = merged.get(entry.key);
            if (existing == null || priority(entry.kind) < priority(existing.kind)) {
                merged.put(entry.key, entry);
            }
        }
        return true;
    }

    /**
     * A lower value wins a key conflict; kinds not listed rank last at 5.
     */
    private static int priority(FileEntry.Kind kind) {
        switch (kind) {
            case APP:
                return 0;
            case APK:
                return 1;
            case VIDEO:
                return 2;
            case PHOTO:
                return 3;
            case SONG:
                return 4;
            default:
                return 5;
        }
    }
}
