/*
 * Pulls the single "base.apk" entry out of an APK-set ZIP into a temporary file, so package
 * metadata can be read from a standalone APK. open first checks the archive's
 * end-of-central-directory record with checkProtocolDirectory. It then scans entries through
 * ZipFile and copies the base entry while checking its size and CRC-32, deleting the copy if any
 * step fails. temporaryFile uses a static record of the last prepared cache directory, so leftover
 * "base-*.apk" files are purged when a directory is first used or recreated. close deletes the
 * copy, so callers keep the instance in try-with-resources while they use file.
 */
package com.share.anyshare.it.files.icons;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Isolates and validates the sole base APK from an APK-set archive. */
final class ArchiveSetBase implements Closeable {
    /**
     * Upper bound on both the declared and the streamed size of the base entry.
     */
    static final long MAX_BASE_BYTES = 128L * 1024 * 1024;
    private static final long MAX_ARCHIVE_BYTES = 512L * 1024 * 1024;
    /**
     * Used for both the ZipFile entry count and the count in the end record; it is an inclusive
     * bound, so 129 entries pass.
     */
    private static final int MAX_ENTRIES = 129;
    private static final int MAX_DIRECTORY_BYTES = 256 * 1024;
    /**
     * Last directory cleaned by temporaryFile; it is read and written only inside that
     * class-synchronized method.
     */
    private static File preparedCache;

    final File file;

    private ArchiveSetBase(File file) {
        this.file = file;
    }

    static ArchiveSetBase open(File archive, File cacheDirectory, BooleanSupplier cancelled) throws IOException {
        checkProtocolDirectory(archive);
        try (ZipFile zip = new ZipFile(archive)) {
            if (zip.size() > MAX_ENTRIES) {
                throw new IOException("Too many APK set entries");
            }
            ZipEntry base = null;
            // Scans every entry rather than stopping at the first match, so a second "base.apk" is
            // detected and rejected.
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (!"base.apk".equals(entry.getName())) {
                    continue;
                }
                if (base != null) {
                    throw new IOException("Duplicate base APK");
                }
                base = entry;
            }
            // ZipEntry reports -1 for an unknown size or CRC, so entries lacking either are
            // refused, and cancellation is checked before any temporary file is created.
            if (base == null || base.getSize() <= 0L || base.getSize() > MAX_BASE_BYTES
                    || base.getCrc() < 0 || cancelled.getAsBoolean()) {
                throw new IOException("Base APK unavailable for preview");
            }
            ArchiveSetBase isolated = new ArchiveSetBase(temporaryFile(cacheDirectory));
            try (InputStream source = zip.getInputStream(base);
                 FileOutputStream output = new FileOutputStream(isolated.file)) {
                byte[] buffer = new byte[32 * 1024];
                long total = 0L;
                CRC32 checksum = new CRC32();
                for (int read; (read = source.read(buffer)) != -1; ) {
                    total += read;
                    // The count is checked before writing, so the output never holds more than the
                    // declared size and the oversized read is discarded.
                    if (total > base.getSize() || cancelled.getAsBoolean()) {
                        throw new IOException("Base APK copy interrupted or exceeds declared size");
                    }
                    output.write(buffer, 0, read);
                    checksum.update(buffer, 0, read);
                }
                // A short stream fails here, e.g. declared 1000 bytes but the stream ends at 900,
                // so total 900 differs from 1000.
                if (total != base.getSize() || checksum.getValue() != base.getCrc()) {
                    throw new IOException("Base APK size or CRC mismatch");
                }
                return isolated;
            } catch (Throwable failure) {
                isolated.close();
                throw failure;
            }
        }
    }

    private static void checkProtocolDirectory(File archive) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(archive, "r")) {
            long size = input.length();
            // Twenty-two bytes is the size of an end record with no comment, the smallest archive
            // this accepts.
            if (size < 22L || size > MAX_ARCHIVE_BYTES) {
                throw new IOException("APK set outside preview limits");
            }
            byte[] tail = new byte[22];
            // Reads the final 22 bytes as the end record, which only works when the archive has no
            // trailing comment; the check on offset 20 enforces that.
            long eocd = size - tail.length;
            input.seek(eocd);
            input.readFully(tail);
            ByteBuffer direct = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
            int entries = direct.getShort(10) & 0xFFFF;
            long directorySize = direct.getInt(12) & 0xFFFFFFFFL;
            // Accepted only when disk fields are zero, both entry counts agree, each entry has at
            // least a 46-byte header, and the directory ends exactly at the record, e.g. offset
            // 1000 plus size 200 must equal an end record at 1200.
            long directoryOffset = direct.getInt(16) & 0xFFFFFFFFL;
            // Reject ZIP64 sentinels before trusting offsets or entry counts.
            if (direct.getInt(0) != 0x06054B50 || direct.getInt(4) != 0
                    || direct.getShort(20) != 0 || entries == 0 || entries > MAX_ENTRIES
                    || entries != (direct.getShort(8) & 0xFFFF)
                    || directorySize > MAX_DIRECTORY_BYTES || directorySize < entries * 46L
                    || directoryOffset + directorySize != eocd) {
                throw new IOException("Unsupported APK set directory");
            }
        }
    }

    /**
     * Holds the class lock, so one thread's cleanup cannot delete a file another thread is
     * creating through this method.
     */
    private static synchronized File temporaryFile(File cacheDirectory) throws IOException {
        File directory = new File(cacheDirectory, "received-icon-bases");
        // Cleanup runs again when a different cache directory is passed or the prepared one no
        // longer exists.
        if (!directory.equals(preparedCache) || !directory.isDirectory()) {
            if (!directory.isDirectory() && !directory.mkdir()) {
                throw new IOException("Icon cache unavailable");
            }
            // Remove temporary copies left behind by earlier runs.
            File[] residue = directory.listFiles((parent, name) ->
                    name.startsWith("base-") && name.endsWith(".apk"));
            // listFiles returns null when the directory cannot be read.
            if (residue == null) {
                throw new IOException("Cannot read icon cache");
            }
            for (File file : residue) {
                if (!file.delete()) {
                    throw new IOException("Cannot remove abandoned icon preview");
                }
            }
            preparedCache = directory;
        }
        // The prefix and suffix match the cleanup filter, so copies left by a crash are removed
        // the next time a process prepares this directory.
        return File.createTempFile("base-", ".apk", directory);
    }

    @Override
    public void close() throws IOException {
        // A file that is already gone counts as removed, so calling close again does not throw.
        if (!file.delete() && file.exists()) {
            throw new IOException("Cannot remove temporary base APK");
        }
    }
}
