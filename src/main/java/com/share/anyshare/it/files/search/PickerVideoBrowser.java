/*
 * Groups already-scanned video entries by parent folder and flattens them into display rows. The
 * output is an optional notice row first, then one folder row per folder, followed by that
 * folder's videos only when its path is in the expanded set. Folder paths serve both as grouping
 * keys and as keys in the expanded set. Two helpers copy that set for saving and rebuild it from
 * saved paths.
 */
package com.share.anyshare.it.files.search;

import com.share.anyshare.it.files.FileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Deterministic parent-folder projection for the picker's Videos tab. */
public final class PickerVideoBrowser {
    private PickerVideoBrowser() {}

    public enum RowKind {
        ENTRY, FOLDER, NOTICE
    }

    /** A parent folder and its videos in input order. */
    public static final class Folder {
        /**
         * The absolute parent path, or an empty string for entries with no parent.
         */
        public final String path;
        public final List<FileEntry> entries;

        private Folder(String path, List<FileEntry> entries) {
            this.path = path;
            // The entries are copied before wrapping, so later changes to the input list do not
            // show through.
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        }
    }

    /** One immutable display row. */
    public static final class Row {
        public final RowKind kind;
        public final Folder folder;
        public final FileEntry entry;
        public final String notice;
        /**
         * Set only on FOLDER rows; ENTRY and NOTICE rows are always false.
         */
        public final boolean expanded;

        private Row(RowKind kind, Folder folder, FileEntry entry, String notice,
                boolean expanded) {
            this.kind = kind;
            this.folder = folder;
            this.entry = entry;
            this.notice = notice;
            this.expanded = expanded;
        }

        public static Row entry(FileEntry entry) {
            return new Row(RowKind.ENTRY, null, entry, null, false);
        }

        public static Row notice(String notice) {
            return new Row(RowKind.NOTICE, null, null, notice, false);
        }
    }

    /** Groups videos by parent folder, keeping first-seen folder order and entry order. */
    public static List<Folder> folders(List<FileEntry> videos) {
        // LinkedHashMap keeps first-seen folder order, e.g. videos a/1, b/2, a/3 give folders a
        // [1, 3] then b [2].
        Map<String, List<FileEntry>> grouped = new LinkedHashMap<>();
        for (FileEntry entry : videos) {
            // Null entries are skipped, but an entry with a null file would throw here.
            if (entry == null) continue;
            File parent = entry.file.getParentFile();
            grouped.computeIfAbsent(parent == null ? "" : parent.getAbsolutePath(),
                    path -> new ArrayList<>()).add(entry);
        }
        List<Folder> folders = new ArrayList<>(grouped.size());
        for (Map.Entry<String, List<FileEntry>> group : grouped.entrySet()) {
            folders.add(new Folder(group.getKey(), group.getValue()));
        }
        return Collections.unmodifiableList(folders);
    }

    /** Builds visible rows from already-scanned videos and optional one-level expansion. */
    public static List<Row> rows(List<FileEntry> videos,
            Set<String> expandedFolderPaths, String partialNotice) {
        List<Row> rows = new ArrayList<>();
        // The notice row, when given, always comes before every folder row.
        if (partialNotice != null) rows.add(Row.notice(partialNotice));
        Set<String> expanded = expandedFolderPaths == null
                ? Collections.emptySet() : expandedFolderPaths;
        for (Folder folder : folders(videos)) {
            // Membership is an exact string match against the folder's absolute path.
            boolean open = expanded.contains(folder.path);
            rows.add(new Row(RowKind.FOLDER, folder, null, null, open));
            if (open) {
                // Expansion goes one level only: an open folder lists its videos directly, with no
                // nested folders.
                for (FileEntry video : folder.entries) rows.add(Row.entry(video));
            }
        }
        return rows;
    }

    /** Copies the expanded folder paths for saving. */
    public static ArrayList<String> savedExpanded(Set<String> expandedFolders) {
        // The copy follows the set's iteration order, so a LinkedHashSet keeps its insertion order
        // when saved.
        return new ArrayList<>(expandedFolders == null
                ? Collections.emptySet() : expandedFolders);
    }

    public static LinkedHashSet<String> restoreExpanded(Collection<String> paths) {
        LinkedHashSet<String> expanded = new LinkedHashSet<>();
        if (paths != null) {
            for (String path : paths) {
                // Null and empty paths are dropped, so the parentless group, keyed by an empty
                // path, never comes back expanded.
                if (path != null && !path.isEmpty()) expanded.add(path);
            }
        }
        return expanded;
    }
}
