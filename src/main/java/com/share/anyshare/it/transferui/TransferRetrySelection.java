/*
 * Works out which sent files to offer for retry and checks them on disk before use. candidates
 * collects the absolute paths of SEND records that completed with receiverPersisted set. It then
 * returns the absolute paths of failed or cancelled SEND records that are not in that set, each
 * once and in record order. validate resolves the chosen files canonically and reports either the
 * first problem found or READY with deduplicated regular files. packageNames maps canonical paths
 * to the recorded package names.
 */
package com.share.anyshare.it.transferui;

import com.share.anyshare.it.history.TransferRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Selects failed or cancelled send sources for retry, skipping sources that were also delivered. */
public final class TransferRetrySelection {
    public enum State {
        EMPTY, READY, SOURCE_MISSING, SOURCE_UNAVAILABLE
    }

    public static final class Result {
        public final State state;
        public final List<File> files;

        private Result(State state, List<File> files) {
            this.state = state;
            this.files = Collections.unmodifiableList(files);
        }
    }

    private TransferRetrySelection() {
    }

    public static List<File> candidates(List<TransferRecord> batchRecords) {
        if (batchRecords == null || batchRecords.isEmpty()) return Collections.emptyList();
        Set<String> completedSources = new LinkedHashSet<>();
        for (TransferRecord record : batchRecords) {
            if (record == null || !"SEND".equals(record.direction)) continue;
            if (!"COMPLETED".equals(record.status) || !record.receiverPersisted) continue;
            String path = record.actualPath == null ? "" : record.actualPath;
            // Paths here are absolute but not canonical, so a completed record and a failed record
            // match only when their absolute path strings are equal.
            if (!path.isEmpty()) completedSources.add(new File(path).getAbsoluteFile().getPath());
        }
        Set<String> identities = new LinkedHashSet<>();
        List<File> files = new ArrayList<>();
        for (TransferRecord record : batchRecords) {
            if (record == null || !"SEND".equals(record.direction)) continue;
            if (!"FAILED".equals(record.status) && !"CANCELLED".equals(record.status)) continue;
            String path = record.actualPath == null ? "" : record.actualPath;
            if (path.isEmpty()) continue;
            File file = new File(path).getAbsoluteFile();
            // A source delivered by any record is excluded even if another record for it failed;
            // for example, /a sent once as COMPLETED and persisted and once as FAILED yields no
            // retry.
            if (!completedSources.contains(file.getPath()) && identities.add(file.getPath())) {
                files.add(file);
            }
        }
        return Collections.unmodifiableList(files);
    }

    public static Result validate(List<File> files) {
        if (files == null || files.isEmpty()) return new Result(State.EMPTY, Collections.emptyList());
        List<File> regular = new ArrayList<>();
        Set<String> identities = new LinkedHashSet<>();
        for (File file : files) {
            // The first unusable entry decides the result and earlier good files are dropped; for
            // example, [ok, missing] gives SOURCE_MISSING with an empty list.
            if (file == null) return result(State.SOURCE_MISSING);
            File canonical;
            try {
                canonical = file.getCanonicalFile();
            } catch (IOException | SecurityException ignored) {
                return result(State.SOURCE_MISSING);
            }
            if (!canonical.exists()) return result(State.SOURCE_MISSING);
            // Directories and unreadable files are reported as SOURCE_UNAVAILABLE, separately from
            // missing files.
            if (!canonical.isFile() || !canonical.canRead()) {
                return result(State.SOURCE_UNAVAILABLE);
            }
            if (identities.add(canonical.getPath())) regular.add(canonical);
        }
        if (regular.isEmpty()) return result(State.EMPTY);
        return new Result(State.READY, regular);
    }

    /** Maps canonical source paths to the app package names recorded for them. */
    public static Map<String, String> packageNames(List<TransferRecord> batchRecords) {
        Map<String, String> packages = new HashMap<>();
        if (batchRecords == null) return packages;
        for (TransferRecord record : batchRecords) {
            if (record == null || record.appPackageName == null
                    || record.appPackageName.isEmpty()) continue;
            String path = record.actualPath == null ? "" : record.actualPath;
            if (path.isEmpty()) continue;
            try {
                // Keys are canonical paths, the same form validate returns, and a later record for
                // the same path replaces the earlier package name.
                packages.put(new File(path).getCanonicalFile().getPath(),
                        record.appPackageName);
            } catch (IOException | SecurityException ignored) {
                // Paths that cannot be canonicalized are skipped.
            }
        }
        return packages;
    }

    private static Result result(State state) {
        // Each failing result gets a new empty list, which the Result constructor wraps as
        // unmodifiable.
        return new Result(state, new ArrayList<>());
    }
}
