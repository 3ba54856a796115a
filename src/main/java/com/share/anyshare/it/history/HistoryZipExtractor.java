/*
 * Extracts a ZIP archive into a new timestamped folder under a chosen parent and reports the
 * outcome of every entry. The public extract overloads check the inputs and open the archive, then
 * extractEntries collects all entries and runs validate on their names, duplicates and declared
 * sizes before anything is written. Each entry is then written, capped by its declared size and a
 * shared free-space budget, checked against its size and CRC, and deleted on failure. Cancellation
 * deletes the whole destination, and path safety rests on normalizedName plus the canonical-path
 * check in containedFile.
 */
package com.share.anyshare.it.history;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Conservative ZIP extractor.
 *
 * <p>The utility writes only below the selected destination root. Entry names are normalized and
 * rejected when they are absolute or traverse to a parent directory.</p>
 */
public final class HistoryZipExtractor {
    /**
     * Entry collection stops with TOO_MANY_ENTRIES once 10,000 entries are held and another one
     * remains.
     */
    public static final int MAX_ENTRIES = 10_000;
    private static final int BUFFER_SIZE = 32 * 1024;

    /**
     * SUCCESS means every entry succeeded and PARTIAL means a mix; FAILED covers both failed
     * pre-checks and runs where no entry succeeded, and CANCELLED follows the signal.
     */
    public enum Status { SUCCESS, PARTIAL, FAILED, CANCELLED }

    public interface CancellationSignal {
        boolean isCancelled();
    }

    public interface Progress {
        void onProgress(long bytesExtracted, long totalBytes, int completedEntries, int totalEntries);
    }

    /**
     * destination is non-null only for SUCCESS and PARTIAL results; every other path passes null.
     * The entry list is copied into an unmodifiable list, and a null error code becomes an empty
     * string.
     */
    public static final class Result {
        public final Status status;
        public final @Nullable File destination;
        public final List<EntryResult> entries;
        public final String errorCode;

        Result(Status status, @Nullable File destination, List<EntryResult> entries,
               String errorCode) {
            this.status = status;
            this.destination = destination;
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
            this.errorCode = errorCode == null ? "" : errorCode;
        }

        public boolean succeeded() { return status == Status.SUCCESS; }

        public int succeededCount() {
            int count = 0;
            for (EntryResult entry : entries) if (entry.succeeded()) count++;
            return count;
        }
    }

    /**
     * An empty error string means success, and negative byte counts are clamped to zero.
     */
    public static final class EntryResult {
        public final String relativePath;
        public final long bytes;
        public final String error;

        EntryResult(String relativePath, long bytes, String error) {
            this.relativePath = relativePath == null ? "" : relativePath;
            this.bytes = Math.max(0L, bytes);
            this.error = error == null ? "" : error;
        }

        public boolean succeeded() { return error.isEmpty(); }
    }

    private HistoryZipExtractor() {
    }

    /** Measures usable space on the nearest existing ancestor of the destination. */
    public static Result extract(File zip, @Nullable File destinationParent,
                                 @Nullable Progress progress,
                                 @Nullable CancellationSignal cancellation) {
        // The parent may not exist yet, so the loop walks up to the nearest existing ancestor to
        // read usable space; with no such ancestor, -1 is passed and every space check is skipped.
        File existingProbe = destinationParent;
        while (existingProbe != null && !existingProbe.exists()) {
            existingProbe = existingProbe.getParentFile();
        }
        long available = existingProbe == null ? -1L : existingProbe.getUsableSpace();
        return extract(zip, destinationParent, progress, cancellation, available);
    }

    /**
     * A negative availableBytes turns off both the up-front space check and the per-chunk space
     * check. The checks run in order: archive readable, destination given, not cancelled, parent
     * directory present or created.
     */
    public static Result extract(File zip, @Nullable File destinationParent,
                                 @Nullable Progress progress,
                                 @Nullable CancellationSignal cancellation,
                                 long availableBytes) {
        List<EntryResult> results = new ArrayList<>();
        if (zip == null || !zip.isFile() || !zip.canRead()) {
            return result(Status.FAILED, null, results, "ARCHIVE_UNAVAILABLE");
        }
        if (destinationParent == null) {
            return result(Status.FAILED, null, results, "DESTINATION_UNAVAILABLE");
        }
        if (cancelled(cancellation)) {
            return result(Status.CANCELLED, null, results, "CANCELLED");
        }
        if (!destinationParent.isDirectory() && !destinationParent.mkdirs()) {
            return result(Status.FAILED, null, results, "DESTINATION_UNAVAILABLE");
        }

        // try-with-resources closes the archive after extraction, and the fresh list handed in
        // collects the per-entry results.
        try (ZipFile archive = new ZipFile(zip)) {
            return extractEntries(archive, zip, destinationParent, progress, cancellation,
                    availableBytes, new ArrayList<>());
        } catch (ZipException exception) {
            return result(Status.FAILED, null, results, "INVALID_ARCHIVE");
        } catch (IOException exception) {
            return result(Status.FAILED, null, results, "ARCHIVE_READ_FAILED");
        } catch (SecurityException exception) {
            return result(Status.FAILED, null, results, "ARCHIVE_UNAVAILABLE");
        }
    }

    private static Result extractEntries(ZipFile archive, File zip,
                                         File destinationParent,
                                         @Nullable Progress progress,
                                         @Nullable CancellationSignal cancellation,
                                         long availableBytes,
                                         List<EntryResult> results) {
        // All entries are gathered before any output so that validate can reject the whole archive
        // without leaving partial files.
        List<ZipEntry> entries = new ArrayList<>();
        Enumeration<? extends ZipEntry> enumeration = archive.entries();
        while (enumeration.hasMoreElements()) {
            if (cancelled(cancellation)) {
                return result(Status.CANCELLED, null, results, "CANCELLED");
            }
            // The limit is checked before adding, so an archive of exactly 10,000 entries passes
            // and the 10,001st fails.
            if (entries.size() >= MAX_ENTRIES) {
                return result(Status.FAILED, null, results, "TOO_MANY_ENTRIES");
            }
            entries.add(enumeration.nextElement());
        }

        Validation validation = validate(entries, availableBytes);
        if (validation.errorCode != null) {
            return result(Status.FAILED, null, results, validation.errorCode);
        }

        File destination = uniqueDestination(destinationParent, zip.getName());
        // mkdirs returns false when the candidate already exists, so a collision that
        // uniqueDestination could not avoid ends here as DESTINATION_UNAVAILABLE.
        if (!destination.mkdirs()) {
            return result(Status.FAILED, null, results, "DESTINATION_UNAVAILABLE");
        }

        long bytesUsed = 0L;
        int completed = 0;
        // The total passed to progress is -1 when any file entry has an unknown size.
        report(progress, bytesUsed, validation.totalBytes, completed, entries.size());
        for (ZipEntry entry : entries) {
            if (cancelled(cancellation)) {
                deleteTree(destination);
                return result(Status.CANCELLED, null, results, "CANCELLED");
            }
            String relative;
            try {
                relative = normalizedName(entry.getName());
            } catch (IOException exception) {
                results.add(new EntryResult(entry.getName(), 0L, "INVALID_PATH"));
                completed++;
                continue;
            }

            if (entry.isDirectory()) {
                // Directory entries also pass the containment check; a null result is reported as
                // DIRECTORY_CREATE_FAILED.
                File directory = containedFile(destination, relative);
                boolean ok = directory != null && (directory.isDirectory() || directory.mkdirs());
                results.add(new EntryResult(relative, 0L,
                        ok ? "" : "DIRECTORY_CREATE_FAILED"));
                completed++;
                report(progress, bytesUsed, validation.totalBytes, completed, entries.size());
                continue;
            }

            // containedFile resolves symlinks, so a path that escapes the destination through an
            // existing link yields null and INVALID_PATH. This branch and the next skip the
            // progress report.
            File output = containedFile(destination, relative);
            if (output == null) {
                results.add(new EntryResult(relative, 0L, "INVALID_PATH"));
                completed++;
                continue;
            }
            File parent = output.getParentFile();
            if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
                results.add(new EntryResult(relative, 0L, "DIRECTORY_CREATE_FAILED"));
                completed++;
                continue;
            }

            CRC32 crc = new CRC32();
            long entryBytes = 0L;
            String failure = null;
            boolean canceled = false;
            try (InputStream input = archive.getInputStream(entry);
                 OutputStream stream = new FileOutputStream(output)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                while (true) {
                    int count = input.read(buffer);
                    if (count == -1) break;
                    if (cancelled(cancellation)) { canceled = true; break; }
                    // Stops an entry from writing past its declared size: with 100 declared and 80
                    // written, a 32-byte read exceeds the remaining 20, and that chunk is not
                    // written.
                    if (entry.getSize() >= 0L && count > entry.getSize() - entryBytes) {
                        failure = "ENTRY_SIZE_MISMATCH";
                        break;
                    }
                    // bytesUsed is shared across all entries, so the budget covers the whole
                    // archive: with 1000 available and 990 used, a 32-byte chunk fails.
                    if (availableBytes >= 0L && count > availableBytes - bytesUsed) {
                        failure = "INSUFFICIENT_SPACE";
                        break;
                    }
                    stream.write(buffer, 0, count);
                    crc.update(buffer, 0, count);
                    entryBytes += count;
                    bytesUsed = saturatedAdd(bytesUsed, count);
                    report(progress, bytesUsed, validation.totalBytes, completed,
                            entries.size());
                }
            } catch (ZipException exception) {
                failure = "CORRUPT_ENTRY";
            } catch (IOException exception) {
                failure = "WRITE_FAILED";
            }

            // Checking again after the streams close means a signal raised during the final read
            // still removes the partial file and the destination.
            if (canceled || cancelled(cancellation)) {
                deleteFile(output);
                deleteTree(destination);
                return result(Status.CANCELLED, null, results, "CANCELLED");
            }
            // Catches short entries: fewer bytes written than the declared size. The earlier
            // in-loop check catches only overruns.
            if (failure == null && entry.getSize() >= 0L && entryBytes != entry.getSize()) {
                failure = "ENTRY_SIZE_MISMATCH";
            }
            // getCrc is -1 when the archive does not record one, and then the comparison is
            // skipped.
            if (failure == null && entry.getCrc() >= 0L && crc.getValue() != entry.getCrc()) {
                failure = "CORRUPT_ENTRY";
            }
            // The failed file is removed, but the result keeps the number of bytes actually
            // written.
            if (failure != null) {
                deleteFile(output);
                results.add(new EntryResult(relative, entryBytes, failure));
            } else {
                results.add(new EntryResult(relative, entryBytes, ""));
            }
            completed++;
            report(progress, bytesUsed, validation.totalBytes, completed, entries.size());
        }

        // Every entry that is not cancelled adds exactly one result, and validate rejects empty
        // archives, so results is non-empty here. When all entries failed, the first entry's error
        // becomes the overall code.
        boolean anyFailure = false;
        boolean anySuccess = false;
        for (EntryResult result : results) {
            if (result.succeeded()) anySuccess = true; else anyFailure = true;
        }
        if (anyFailure && !anySuccess) {
            deleteTree(destination);
            return result(Status.FAILED, null, results, results.get(0).error);
        }
        return result(anyFailure ? Status.PARTIAL : Status.SUCCESS, destination, results,
                anyFailure ? "PARTIAL_FAILURE" : "");
    }

    /**
     * Any bad name, duplicate or space shortfall fails the whole archive before output begins.
     * Unknown sizes skip the up-front space check, leaving only the per-chunk budget during
     * writing.
     */
    private static Validation validate(List<ZipEntry> entries, long availableBytes) {
        if (entries.isEmpty()) return new Validation("EMPTY_ARCHIVE", 0L);
        if (entries.size() > MAX_ENTRIES) return new Validation("TOO_MANY_ENTRIES", 0L);
        Set<String> names = new HashSet<>();
        long totalBytes = 0L;
        boolean unknownSize = false;
        for (ZipEntry entry : entries) {
            String normalized;
            try {
                normalized = normalizedName(entry.getName());
            } catch (IOException exception) {
                return new Validation("UNSAFE_PATH", 0L);
            }
            // Duplicates are found after normalization, so "a/./b" and "a//b" collide as "a/b",
            // and so do a directory "a/" and a file "a".
            if (!names.add(normalized)) return new Validation("DUPLICATE_PATH", 0L);
            if (!entry.isDirectory()) {
                if (entry.getSize() < 0L) unknownSize = true;
                else totalBytes = saturatedAdd(totalBytes, entry.getSize());
            }
        }
        if (!unknownSize && availableBytes >= 0L && totalBytes > availableBytes) {
            return new Validation("INSUFFICIENT_SPACE", totalBytes);
        }
        return new Validation(null, unknownSize ? -1L : totalBytes);
    }

    /**
     * Turns backslashes into slashes, rejects empty names, a leading slash, drive prefixes such as
     * "C:" and any ".." segment, and drops empty and "." segments. For example, "dir\\.\\file.txt"
     * becomes "dir/file.txt", while "./" throws because nothing remains.
     */
    private static String normalizedName(@Nullable String name) throws IOException {
        if (name == null) throw new IOException("missing name");
        String slashes = name.replace('\\', '/');
        if (slashes.isEmpty() || slashes.startsWith("/") || slashes.matches("^[A-Za-z]:.*")) {
            throw new IOException("absolute path");
        }
        String[] source = slashes.split("/");
        ArrayList<String> clean = new ArrayList<>();
        for (String part : source) {
            if (part.isEmpty() || ".".equals(part)) continue;
            if ("..".equals(part)) throw new IOException("parent traversal");
            clean.add(part);
        }
        if (clean.isEmpty()) throw new IOException("empty path");
        StringBuilder builder = new StringBuilder();
        for (String part : clean) {
            if (builder.length() > 0) builder.append('/');
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Both paths are canonicalized so symlinks are resolved. The trailing separator on the prefix
     * stops a root such as "/out/abc" from accepting "/out/abc2/x". Canonicalization errors return
     * null, which callers treat as a rejected path.
     */
    private static @Nullable File containedFile(File root, String normalizedRelative) {
        try {
            File canonicalRoot = root.getCanonicalFile();
            File candidate = new File(canonicalRoot, normalizedRelative).getCanonicalFile();
            String prefix = canonicalRoot.getPath() + File.separator;
            return candidate.getPath().startsWith(prefix) ? candidate : null;
        } catch (IOException | SecurityException exception) {
            return null;
        }
    }

    /**
     * Drops the last extension unless the dot is the first character and replaces each run of
     * other characters with one underscore, so "photos 2.zip" becomes "photos_2". A local
     * timestamp to the second is appended, then suffixes _2 to _9999 are tried. If all are taken,
     * an existing path is returned.
     */
    private static File uniqueDestination(File parent, String archiveName) {
        String baseName = archiveName == null ? "archive" : archiveName;
        int extension = baseName.lastIndexOf('.');
        if (extension > 0) baseName = baseName.substring(0, extension);
        baseName = baseName.replaceAll("[^A-Za-z0-9._-]+", "_");
        if (baseName.isEmpty()) baseName = "archive";
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new Date());
        File candidate = new File(parent, baseName + "_" + timestamp);
        for (int i = 2; candidate.exists() && i < 10_000; i++) {
            candidate = new File(parent, baseName + "_" + timestamp + "_" + i);
        }
        return candidate;
    }

    private static boolean cancelled(@Nullable CancellationSignal cancellation) {
        return cancellation != null && cancellation.isCancelled();
    }

    private static void report(@Nullable Progress progress, long bytes, long total,
                               int completed, int entries) {
        if (progress != null) progress.onProgress(bytes, total, completed, entries);
    }

    private static void deleteFile(@Nullable File file) {
        if (file != null && file.isFile()) file.delete();
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory; listFiles returns
     * null for plain files, which ends the recursion.
     */
    private static void deleteTree(@Nullable File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    private static Result result(Status status, @Nullable File destination,
                                 List<EntryResult> entries, String errorCode) {
        return new Result(status, destination, entries, errorCode);
    }

    /**
     * Ignores non-positive increments and caps at Long.MAX_VALUE instead of wrapping negative,
     * which would otherwise disable the size comparisons.
     */
    private static long saturatedAdd(long a, long b) {
        if (b <= 0L) return a;
        return Long.MAX_VALUE - a < b ? Long.MAX_VALUE : a + b;
    }

    /**
     * A null errorCode means validation passed. totalBytes is the summed declared file size, or -1
     * when any file size is unknown.
     */
    private static final class Validation {
        final @Nullable String errorCode;
        final long totalBytes;
        Validation(@Nullable String errorCode, long totalBytes) {
            this.errorCode = errorCode;
            this.totalBytes = totalBytes;
        }
    }
}
