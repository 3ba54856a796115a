/*
 * Holds a picker selection as seven parallel per-entry lists and arrays, so it can be persisted
 * and later rebuilt into entries. capture reads live FileEntry objects, while from rebuilds a
 * snapshot from saved arrays after checking their lengths. Each accessor hands out a copy.
 * restoreReadable recreates FileEntry objects and keeps only those whose path, size and
 * modification time still match. It also drops APK and APP entries whose package belongs to an
 * entry that could not be restored.
 */
package com.share.anyshare.it.files.search;

import com.share.anyshare.it.files.FileEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Immutable snapshot of picker selections. */
public final class PickerSelectionSnapshot {
    /**
     * Index i of every list and array describes the same entry, and all seven have the same
     * length.
     */
    private final List<String> paths;
    private final List<String> names;
    private final List<String> kinds;
    private final List<String> packageNames;
    private final long[] sizes;
    private final long[] modified;
    private final long[] installedAt;

    private PickerSelectionSnapshot(List<String> paths, List<String> names,
            List<String> kinds, List<String> packageNames,
            long[] sizes, long[] modified, long[] installedAt) {
        // Lists are copied and arrays cloned, so later changes by the caller do not reach the
        // snapshot.
        this.paths = new ArrayList<>(paths);
        this.names = new ArrayList<>(names);
        this.kinds = new ArrayList<>(kinds);
        this.packageNames = new ArrayList<>(packageNames);
        this.sizes = sizes.clone();
        this.modified = modified.clone();
        this.installedAt = installedAt.clone();
    }

    /** Captures mutable selection inputs before they are persisted or returned. */
    public static PickerSelectionSnapshot capture(List<FileEntry> selection) {
        ArrayList<String> snapshotPaths = new ArrayList<>();
        ArrayList<String> snapshotNames = new ArrayList<>();
        ArrayList<String> snapshotKinds = new ArrayList<>();
        ArrayList<String> snapshotPackageNames = new ArrayList<>();
        // The arrays are sized from the selection up front. A null selection, null entry or null
        // file throws NullPointerException.
        long[] snapshotSizes = new long[selection.size()];
        long[] snapshotModified = new long[selection.size()];
        long[] snapshotInstalledAt = new long[selection.size()];
        for (int i = 0; i < selection.size(); i++) {
            FileEntry entry = selection.get(i);
            snapshotPaths.add(entry.file.getPath());
            snapshotNames.add(entry.name);
            // The kind is stored by its enum name so restoredKind can parse it back with valueOf.
            snapshotKinds.add(entry.kind.name());
            snapshotPackageNames.add(entry.packageName);
            snapshotSizes[i] = entry.size;
            snapshotModified[i] = entry.modified;
            snapshotInstalledAt[i] = entry.installedAt;
        }
        return new PickerSelectionSnapshot(snapshotPaths, snapshotNames,
                snapshotKinds, snapshotPackageNames, snapshotSizes, snapshotModified,
                snapshotInstalledAt);
    }

    /** Validates saved parallel arrays before exposing them as a request. */
    public static PickerSelectionSnapshot from(List<String> paths, List<String> names,
            long[] sizes, long[] modified, List<String> kinds,
            List<String> packageNames, long[] installedAt) {
        // A count of -1 marks a missing required field. Such input returns null instead of
        // throwing.
        int count = paths == null || names == null || sizes == null || modified == null
                ? -1 : paths.size();
        if (count < 0 || names.size() != count || sizes.length != count
                || modified.length != count) return null;
        // The optional fields may be null as a whole, but when present they must have exactly
        // count elements.
        if (kinds != null && kinds.size() != count
                || packageNames != null && packageNames.size() != count
                || installedAt != null && installedAt.length != count) {
            return null;
        }
        // Missing optional fields are filled per entry with null or 0, so all seven sequences end
        // up with count elements.
        ArrayList<String> safeKinds = new ArrayList<>(count);
        ArrayList<String> safePackageNames = new ArrayList<>(count);
        long[] safeInstalledAt = new long[count];
        for (int i = 0; i < count; i++) {
            safeKinds.add(kinds == null ? null : kinds.get(i));
            safePackageNames.add(packageNames == null ? null : packageNames.get(i));
            safeInstalledAt[i] = installedAt == null ? 0L : installedAt[i];
        }
        return new PickerSelectionSnapshot(paths, names, safeKinds,
                safePackageNames, sizes, modified, safeInstalledAt);
    }

    /**
     * This counts every saved entry, including entries that may later fail to restore.
     */
    public int requestedCount() { return paths.size(); }

    public ArrayList<String> paths() { return new ArrayList<>(paths); }

    public ArrayList<String> names() { return new ArrayList<>(names); }

    public ArrayList<String> kinds() { return new ArrayList<>(kinds); }

    public ArrayList<String> packageNames() { return new ArrayList<>(packageNames); }

    public long[] sizes() { return sizes.clone(); }

    public long[] modified() { return modified.clone(); }

    public long[] installedAt() { return installedAt.clone(); }

    /**
     * Rebuilds entries whose files are still readable and unchanged. Apps are never restored,
     * and packages of unrestorable app or APK entries are dropped from the result.
     */
    public RestoreResult restoreReadable() {
        ArrayList<FileEntry> restored = new ArrayList<>();
        HashSet<String> removedPackageNames = new HashSet<>();
        for (int i = 0; i < paths.size(); i++) {
            // The package name is kept only for APK and APP kinds, so their failures can remove
            // related entries below.
            String packageName = FileEntry.Kind.APK.name().equals(kinds.get(i))
                    || FileEntry.Kind.APP.name().equals(kinds.get(i))
                    ? packageNames.get(i) : null;
            FileEntry entry = null;
            boolean readable = false;
            // APP entries are never rebuilt, and neither are null or empty paths, so they stay
            // unreadable.
            if (!FileEntry.Kind.APP.name().equals(kinds.get(i))
                    && paths.get(i) != null && !paths.get(i).isEmpty()) {
                try {
                    File file = new File(paths.get(i));
                    FileEntry.Kind restoredKind = restoredKind(kinds.get(i), file);
                    // Only the APP constructor also receives the saved size.
                    entry = restoredKind == FileEntry.Kind.APP
                            ? new FileEntry(file, names.get(i), restoredKind,
                            packageNames.get(i), installedAt[i], sizes[i])
                            : new FileEntry(file, names.get(i), restoredKind,
                            packageNames.get(i), installedAt[i]);
                    // The rebuilt key must equal the saved path, and size and modification time
                    // must be unchanged, e.g. a file that grew from 100 to 120 bytes fails. Any
                    // IOException or RuntimeException during construction also counts as
                    // unreadable.
                    readable = entry.key.equals(paths.get(i))
                            && entry.size == sizes[i] && entry.modified == modified[i]
                            && entry.isReadableSource();
                } catch (IOException | RuntimeException error) { readable = false; }
            }
            if (readable) {
                restored.add(entry);
            } else if (packageName != null) {
                removedPackageNames.add(packageName);
            }
        }
        // This runs as a second pass because a failed entry can come after a restored one. Since
        // APP entries always fail, an APP entry for package p removes every restored APK of p,
        // even one found earlier in the list.
        restored.removeIf(candidate -> removedPackageNames.contains(candidate.packageName)
                && (candidate.kind == FileEntry.Kind.APP
                || candidate.kind == FileEntry.Kind.APK));
        // The requested count lets the caller compare how many entries came back against how many
        // were saved.
        return new RestoreResult(restored, requestedCount());
    }

    /** Uses the saved kind when it is valid, otherwise infers it from the file. */
    private static FileEntry.Kind restoredKind(String savedKind, File file) {
        // A null or unknown saved kind falls back to inferring the kind from the file.
        if (savedKind != null) {
            try {
                return FileEntry.Kind.valueOf(savedKind);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return FileEntry.kindOf(file);
    }

    /** Pairs readable entries with the requested count. */
    public static final class RestoreResult {
        /**
         * The entries list is a copy, and it can be shorter than requestedCount.
         */
        public final List<FileEntry> entries;
        public final int requestedCount;

        private RestoreResult(List<FileEntry> entries, int requestedCount) {
            this.entries = new ArrayList<>(entries);
            this.requestedCount = requestedCount;
        }
    }
}
