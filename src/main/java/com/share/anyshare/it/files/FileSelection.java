package com.share.anyshare.it.files;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Selected file entries keyed by canonical path, in insertion order. */
public final class FileSelection {
    /**
     * App entries are stored as their individual package files, never as the app entry itself.
     */
    private final LinkedHashMap<String, FileEntry> entries = new LinkedHashMap<>();

    public boolean contains(FileEntry entry) {
        for (FileEntry source : entry.selectionSources()) {
            // An app counts as selected only when every one of its package files is present.
            if (!entries.containsKey(source.key)) return false;
        }
        return true;
    }

    public int size() { return entries.size(); }
    public boolean isEmpty() { return entries.isEmpty(); }
    /**
     * A partly selected app is treated as unselected, so toggling adds all of its files.
     */
    public void toggle(FileEntry entry) { if (contains(entry)) remove(entry); else add(entry); }
    public void add(FileEntry entry) {
        for (FileEntry source : entry.selectionSources()) entries.put(source.key, source);
    }
    public void remove(FileEntry entry) {
        for (FileEntry source : entry.selectionSources()) entries.remove(source.key);
    }
    public void clear() { entries.clear(); }

    /** Returns the current selected entries without exposing the internal map. */
    public List<FileEntry> entries() {
        return new ArrayList<>(entries.values());
    }

    /** Returns the currently selected files, in insertion order. */
    public List<File> files() {
        List<File> paths = new ArrayList<>();
        for (FileEntry entry : entries.values()) paths.add(entry.file);
        return paths;
    }

    /** Byte count per selected entry, keyed by canonical path; directories are measured recursively. */
    public Map<String, Long> projectionBytes() {
        LinkedHashMap<String, Long> projection = new LinkedHashMap<>();
        for (FileEntry entry : entries.values()) {
            // Directories are walked again on every call, because their entry size is always 0.
            projection.put(entry.key, entry.kind == FileEntry.Kind.DIRECTORY
                    ? DirectorySelectionSize.bytes(entry.file) : entry.size);
        }
        return projection;
    }

    /**
     * Walks every selected directory, so cost grows with their contents.
     */
    public long totalBytes() {
        long total = 0L;
        for (long bytes : projectionBytes().values()) {
            // Saturates at Long.MAX_VALUE instead of overflowing.
            if (Long.MAX_VALUE - total < bytes) return Long.MAX_VALUE;
            total += bytes;
        }
        return total;
    }

    /** True only for a non-empty group whose entries are all selected. */
    public boolean allSelected(List<FileEntry> group) {
        // An empty group is never "all selected", so toggling it does nothing.
        if (group.isEmpty()) return false;
        for (FileEntry entry : group) if (!contains(entry)) return false;
        return true;
    }

    /** A partial (or first) group selection selects the whole group; a complete group clears it. */
    public void toggleGroup(List<FileEntry> group) {
        boolean selectAll = !allSelected(group);
        for (FileEntry entry : group) { if (selectAll) add(entry); else remove(entry); }
    }
}
