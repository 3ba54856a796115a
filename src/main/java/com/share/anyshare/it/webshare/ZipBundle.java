/*
 * Builds a ZIP of files and directories that lie strictly below a given root and streams it on
 * demand. The constructor canonicalizes the root and every selection, derives a forward-slash
 * entry name for each, rejects duplicates and unsafe names, and snapshots each file's size,
 * modification time and SHA-256. Writing reopens every source, revalidates it against its snapshot
 * before and after copying, rehashes the copied bytes and compares them with the snapshot. An
 * optional control is polled between steps, receives byte counts, and is told of completion or of
 * a "transfer_io" failure. The caller's stream is flushed but never closed.
 */
package com.share.anyshare.it.webshare;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** ZIP stream written on demand from files snapshotted below an owned root. */
public final class ZipBundle {
    /**
     * Buffer size shared by snapshot hashing and by copying into the archive.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    private final File root;
    /**
     * Both lists keep the order of the selected input and stay index-aligned.
     */
    private final List<EntrySnapshot> entries;
    private final List<String> entryNames;
    /**
     * Sum of file sizes at snapshot time; directories add nothing.
     */
    private final long uncompressedBytes;

    public ZipBundle(File ownedRoot, List<File> selected) throws IOException {
        if (ownedRoot == null) {
            throw new IOException("ownedRoot is required");
        }
        if (selected == null) {
            throw new IOException("selected files are required");
        }
        // Canonicalizing removes "." and ".." and, on most systems, resolves symbolic links, so
        // the containment check below compares real locations.
        root = ownedRoot.getCanonicalFile();
        if (!root.isDirectory() || !root.canRead()) {
            throw new IOException("ownedRoot must be a readable directory: " + root);
        }
        // The prefix ends in a separator, so a root "/data/share" does not accept
        // "/data/shareX/a".
        String rootPath = rootPrefix(root);
        List<EntrySnapshot> captured = new ArrayList<>(selected.size());
        List<String> names = new ArrayList<>(selected.size());
        Set<String> seen = new HashSet<>();
        long total = 0;
        for (File item : selected) {
            if (item == null) {
                throw new IOException("selected entry is null");
            }
            File canonical = item.getCanonicalFile();
            if (!canonical.exists()) {
                throw new IOException("selected source does not exist: " + canonical);
            }
            // The candidate must be longer than the prefix, so the root itself is rejected.
            if (!isStrictlyBelow(rootPath, canonical.getPath())) {
                throw new IOException("selected source is outside ownedRoot: " + canonical);
            }
            // For root "/data/share" and file "/data/share/a/b.txt" this yields "a/b.txt".
            String relative = canonical.getPath().substring(rootPath.length());
            String name = safeEntryName(relative, canonical.isDirectory());
            // Duplicates occur when two selections canonicalize to the same path.
            if (!seen.add(name)) {
                throw new IOException("duplicate ZIP entry: " + name);
            }
            EntrySnapshot snapshot;
            if (canonical.isFile()) {
                if (!canonical.canRead()) {
                    throw new IOException("selected file is unreadable: " + canonical);
                }
                long size = canonical.length();
                long modified = canonical.lastModified();
                byte[] sha256 = digestSnapshot(canonical, size);
                // Size and time are read before hashing and checked again afterwards, so a file
                // edited while it is hashed is rejected.
                if (canonical.length() != size || canonical.lastModified() != modified) {
                    throw new IOException("selected file changed while snapshotting: " + canonical);
                }
                // Checked before adding, so the total cannot wrap past Long.MAX_VALUE.
                if (total > Long.MAX_VALUE - size) {
                    throw new IOException("uncompressed bundle size overflows long");
                }
                total += size;
                snapshot = EntrySnapshot.file(canonical, name, size, modified, sha256);
            } else if (canonical.isDirectory()) {
                // Directories record only their modification time; no size or hash.
                snapshot = EntrySnapshot.directory(canonical, name, canonical.lastModified());
            } else {
                throw new IOException("selected source is not a file or directory: " + canonical);
            }
            captured.add(snapshot);
            names.add(name);
        }
        // Unmodifiable wrappers let entryNames() hand out the list directly.
        entries = Collections.unmodifiableList(captured);
        entryNames = Collections.unmodifiableList(names);
        uncompressedBytes = total;
    }

    public void writeTo(OutputStream output) throws IOException {
        writeTo(output, null);
    }

    /**
     * IOException and RuntimeException are both reported to the control as "transfer_io" before
     * being rethrown; other Throwables propagate without that report.
     */
    public void writeTo(OutputStream output, WebTransferControl control) throws IOException {
        try {
            writeArchiveTo(output, control);
        } catch (IOException e) {
            if (control != null) {
                control.fail("transfer_io");
            }
            throw e;
        } catch (RuntimeException e) {
            if (control != null) {
                control.fail("transfer_io");
            }
            throw e;
        }
    }

    private void writeArchiveTo(OutputStream output, WebTransferControl control) throws IOException {
        if (output == null) {
            throw new IllegalArgumentException("output is required");
        }
        checkActive(control);
        // The wrapper stops ZipOutputStream.close from closing the caller's stream and lets a
        // failed write drop trailing bytes.
        NonClosingOutputStream sink = new NonClosingOutputStream(output);
        ZipOutputStream zip = new ZipOutputStream(sink);
        boolean closed = false;
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            for (EntrySnapshot entry : entries) {
                checkActive(control);
                // Validation runs before the entry header is written, so a changed source fails
                // before any of its bytes reach the output.
                validateSource(entry);
                zip.putNextEntry(new ZipEntry(entry.name));
                if (entry.file) {
                    writeFileEntry(zip, entry, buffer, control);
                }
                checkActive(control);
                zip.closeEntry();
            }
            checkActive(control);
            // Closing the zip writes the central directory; closed is set only afterwards, so a
            // failure inside close still takes the discard path.
            zip.close();
            closed = true;
            checkActive(control);
            // The sink's close does nothing, so the caller's stream is flushed here explicitly.
            output.flush();
            if (control != null) {
                control.complete();
            }
        } finally {
            // On failure the zip is closed quietly so an error from close cannot replace the
            // original exception; its trailing bytes are discarded so no central directory is sent.
            if (!closed) {
                sink.discard();
                try {
                    zip.close();
                } catch (Throwable ignored) {
                    // Preserve the original write failure.
                }
            }
        }
    }

    public long uncompressedBytes() {
        return uncompressedBytes;
    }

    public List<String> entryNames() {
        return entryNames;
    }

    private void writeFileEntry(
            ZipOutputStream zip,
            EntrySnapshot entry,
            byte[] buffer,
            WebTransferControl control) throws IOException {
        // A fresh digest for each entry is compared with the snapshot hash once copying ends.
        MessageDigest digest = sha256();
        long copied = 0;
        InputStream input = new FileInputStream(entry.source);
        try {
            while (true) {
                // The control is polled before and after each blocking read, so cancellation is
                // seen between chunks.
                checkActive(control);
                int read = input.read(buffer);
                checkActive(control);
                if (read < 0) {
                    break;
                }
                if (read == 0) {
                    continue;
                }
                // Written as a subtraction to avoid overflow; with size 10000, copied 8192 and
                // read 8192, 8192 > 1808 throws before the excess bytes are written.
                if (copied > entry.size - read) {
                    throw new IOException("selected file grew during transfer: " + entry.source);
                }
                digest.update(buffer, 0, read);
                zip.write(buffer, 0, read);
                if (control != null) {
                    control.recordBytes(read);
                }
                copied += read;
            }
        } finally {
            input.close();
        }
        checkActive(control);
        // A short copy means the file shrank after its snapshot.
        if (copied != entry.size) {
            throw new IOException("selected file was truncated during transfer: " + entry.source);
        }
        // Metadata is rechecked after reading, and the content hash is compared last.
        validateSource(entry);
        if (!MessageDigest.isEqual(entry.sha256, digest.digest())) {
            throw new IOException("selected file content changed during transfer: " + entry.source);
        }
    }

    private static void checkActive(WebTransferControl control) throws IOException {
        if (control != null) {
            control.checkActive();
        }
    }

    private static void validateSource(EntrySnapshot entry) throws IOException {
        // The stored path is already canonical, so any difference now means the path resolves
        // elsewhere, for example through a newly added link.
        if (!entry.source.getCanonicalFile().equals(entry.source) || !entry.source.exists()) {
            throw new IOException("selected source changed or disappeared: " + entry.source);
        }
        if (entry.file) {
            if (!entry.source.isFile()
                    || !entry.source.canRead()
                    || entry.source.length() != entry.size
                    || entry.source.lastModified() != entry.modified) {
                throw new IOException("selected file changed after bundle creation: " + entry.source);
            }
        } else if (!entry.source.isDirectory()
                || entry.source.lastModified() != entry.modified) {
            throw new IOException("selected directory changed after bundle creation: " + entry.source);
        }
    }

    private static String safeEntryName(String relative, boolean directory) throws IOException {
        String value = relative;
        // On systems whose separator is '\' this turns it into '/'; where the separator is '/'
        // nothing changes, and a backslash left in a name is rejected below.
        if (value.indexOf(File.separatorChar) >= 0) {
            value = value.replace(File.separatorChar, '/');
        }
        if (value.isEmpty()
                || value.startsWith("/")
                || value.endsWith("/")
                || value.indexOf('\\') >= 0
                || value.indexOf(':') >= 0
                || value.indexOf('\0') >= 0
                || value.indexOf('\r') >= 0
                || value.indexOf('\n') >= 0) {
            throw new IOException("unsafe ZIP entry path: " + value);
        }
        // The -1 limit keeps trailing empty strings, so "a//b" yields an empty part and is
        // rejected.
        String[] parts = value.split("/", -1);
        for (String part : parts) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
                throw new IOException("unsafe ZIP entry path: " + value);
            }
            for (int index = 0; index < part.length(); index++) {
                char c = part.charAt(index);
                // Rejects control characters below 0x20 and DEL.
                if (c < 0x20 || c == 0x7f) {
                    throw new IOException("unsafe ZIP entry path: " + value);
                }
            }
        }
        // A trailing '/' marks a directory entry in ZIP naming.
        return directory ? value + "/" : value;
    }

    private static boolean isStrictlyBelow(String rootPrefix, String candidate) {
        return candidate.length() > rootPrefix.length() && candidate.startsWith(rootPrefix);
    }

    private static String rootPrefix(File root) {
        String path = root.getPath();
        // A root such as "/" already ends in the separator and is used as is.
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    private static byte[] digestSnapshot(File file, long expectedSize) throws IOException {
        MessageDigest digest = sha256();
        byte[] buffer = new byte[BUFFER_SIZE];
        long hashed = 0;
        InputStream input = new FileInputStream(file);
        try {
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                if (read == 0) {
                    continue;
                }
                // Same overflow-safe bound as in writeFileEntry, so a file that grows after its
                // size was read is rejected.
                if (hashed > expectedSize - read) {
                    throw new IOException("selected file grew while snapshotting: " + file);
                }
                digest.update(buffer, 0, read);
                hashed += read;
            }
        } finally {
            input.close();
        }
        // Fewer bytes than the recorded size means the file shrank between the size read and the
        // hash.
        if (hashed != expectedSize) {
            throw new IOException("selected file was truncated while snapshotting: " + file);
        }
        return digest.digest();
    }

    private static MessageDigest sha256() throws IOException {
        try {
            // The checked algorithm exception is turned into an IOException, so callers handle a
            // single exception type.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 is unavailable", e);
        }
    }

    /**
     * Forwards writes until discard is called and drops them afterwards; flush is always forwarded
     * and close does nothing.
     */
    private static final class NonClosingOutputStream extends OutputStream {
        private final OutputStream output;
        private boolean discarding;

        NonClosingOutputStream(OutputStream output) {
            this.output = output;
        }

        void discard() {
            discarding = true;
        }

        @Override
        public void write(int b) throws IOException {
            if (discarding) {
                return;
            }
            output.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (discarding) {
                return;
            }
            output.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            output.flush();
        }

        @Override
        public void close() {
        }
    }

    /**
     * Directories carry size 0 and a null hash; the file flag chooses which checks validateSource
     * applies.
     */
    private static final class EntrySnapshot {
        final File source;
        final String name;
        final boolean file;
        final long size;
        final long modified;
        final byte[] sha256;

        private EntrySnapshot(File source, String name, boolean file, long size, long modified, byte[] sha256) {
            this.source = source;
            this.name = name;
            this.file = file;
            this.size = size;
            this.modified = modified;
            this.sha256 = sha256;
        }

        static EntrySnapshot file(File source, String name, long size, long modified, byte[] sha256) {
            return new EntrySnapshot(source, name, true, size, modified, sha256);
        }

        static EntrySnapshot directory(File source, String name, long modified) {
            return new EntrySnapshot(source, name, false, 0L, modified, null);
        }
    }
}
