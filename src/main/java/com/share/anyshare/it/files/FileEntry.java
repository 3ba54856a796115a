/*
 * Describes one selectable item, such as an app, a package, a directory or a media or plain file,
 * by its canonical path, display name, kind and sizes. The constructors chain into one that
 * canonicalizes the file and records its length and modification time when the entry is built, so
 * isReadableUnchangedFile can later detect a change. An installed app holds deduplicated
 * package-file entries as its sources, and selectionSources returns either that list or the entry
 * itself, so callers treat both alike. Static helpers classify files by directory status or
 * extension.
 */
package com.share.anyshare.it.files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class FileEntry {
    public enum Kind {
        APP,
        APK,
        DIRECTORY,
        FILE,
        VIDEO,
        PHOTO,
        SONG
    }

    public final File file;
    public final String key;
    public final String name;
    public final String packageName;
    public final Kind kind;
    public final long size;
    public final long modified;
    public final long installedAt;
    public final String detail;
    /**
     * Only indexedFile sets a real value; every other path passes -1.
     */
    public final long indexedSize;
    /**
     * The real length at build time, kept apart from the displayed size so the change check
     * compares against what was on disk. It is 0 for directories.
     */
    private final long sourceSize;
    /**
     * Null for every entry except an installed app, where it holds the package-file entries.
     */
    private final List<FileEntry> packageSources;

    public FileEntry(File file, String name, Kind kind, String packageName, long installedAt) throws IOException {
        // Reads the length of the path as passed, before canonicalization; directories skip the
        // read and get 0.
        this(file, name, kind, packageName, installedAt, null,
                kind == Kind.DIRECTORY ? 0 : file.length(), -1);
    }

    public FileEntry(File file, String name, Kind kind, String packageName, long installedAt, long size)
            throws IOException {
        this(file, name, kind, packageName, installedAt, null, size, -1);
    }

    private FileEntry(
            File file,
            String name,
            Kind kind,
            String packageName,
            long installedAt,
            String detail,
            long size,
            long indexedSize
    ) throws IOException {
        this(file, name, kind, packageName, installedAt, detail, size, indexedSize, null);
    }

    private FileEntry(
            File file,
            String name,
            Kind kind,
            String packageName,
            long installedAt,
            String detail,
            long displayedSize,
            long indexedSize,
            List<FileEntry> packageSources
    ) throws IOException {
        // Canonicalizing first makes key a canonical path, so "dir/../a.txt" and "a.txt" in the
        // same place share a key; this can throw IOException.
        this.file = file.getCanonicalFile();
        this.key = this.file.getPath();
        // A null or blank name falls back to the canonical file's own name, e.g. "  " for
        // Download/a.pdf gives "a.pdf".
        this.name = name == null || name.trim().isEmpty() ? this.file.getName() : name;
        this.kind = kind;
        this.packageName = packageName;
        this.installedAt = installedAt;
        this.detail = detail == null ? "" : detail;
        this.indexedSize = indexedSize;
        sourceSize = kind == Kind.DIRECTORY ? 0 : this.file.length();
        // Directories always show 0, and a negative displayed size such as -1 becomes 0.
        this.size = kind == Kind.DIRECTORY ? 0 : Math.max(0, displayedSize);
        this.modified = this.file.lastModified();
        // The list is copied and wrapped unmodifiable, so later changes to the caller's list have
        // no effect and selectionSources callers cannot alter it.
        this.packageSources = packageSources == null
                ? null
                : Collections.unmodifiableList(new ArrayList<>(packageSources));
    }

    public static FileEntry installedApp(
            File representative,
            String label,
            String packageName,
            long installedAt,
            List<File> sources
    ) throws IOException {
        // Keyed by canonical path in insertion order: the representative stays first and any
        // source naming the same file is dropped.
        LinkedHashMap<String, FileEntry> uniqueSources = new LinkedHashMap<>();
        FileEntry representativeEntry = new FileEntry(representative, null, Kind.APK, packageName, installedAt);
        uniqueSources.put(representativeEntry.key, representativeEntry);
        for (File source : sources) {
            FileEntry sourceEntry = new FileEntry(source, null, Kind.APK, packageName, installedAt);
            uniqueSources.putIfAbsent(sourceEntry.key, sourceEntry);
        }
        long size = 0;
        for (FileEntry source : uniqueSources.values()) {
            // Math.addExact throws ArithmeticException instead of wrapping. Example: a 10-byte
            // representative plus sources of 10 bytes (the representative again) and 4 bytes gives
            // 14.
            size = Math.addExact(size, source.size);
        }
        // The app entry's own sourceSize is the representative's length, but its change check goes
        // through each source entry instead.
        return new FileEntry(representative, label, Kind.APP, packageName, installedAt, null, size, -1,
                new ArrayList<>(uniqueSources.values()));
    }

    /** Entries represented by this entry when it is selected. */
    public List<FileEntry> selectionSources() {
        return packageSources == null ? Collections.singletonList(this) : packageSources;
    }

    public static FileEntry indexedFile(File file, long indexedSize) throws IOException {
        return new FileEntry(file, null, Kind.FILE, null, 0, null, file.length(), indexedSize);
    }

    public static FileEntry mediaFile(File file, Kind kind, String name, String detail) throws IOException {
        return new FileEntry(file, name, kind, null, 0, detail, file.length(), -1);
    }

    public boolean matches(String filter) {
        // The filter must be non-null; a blank filter trims to "" and matches every entry. Both
        // the display name and the file name are searched, so either one finds the entry.
        String normalized = filter.trim().toLowerCase(Locale.ROOT);
        return name.toLowerCase(Locale.ROOT).contains(normalized)
                || file.getName().toLowerCase(Locale.ROOT).contains(normalized);
    }

    /**
     * True only when every source is a readable regular file with the size and modification time
     * seen when this entry was built.
     */
    public boolean isReadableUnchangedFile() {
        // An app passes only if every package file passes; the app's own recorded fields are not
        // compared.
        if (packageSources != null) {
            for (FileEntry source : packageSources) {
                if (!source.isReadableUnchangedFile()) {
                    return false;
                }
            }
            return true;
        }
        try {
            // Directories never pass. Length and time must both equal the values recorded at
            // construction, so a file rewritten at the same size with a new timestamp fails.
            return kind != Kind.DIRECTORY && file.isFile() && file.canRead()
                    && file.length() == sourceSize && file.lastModified() == modified;
        } catch (SecurityException error) {
            return false;
        }
    }

    /** True for readable directories, and for files that are readable and unchanged. */
    public boolean isReadableSource() {
        try {
            if (kind == Kind.DIRECTORY) return file.isDirectory() && file.canRead();
            return isReadableUnchangedFile();
        } catch (SecurityException error) {
            return false;
        }
    }

    public static Kind kindOf(File file) {
        // This checks the file system, and a missing path is not a directory, so it falls through
        // to classification by name.
        if (file.isDirectory()) {
            return Kind.DIRECTORY;
        }
        return kindOfName(file.getName());
    }

    /** Classifies a file name by its extension. */
    public static Kind kindOfName(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        // The .apk test runs before the media patterns on the lower-cased name, so "Clip.MP4" is
        // VIDEO and a null name becomes "" and gives FILE.
        if (name.endsWith(".apk")) {
            return Kind.APK;
        }
        if (name.matches(".*\\.(mp4|mkv|webm|3gp|avi|mov|m4v)$")) {
            return Kind.VIDEO;
        }
        if (name.matches(".*\\.(jpg|jpeg|png|webp|gif|bmp|heic|heif)$")) {
            return Kind.PHOTO;
        }
        if (name.matches(".*\\.(mp3|m4a|aac|wav|flac|ogg|opus|amr)$")) {
            return Kind.SONG;
        }
        return Kind.FILE;
    }
}
