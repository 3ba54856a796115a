/*
 * Computes per-key byte totals for a list of file entries, either cheaply from the stored sizes of
 * non-directory entries or fully by scanning directories. It also reports whether any entry would
 * need such a scan and makes an immutable copy of a list. Returned maps keep the input order.
 */
package com.share.anyshare.it.files.search;

import androidx.annotation.NonNull;

import com.share.anyshare.it.files.DirectorySelectionSize;
import com.share.anyshare.it.files.FileEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SelectionSizeProjection {
    private SelectionSizeProjection() {}

    /**
     * Directories are left out rather than given a guessed size, so callers see only sizes known
     * without disk scans. A repeated key overwrites the earlier value but keeps its first
     * position.
     */
    @NonNull public static Map<String, Long> knownBytes(@NonNull List<FileEntry> entries) {
        Map<String, Long> result = new LinkedHashMap<>();
        for (FileEntry candidate : entries) {
            if (candidate.kind != FileEntry.Kind.DIRECTORY) result.put(candidate.key, candidate.size);
        }
        return Collections.unmodifiableMap(result);
    }

    @NonNull public static Map<String, Long> bytes(@NonNull List<FileEntry> entries) {
        Map<String, Long> result = new LinkedHashMap<>();
        for (FileEntry candidate : entries) {
            // On interruption the loop stops and returns only the entries sized so far, and the
            // interrupt flag stays set for the caller.
            if (Thread.currentThread().isInterrupted()) break;
            result.put(candidate.key, candidate.kind == FileEntry.Kind.DIRECTORY
                    ? DirectorySelectionSize.bytes(candidate.file) : candidate.size);
        }
        return Collections.unmodifiableMap(result);
    }

    public static boolean needsDirectoryScan(@NonNull List<FileEntry> entries) {
        for (FileEntry candidate : entries) {
            if (candidate.kind == FileEntry.Kind.DIRECTORY) return true;
        }
        return false;
    }

    @NonNull public static List<FileEntry> snapshot(@NonNull List<FileEntry> entries) {
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }
}
