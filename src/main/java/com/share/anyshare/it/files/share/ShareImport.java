/*
 * Copies files shared into the app by a send intent into a per-transaction folder under the app
 * cache, and records them in a manifest so the same transaction can later be restored without
 * copying again. importIntent gathers and filters URIs, tries a restore first, otherwise copies
 * each URI and counts failures, then publishes the manifest only when at least one copy succeeded.
 * Restoration rereads the manifest and checks each file's name, size and modification time, giving
 * up on any mismatch. Cancellation arrives through the thread's interrupt flag, checked between
 * steps and during copying.
 */
package com.share.anyshare.it.files.share;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.share.anyshare.it.files.FileEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Recoverable private-cache import store for inbound Android share attachments. */
public final class ShareImport {
    private static final String TRANSACTION_ROOT = "share-import";
    private static final String MANIFEST_NAME = ".share-import-manifest";
    private static final String MANIFEST_TEMP = ".share-import-manifest.tmp";
    private static final int MANIFEST_VERSION = 1;
    private static final int MANIFEST_MAGIC = 0x53494D50;
    /**
     * Upper bound on the entry count read back from a manifest, so a corrupt count cannot make
     * restore allocate a huge list.
     */
    private static final int MAX_ENTRIES = 100_000;
    /**
     * Longest encoded string, in bytes, allowed in a manifest field, enforced on both write and
     * read.
     */
    private static final int MAX_STRING_BYTES = 1_048_576;

    private ShareImport() {}

    /**
     * Outcome of an import or restore: the kept entries, how many distinct URIs were offered
     * including rejected ones, how many failed, and the transaction folder, which is null when
     * nothing was kept.
     */
    public static final class Result {
        @NonNull public final List<FileEntry> entries;
        public final int requested;
        public final int failed;
        @Nullable public final File directory;
        @NonNull public final String transactionId;

        private Result(@NonNull List<FileEntry> entries, int requested, int failed,
                @Nullable File directory, @NonNull String transactionId) {
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
            this.requested = requested;
            this.failed = failed;
            this.directory = directory;
            this.transactionId = transactionId;
        }
    }

    /**
     * Distinct shared URIs split into the accepted list and the number dropped by the URI filter;
     * five offered URIs with three accepted give rejected 2.
     */
    private static final class Candidates {
        @NonNull final List<Uri> importable;
        final int requested;
        final int rejected;

        Candidates(@NonNull List<Uri> importable, int requested) {
            this.importable = importable;
            this.requested = requested;
            rejected = requested - importable.size();
        }
    }

    /**
     * Retains the folder before pruning old transactions, then returns an earlier published result
     * for the same id if it verifies. Otherwise any leftover folder is wiped and the import starts
     * fresh, with rejected URIs already counted as failures. A single failing URI only raises
     * failed; an interruption removes and releases the whole folder before the exception
     * propagates.
     */
    @NonNull
    public static Result importIntent(@NonNull Context context, @Nullable Intent intent,
            @NonNull String transactionId) throws IOException {
        Candidates candidates = candidates(context, intent);
        List<Uri> uris = candidates.importable;
        // The id is sanitized before it becomes a folder name, so it cannot contain path
        // separators.
        String safeId = safe(transactionId);
        File root = new File(transactionRoot(context), safeId);
        ShareImportCache.retain(root);
        ShareImportCache.prune(transactionRoot(context), System.currentTimeMillis());
        Result restored = restoreManaged(context, root, safeId);
        if (restored != null) return restored;
        // A folder that failed verification may hold partial copies from an earlier attempt, so it
        // is cleared before reuse.
        delete(root);
        List<FileEntry> entries = new ArrayList<>();
        int failed = candidates.rejected;
        try {
            ensureActive();
            // mkdirs returns false when the folder already exists, so isDirectory separates that
            // case from a real failure; no folder is created when nothing is importable.
            if (!uris.isEmpty() && !root.mkdirs() && !root.isDirectory()) {
                throw new IOException("Cannot create import directory");
            }
            for (int i = 0; i < uris.size(); i++) {
                ensureActive();
                Uri uri = uris.get(i);
                try {
                    entries.add(importUri(context.getContentResolver(), uri, root, i));
                } catch (IOException | RuntimeException e) {
                    // Rechecked after a failure so that a cancellation surfacing as an IOException
                    // aborts the whole import instead of counting as one failed file.
                    ensureActive();
                    failed++;
                }
            }
            ensureActive();
            // With no successful copy no manifest is written and the result carries a null
            // directory, so a later restore of this id finds nothing.
            if (entries.isEmpty()) {
                delete(root);
                ShareImportCache.release(root);
                root = null;
            } else {
                writeManifest(root, entries, candidates.requested, failed);
            }
            return new Result(entries, candidates.requested, failed, root, safeId);
        } catch (IOException | RuntimeException e) {
            delete(root);
            ShareImportCache.release(root);
            throw e;
        }
    }

    /**
     * Returns the stored result for an id without reading any intent; when verification fails the
     * folder is removed and released, and an empty result with zero counts comes back.
     */
    @NonNull
    public static Result restoreTransaction(@NonNull Context context,
            @NonNull String transactionId) {
        String safeId = safe(transactionId);
        File root = new File(transactionRoot(context), safeId);
        ShareImportCache.retain(root);
        Result restored = restoreManaged(context, root, safeId);
        if (restored != null) return restored;
        delete(root);
        ShareImportCache.release(root);
        return new Result(Collections.emptyList(), 0, 0, null, safeId);
    }

    /**
     * Collects URIs from EXTRA_STREAM and from the clip data into an ordered set, so a URI present
     * in both is counted once. Only the send and send-multiple actions are read; any other action
     * or a null intent yields no candidates.
     */
    @NonNull
    private static Candidates candidates(@NonNull Context context, @Nullable Intent intent) {
        if (intent == null) return new Candidates(Collections.emptyList(), 0);
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action)
                && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            return new Candidates(Collections.emptyList(), 0);
        }
        Set<Uri> candidates = new LinkedHashSet<>();
        if (Intent.ACTION_SEND.equals(action))
            add(candidates, intent.getParcelableExtra(Intent.EXTRA_STREAM));
        else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                for (Uri uri : streams)
                    add(candidates, uri);
            }
        }
        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++)
                add(candidates, clip.getItemAt(i).getUri());
        }
        List<Uri> result = new ArrayList<>();
        for (Uri uri : candidates) {
            if (isAcceptedUri(context, uri)) result.add(uri);
        }
        return new Candidates(result, candidates.size());
    }

    /**
     * Deletes a folder only when its canonical parent is the transaction root, so a path outside
     * the import area, or the root itself, is ignored; a canonicalization failure does nothing.
     */
    public static void deleteTransaction(@Nullable Context context, @Nullable File directory) {
        if (context == null || directory == null) return;
        try {
            File root = transactionRoot(context).getCanonicalFile();
            File candidate = directory.getCanonicalFile();
            if (root.equals(candidate.getParentFile())) {
                delete(candidate);
                ShareImportCache.release(candidate);
            }
        } catch (IOException ignored) {}
    }

    /**
     * Removes each transaction folder holding one of the entries, matched by the grandparent's
     * name; entries sharing a folder cause a single deletion.
     */
    public static void deleteImported(@NonNull List<FileEntry> entries) {
        Set<File> directories = new LinkedHashSet<>();
        for (FileEntry entry : entries) {
            File parent = entry.file.getParentFile();
            if (parent != null && parent.getParentFile() != null
                    && TRANSACTION_ROOT.equals(parent.getParentFile().getName())) {
                directories.add(parent);
            }
        }
        for (File directory : directories) {
            delete(directory);
            ShareImportCache.release(directory);
        }
    }

    /**
     * Returns null, never throwing, for a folder outside the root, a missing or oversized
     * manifest, a wrong magic or version, inconsistent counts, or any entry failing verification.
     * The counts must satisfy count = requested - failed with count at least one, as writeManifest
     * enforces; requested 4 and failed 1 require exactly 3 entries.
     */
    @Nullable
    private static Result restoreManaged(@NonNull Context context,
            @NonNull File directory, @NonNull String transactionId) {
        try {
            File root = transactionRoot(context).getCanonicalFile();
            File managed = directory.getCanonicalFile();
            if (!root.equals(managed.getParentFile()) || !managed.isDirectory()) return null;
            // The manifest path is canonicalized too, so a manifest that resolves to a file
            // elsewhere is refused.
            File manifest = new File(managed, MANIFEST_NAME).getCanonicalFile();
            if (!managed.equals(manifest.getParentFile()) || !manifest.isFile()
                    || manifest.length() <= 0 || manifest.length() > 64L * 1_048_576L) return null;
            try (DataInputStream in = new DataInputStream(new FileInputStream(manifest))) {
                if (in.readInt() != MANIFEST_MAGIC || in.readInt() != MANIFEST_VERSION) return null;
                int requested = in.readInt();
                int failed = in.readInt();
                int count = in.readInt();
                if (requested <= 0 || failed < 0 || failed > requested || count <= 0
                        || count > requested || count > MAX_ENTRIES
                        || count != requested - failed) return null;
                List<FileEntry> entries = new ArrayList<>(count);
                for (int index = 0; index < count; index++) {
                    // Java evaluates arguments left to right, so the fields are read in the order
                    // writeManifest wrote them: stored name, display name, detail, kind name,
                    // size, modification time.
                    FileEntry entry = restoreEntry(managed,
                            readString(in), readString(in), readString(in), readString(in),
                            in.readLong(), in.readLong());
                    if (entry == null) return null;
                    entries.add(entry);
                }
                return new Result(entries, requested, failed, managed, transactionId);
            }
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Accepts a stored file only as a direct child of the folder whose length and modification
     * time equal the recorded values, so a file changed since import is rejected. An unknown kind
     * name makes valueOf throw, which is also reported as null.
     */
    @Nullable
    private static FileEntry restoreEntry(@NonNull File root, @NonNull String storedName,
            @NonNull String originalName, @NonNull String mime, @NonNull String kindName,
            long expectedSize, long expectedModified) {
        if (!isSingleName(storedName) || expectedSize <= 0) return null;
        try {
            File file = new File(root, storedName).getCanonicalFile();
            if (!root.equals(file.getParentFile()) || !file.isFile() || !file.canRead()
                    || file.length() != expectedSize
                    || file.lastModified() != expectedModified) return null;
            return FileEntry.mediaFile(file, FileEntry.Kind.valueOf(kindName), originalName, mime);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Enforces the same count rules that restoreManaged checks, so any manifest it publishes can
     * pass them.
     */
    private static void writeManifest(@NonNull File directory, @NonNull List<FileEntry> entries,
            int requested, int failed) throws IOException {
        if (requested <= 0 || failed < 0 || failed > requested || entries.isEmpty()
                || entries.size() != requested - failed) {
            throw new IOException("Cannot publish an inconsistent share-import manifest");
        }
        File manifest = new File(directory, MANIFEST_NAME);
        File temporary = new File(directory, MANIFEST_TEMP);
        delete(temporary);
        // Written to a temporary file first and renamed, so a partial manifest is never published.
        try (FileOutputStream output = new FileOutputStream(temporary);
                DataOutputStream data = new DataOutputStream(output)) {
            data.writeInt(MANIFEST_MAGIC);
            data.writeInt(MANIFEST_VERSION);
            data.writeInt(requested);
            data.writeInt(failed);
            data.writeInt(entries.size());
            for (FileEntry entry : entries) {
                writeString(data, entry.file.getName());
                writeString(data, entry.name);
                writeString(data, entry.detail);
                writeString(data, entry.kind.name());
                data.writeLong(entry.size);
                data.writeLong(entry.modified);
            }
            data.flush();
            // Syncing before the rename makes the contents reach storage before they become
            // visible under the final name.
            output.getFD().sync();
        } catch (IOException | RuntimeException e) {
            delete(temporary);
            throw e;
        }
        if (!temporary.renameTo(manifest)) {
            delete(temporary);
            throw new IOException("Cannot publish share-import manifest");
        }
    }

    /**
     * Null is stored as an empty string; each value is a 4-byte length followed by its UTF-8
     * bytes.
     */
    private static void writeString(@NonNull DataOutputStream output, @Nullable String value)
            throws IOException {
        byte[] bytes = (value == null ? "" : value).getBytes("UTF-8");
        if (bytes.length > MAX_STRING_BYTES) throw new IOException("Share-import metadata is too large");
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    @NonNull
    private static String readString(@NonNull DataInputStream input) throws IOException {
        int length = input.readInt();
        // The length is checked before allocation so a corrupt field cannot request a huge array.
        if (length < 0 || length > MAX_STRING_BYTES) throw new IOException("Invalid share-import metadata");
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    /**
     * True only for a non-empty name without slash or backslash that is neither . nor .., so it
     * can only name a direct child.
     */
    private static boolean isSingleName(@Nullable String value) {
        return value != null && !value.isEmpty() && !".".equals(value) && !"..".equals(value)
                && value.indexOf('/') < 0 && value.indexOf('\\') < 0;
    }

    /**
     * Copies one URI into the folder under a unique sanitized name in 64 KiB chunks, checking for
     * interruption around each read and write. On any failure, or when the copy turns out empty,
     * the partial file is deleted before the exception propagates.
     */
    private static FileEntry importUri(ContentResolver resolver, Uri uri, File directory,
            int index) throws IOException {
        ensureActive();
        String name = displayName(resolver, uri, index);
        ensureActive();
        String mime = resolver.getType(uri);
        File local = unique(directory, name);
        try (InputStream in = resolver.openInputStream(uri);
                FileOutputStream out = new FileOutputStream(local)) {
            if (in == null) throw new IOException("Unreadable URI");
            byte[] buffer = new byte[65_536];
            while (true) {
                ensureActive();
                int read = in.read(buffer);
                if (read == -1) break;
                ensureActive();
                out.write(buffer, 0, read);
            }
        } catch (IOException | RuntimeException e) {
            local.delete();
            throw e;
        }
        ensureActive();
        if (!local.isFile() || local.length() <= 0) {
            local.delete();
            throw new IOException("Empty attachment");
        }
        return FileEntry.mediaFile(local, kind(mime, name), name, mime);
    }

    /**
     * Prefers the provider's display name, then the URI's last path segment, then a numbered
     * fallback such as shared-file-3 for index 2. The result is cut to its last path element, and
     * characters illegal in file names or control characters become underscores.
     */
    private static String displayName(ContentResolver resolver, Uri uri, int index) {
        String name = null;
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0) name = cursor.getString(column);
            }
        } catch (RuntimeException ignored) {}
        if (name == null || name.trim().isEmpty()) name = uri.getLastPathSegment();
        if (name == null || name.trim().isEmpty()) name = "shared-file-" + (index + 1);
        name = new File(name).getName().replaceAll(
                "[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        return name.trim().isEmpty() ? "shared-file-" + (index + 1) : name;
    }

    /**
     * Adds -2, -3 and so on before the extension until the name is free and differs from both
     * manifest names, so report.pdf becomes report-2.pdf. A leading dot is not taken as an
     * extension, so .nomedia becomes .nomedia-2.
     */
    private static File unique(File directory, String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        int copy = 2;
        while (MANIFEST_NAME.equals(name) || MANIFEST_TEMP.equals(name)
                || new File(directory, name).exists()) {
            name = base + "-" + copy + ext;
            copy++;
        }
        return new File(directory, name);
    }

    /**
     * The MIME type decides first; the extension is consulted only when the type is missing or not
     * image, video or audio.
     */
    private static FileEntry.Kind kind(@Nullable String mime, String name) {
        String value = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        if (value.startsWith("image/")) return FileEntry.Kind.PHOTO;
        if (value.startsWith("video/")) return FileEntry.Kind.VIDEO;
        if (value.startsWith("audio/")) return FileEntry.Kind.SONG;
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.matches(".*\\.(jpg|jpeg|png|gif|webp|bmp|heic|heif)$"))
            return FileEntry.Kind.PHOTO;
        if (lower.matches(".*\\.(mp4|mkv|mov|avi|webm|3gp)$")) return FileEntry.Kind.VIDEO;
        if (lower.matches(".*\\.(mp3|m4a|aac|flac|wav|ogg|opus)$")) return FileEntry.Kind.SONG;
        return FileEntry.Kind.FILE;
    }

    private static void add(@NonNull java.util.Set<Uri> values, @Nullable Uri uri) {
        if (uri != null) values.add(uri);
    }

    /**
     * Accepts content URIs, and file URIs only for readable files in shared external
     * storage outside app-private directories.
     */
    static boolean isAcceptedUri(@NonNull Context context, @Nullable Uri uri) {
        if (uri == null || uri.getScheme() == null) return false;
        if ("content".equalsIgnoreCase(uri.getScheme())) return true;
        return "file".equalsIgnoreCase(uri.getScheme()) && isAllowedExternalFile(context, uri);
    }

    /**
     * Canonical paths are compared so links or .. segments cannot escape the checks. The file must
     * lie strictly inside external storage, outside Android/data, Android/obb and this app's files
     * and cache folders, and be readable.
     */
    private static boolean isAllowedExternalFile(@NonNull Context context, @NonNull Uri uri) {
        String path = uri.getPath();
        if (path == null || path.isEmpty()) return false;
        try {
            File candidate = new File(path).getCanonicalFile();
            File externalRoot = Environment.getExternalStorageDirectory();
            if (externalRoot == null) return false;
            File root = externalRoot.getCanonicalFile();
            if (!isBelow(root, candidate)) return false;
            File androidData = new File(root, "Android/data").getCanonicalFile();
            File androidObb = new File(root, "Android/obb").getCanonicalFile();
            File filesRoot = context.getFilesDir() == null ? null
                    : context.getFilesDir().getCanonicalFile();
            File cacheRoot = context.getCacheDir() == null ? null
                    : context.getCacheDir().getCanonicalFile();
            if (isBelow(androidData, candidate) || isBelow(androidObb, candidate)
                    || filesRoot != null && isBelow(filesRoot, candidate)
                    || cacheRoot != null && isBelow(cacheRoot, candidate)) {
                return false;
            }
            return candidate.isFile() && candidate.canRead();
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    /**
     * The separator is appended so /a/bc is not treated as below /a/b; a folder is never below
     * itself.
     */
    private static boolean isBelow(@NonNull File ancestor, @NonNull File descendant) {
        return !ancestor.equals(descendant)
                && descendant.getPath().startsWith(ancestor.getPath() + File.separator);
    }

    private static void ensureActive() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Share import cancelled");
    }

    /**
     * Null or empty ids map to unknown; every character other than letters, digits, underscore and
     * hyphen becomes an underscore.
     */
    private static String safe(@Nullable String value) {
        return value == null || value.isEmpty() ? "unknown"
                : value.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    private static File transactionRoot(@NonNull Context context) {
        return new File(context.getCacheDir(), TRANSACTION_ROOT);
    }

    /**
     * Deletes depth first, since a directory can be removed only once empty; individual delete
     * failures are ignored.
     */
    private static void delete(@Nullable File root) {
        if (root == null || !root.exists()) return;
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        root.delete();
    }
}
