/*
 * Writes the observed, active and batch string collections to a binary stream and reads them back,
 * with limits on item count, per-string size and total string bytes. The layout is a magic int, a
 * version int, and then each collection as an int count followed by length-prefixed UTF-8 strings.
 * write and read must handle the three collections in the same order. Both directions share one
 * running byte total, so the 8 MiB cap covers the whole snapshot.
 */
package com.share.anyshare.it.transferui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Bounded binary snapshot of the transfer monitor's observed, active and batch identities. */
public final class TransferMonitorState {
    private static final int MAGIC = 0x53495431;
    private static final int VERSION = 1;
    private static final int MAX_ITEMS = 50_000;
    private static final int MAX_FIELD_BYTES = 1024 * 1024;
    private static final long MAX_TOTAL_STRING_BYTES = 8L * 1024L * 1024L;

    public static final class Snapshot {
        public final Set<String> observed;
        public final Set<String> active;
        public final List<String> batch;

        public Snapshot(Set<String> observed, Set<String> active,
                List<String> batch) {
            // The inputs are copied into insertion-ordered sets, so write emits them in the
            // caller's iteration order and later changes to the inputs do not reach the snapshot.
            this.observed = immutableSet(observed);
            this.active = immutableSet(active);
            this.batch = Collections.unmodifiableList(new ArrayList<>(batch));
        }

        private static Set<String> immutableSet(Set<String> input) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(input));
        }
    }

    private TransferMonitorState() {}

    public static void write(OutputStream output, Snapshot snapshot) throws IOException {
        DataOutputStream data = new DataOutputStream(output);
        data.writeInt(MAGIC);
        data.writeInt(VERSION);
        // A single-element array lets each helper call add to one total shared by all three
        // collections.
        long[] totalStringBytes = {0L};
        writeStrings(data, snapshot.observed, totalStringBytes);
        writeStrings(data, snapshot.active, totalStringBytes);
        writeStrings(data, snapshot.batch, totalStringBytes);
        // Flushes the wrapped stream but leaves it open for the caller to close.
        data.flush();
    }

    public static Snapshot read(InputStream input) throws IOException {
        DataInputStream data = new DataInputStream(input);
        // The version is read only when the magic matches, and a truncated stream throws
        // EOFException from readInt.
        if (data.readInt() != MAGIC || data.readInt() != VERSION) {
            throw new IOException("Unsupported transfer monitor state");
        }
        long[] totalStringBytes = {0L};
        return new Snapshot(readSet(data, totalStringBytes),
                readSet(data, totalStringBytes), readList(data, totalStringBytes));
    }

    private static void writeStrings(DataOutputStream data, Iterable<String> values,
            long[] totalStringBytes)
            throws IOException {
        // The values are copied first so the count can be checked against MAX_ITEMS before it is
        // written.
        List<String> snapshot = new ArrayList<>();
        for (String value : values) {
            snapshot.add(value);
        }
        if (snapshot.size() > MAX_ITEMS) {
            throw new IOException("Transfer monitor state is too large");
        }
        data.writeInt(snapshot.size());
        for (String value : snapshot) {
            byte[] bytes = value == null ? null : value.getBytes(StandardCharsets.UTF_8);
            if (bytes == null) throw new IOException("Transfer monitor identity is missing");
            if (bytes.length > MAX_FIELD_BYTES) {
                throw new IOException("Transfer monitor identity is too large");
            }
            // The sum is checked after each string. For example, nine 1 MiB strings fail on the
            // ninth at 9 MiB, after the earlier bytes are already written.
            totalStringBytes[0] += bytes.length;
            if (totalStringBytes[0] > MAX_TOTAL_STRING_BYTES) {
                throw new IOException("Transfer monitor state is too large");
            }
            data.writeInt(bytes.length);
            data.write(bytes);
        }
    }

    private static Set<String> readSet(DataInputStream data,
            long[] totalStringBytes) throws IOException {
        // Duplicate strings collapse here, and first-occurrence order is kept.
        return new LinkedHashSet<>(readList(data, totalStringBytes));
    }

    private static List<String> readList(DataInputStream data,
            long[] totalStringBytes) throws IOException {
        int count = data.readInt();
        if (count < 0 || count > MAX_ITEMS) {
            throw new IOException("Invalid transfer monitor count");
        }
        List<String> values = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int length = data.readInt();
            // The length is checked before the array is allocated, so a corrupt header cannot
            // request more than 1 MiB per string or go past the shared 8 MiB total.
            if (length < 0 || length > MAX_FIELD_BYTES
                    || totalStringBytes[0] + length > MAX_TOTAL_STRING_BYTES) {
                throw new IOException("Invalid transfer monitor identity");
            }
            byte[] bytes = new byte[length];
            data.readFully(bytes);
            totalStringBytes[0] += length;
            values.add(new String(bytes, StandardCharsets.UTF_8));
        }
        return values;
    }
}
