/*
 * Serializes a selection snapshot into a fixed binary layout and reads it back. The layout is a
 * header (magic value, version, count) followed, for each entry, by four length-prefixed UTF-8
 * strings and three longs. Limits on entry count, per-field size and total string bytes are
 * checked on both write and read. A corrupt or oversized stream therefore fails with IOException
 * before any large allocation. read passes the parsed arrays to PickerSelectionSnapshot.from.
 */
package com.share.anyshare.it.files.search;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Binary persistence for picker selections. */
public final class PickerSelectionState {
    /**
     * read rejects any stream whose first two ints are not exactly these values.
     */
    private static final int MAGIC = 1397313073;
    private static final int VERSION = 1;
    /**
     * These limits bound allocations on read: at most 100000 entries, 1 MiB per string and 8 MiB
     * across all strings.
     */
    private static final int MAX_ENTRIES = 100_000;
    private static final int MAX_FIELD_BYTES = 1024 * 1024;
    private static final long MAX_TOTAL_STRING_BYTES = 8L * 1024 * 1024;

    private PickerSelectionState() {}

    public static void write(OutputStream output, PickerSelectionSnapshot snapshot)
            throws IOException {
        int count = snapshot.requestedCount();
        if (count < 0 || count > MAX_ENTRIES) {
            throw new IOException("Invalid picker selection count");
        }
        // The wrapper is only flushed, never closed, so the caller keeps ownership of the output
        // stream.
        DataOutputStream out = new DataOutputStream(output);
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        out.writeInt(count);
        List<String> paths = snapshot.paths();
        List<String> names = snapshot.names();
        List<String> kinds = snapshot.kinds();
        List<String> packageNames = snapshot.packageNames();
        long[] sizes = snapshot.sizes();
        long[] modified = snapshot.modified();
        long[] installedAt = snapshot.installedAt();
        long totalBytes = 0L;
        for (int i = 0; i < count; i++) {
            // Only string payload bytes count toward the total; length prefixes and longs do not.
            totalBytes += writeString(out, paths.get(i));
            totalBytes += writeString(out, names.get(i));
            totalBytes += writeString(out, kinds.get(i));
            totalBytes += writeString(out, packageNames.get(i));
            // The total is checked after each entry's four strings, so the stream may already be
            // partly written when this throws.
            if (totalBytes > MAX_TOTAL_STRING_BYTES) {
                throw new IOException("Picker selection state is too large");
            }
            out.writeLong(sizes[i]);
            out.writeLong(modified[i]);
            out.writeLong(installedAt[i]);
        }
        out.flush();
    }

    public static PickerSelectionSnapshot read(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        // If the magic value does not match, the version is never read, because the condition
        // short-circuits.
        if (in.readInt() != MAGIC || in.readInt() != VERSION) {
            throw new IOException("Unsupported picker selection state");
        }
        int count = in.readInt();
        // The count is validated before the lists and arrays are sized, which caps the up-front
        // allocation.
        if (count < 0 || count > MAX_ENTRIES) throw new IOException("Invalid picker selection count");
        ArrayList<String> paths = new ArrayList<>(count);
        ArrayList<String> names = new ArrayList<>(count);
        ArrayList<String> kinds = new ArrayList<>(count);
        ArrayList<String> packageNames = new ArrayList<>(count);
        long[] sizes = new long[count];
        long[] modified = new long[count];
        long[] installedAt = new long[count];
        // A one-element array lets readString keep a running total across calls.
        long[] readStringBytes = {0L};
        for (int i = 0; i < count; i++) {
            paths.add(readString(in, readStringBytes));
            names.add(readString(in, readStringBytes));
            kinds.add(readString(in, readStringBytes));
            packageNames.add(readString(in, readStringBytes));
            sizes[i] = in.readLong();
            modified[i] = in.readLong();
            installedAt[i] = in.readLong();
        }
        PickerSelectionSnapshot snapshot = PickerSelectionSnapshot.from(paths, names,
                sizes, modified, kinds, packageNames, installedAt);
        if (snapshot == null) throw new IOException("Incomplete picker selection state");
        return snapshot;
    }

    private static int writeString(DataOutputStream out, String value) throws IOException {
        // Length -1 marks null, distinct from an empty string, which is written as length 0.
        if (value == null) {
            out.writeInt(-1);
            return 0;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_FIELD_BYTES) {
            throw new IOException("Picker selection field is too large");
        }
        out.writeInt(bytes.length);
        out.write(bytes);
        return bytes.length;
    }

    private static String readString(DataInputStream in, long[] readStringBytes) throws IOException {
        int length = in.readInt();
        if (length == -1) return null;
        // Besides -1, a negative length, one over 1 MiB, or one that would push the running total
        // past 8 MiB is rejected before allocating. For example, with 8 MiB already read, a length
        // of 1 fails.
        if (length < 0 || length > MAX_FIELD_BYTES
                || readStringBytes[0] + length > MAX_TOTAL_STRING_BYTES) {
            throw new IOException("Invalid picker selection field");
        }
        byte[] bytes = new byte[length];
        // readFully throws EOFException if the stream ends before the declared length.
        in.readFully(bytes);
        readStringBytes[0] += length;
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
