/*
 * Serves files offered to one peer over a small HTTP-style socket protocol, and downloads that
 * peer's files into a staging area before publishing them. On the sending side, offer opens a
 * channel for each record. The accept thread admits sockets only from the peer address and hands
 * each to a bounded upload pool. serve parses a GET download request, matches its query fields to
 * the offer and streams bytes, with optional open-ended ranges. On the receiving side, receive
 * limits parallel downloads with a semaphore. persist opens one connection per part (each split
 * APK, then the base) and copies every response into a StagedDownload, which publishes the result.
 * All registries and the closed flag are guarded by the instance monitor. A watchdog closes
 * connections that pass their head deadline, their idle deadline or one hour.
 */
package com.share.anyshare.it.shareit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.SocketFactory;

/**
 * Bounded direct ShareIt cleartext file transfer endpoint owned by one pair.
 */
public final class ShareitFiles implements Closeable {
    /**
     * Called with the direction, the record id, the bytes counted so far and the total size; any
     * RuntimeException it throws is swallowed in report.
     */
    public interface ProgressListener {
        void onProgress(boolean sending, String recordId, long bytes, long size);
    }

    /**
     * HEAD_TIMEOUT_MS bounds connecting and the header phase; IDLE_TIMEOUT_MS is the deadline
     * renewed after each chunk.
     */
    private static final int HEAD_TIMEOUT_MS = 10_000, IDLE_TIMEOUT_MS = 30_000;
    private static final long MAX_DURATION_NS = TimeUnit.HOURS.toNanos(1);
    private static final long PROGRESS_INTERVAL_NS = TimeUnit.MILLISECONDS.toNanos(100);
    /**
     * PARALLEL caps both the download semaphore and the upload pool's thread count.
     */
    private static final int MAX_OFFERS = 128, PARALLEL = 4, BUFFER = 64 * 1024;
    private static final int MAX_SPLITS = 128;
    /**
     * 16 GiB, that is 17,179,869,184 bytes, for any single offer or download.
     */
    private static final long MAX_SIZE = 16L * 1024 * 1024 * 1024;
    /**
     * Request targets must start with this prefix; it is stripped before the query is parsed.
     */
    private static final String DOWNLOAD = "/download?";

    /**
     * An outgoing file registered by offer; source stays open until close, and served is set only
     * after a complete send from offset 0.
     */
    private static final class Offer {
        final String itemId, name;
        final long size;
        final FileChannel source;
        final FileProgress progress;
        boolean served;
        Offer(String itemId, String name, long size, FileChannel source, FileProgress progress) {
            this.itemId = itemId; this.name = name; this.size = size; this.source = source; this.progress = progress;
        }
    }

    /**
     * Progress for one record. When sending, bytes is the total length of merged disjoint ranges,
     * so overlapping range requests are not counted twice; when receiving, bytes is the highest
     * end offset written.
     */
    private final class FileProgress {
        final boolean sent;
        final String recordId;
        final long size;
        final TreeMap<Long, Long> ranges = new TreeMap<Long, Long>();
        long bytes, reportedAt, reported = -1L;
        FileProgress(boolean sent, String recordId, long size) {
            this.sent = sent; this.recordId = recordId; this.size = size;
        }
        /**
         * Forces a report once a write reaches the end of the file or the count reaches the size;
         * other reports are rate limited.
         */
        synchronized void wrote(long from, long to) {
            if (sent) {
                if (from < to) addRange(from, to);
            } else bytes = Math.max(bytes, to);
            report(to == size || bytes == size);
        }
        /**
         * Example: ranges {0→100}, adding (50,150): floorEntry gives 0→100, which ends at or after
         * 50 but before 150, so from becomes 0; the loop absorbs that entry (to=150, bytes-=100)
         * and puts 0→150, leaving bytes at 150. A range already fully covered returns with no
         * change; touching ranges are merged because the loop uses <=.
         */
        private void addRange(long from, long to) {
            Map.Entry<Long, Long> entry = ranges.floorEntry(from);
            if (entry == null || entry.getValue() < from) entry = ranges.ceilingEntry(from);
            else if (entry.getValue() < to) from = entry.getKey();
            else return;
            while (entry != null && entry.getKey() <= to) {
                to = Math.max(to, entry.getValue());
                bytes -= entry.getValue() - entry.getKey();
                ranges.remove(entry.getKey());
                entry = ranges.ceilingEntry(from);
            }
            ranges.put(from, to);
            bytes += to - from;
        }
        /**
         * Guarantees a final report after a transfer ends or fails, unless that count was already
         * reported.
         */
        synchronized void flushPending() {
            if (bytes > 0) report(true);
        }
        /**
         * The listener is read once into a local so a concurrent setProgressListener cannot change
         * it between the check and the call. reported starts at -1, so the first report is never
         * throttled; later unforced reports come at most every 100 ms.
         */
        private void report(boolean force) {
            ProgressListener listener = progressListener;
            if (listener == null || reported == bytes) return;
            long now = System.nanoTime();
            if (!force && reported >= 0 && now - reportedAt < PROGRESS_INTERVAL_NS) return;
            reported = bytes; reportedAt = now;
            try {
                listener.onProgress(sent, recordId, reported, size);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Deadlines for one socket. idleDeadline starts at the head timeout, and started is shared by
     * every part of one download, so the one-hour cap covers the whole download.
     */
    private static final class Connection {
        final Socket socket; final long started; volatile long idleDeadline;
        String recordId;
        Connection(Socket socket, long started) {
            this.socket = socket; this.started = started;
            this.idleDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(HEAD_TIMEOUT_MS);
        }
        boolean expired() {
            long now = System.nanoTime();
            // Comparing nanoTime differences rather than raw values stays correct across numeric
            // overflow of nanoTime.
            return now - started >= MAX_DURATION_NS || now - idleDeadline >= 0;
        }
        void checkTime() throws IOException {
            if (expired() || socket.isClosed()) throw new IOException("File transfer timed out or closed");
        }
        /**
         * Checks before extending, so a connection that has already expired cannot be revived by a
         * late chunk.
         */
        void progress() throws IOException {
            checkTime();
            idleDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(IDLE_TIMEOUT_MS);
        }
    }

    private final InetAddress local, peer;
    private final SocketFactory sockets;
    private final ServerSocket listener;
    private final ShareitFileStore store;
    private final Map<String, Offer> offers = new HashMap<String, Offer>();
    /**
     * Reused across repeated receives of the same record and size, so the received high-water mark
     * carries over.
     */
    private final Map<String, FileProgress> incoming = new HashMap<String, FileProgress>();
    /**
     * Record ids consulted by track, offer, receive, serve and publish to stop work on a cancelled
     * record.
     */
    private final Set<String> cancelled = new HashSet<String>();
    private final Map<String, Receipt> published = new HashMap<String, Receipt>();
    /**
     * Every tracked socket, walked by the watchdog, cancelRecord and close.
     */
    private final Set<Connection> active = new HashSet<Connection>();
    private final Semaphore downloads = new Semaphore(PARALLEL);
    /**
     * With a SynchronousQueue and at most four threads, execute rejects a fifth concurrent upload;
     * accept handles that by closing the socket.
     */
    private final ThreadPoolExecutor uploads = new ThreadPoolExecutor(0, PARALLEL, 30,
            TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
            r -> thread("upload", r));
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(
            r -> thread("timeouts", r));
    private boolean closed;
    /**
     * Updated on every chunk sent or received, in either direction.
     */
    private volatile long lastProgressNanos;
    private volatile ProgressListener progressListener;

    /**
     * Wildcard and multicast addresses are rejected so the listener binds to one interface and
     * only one concrete peer is admitted.
     */
    public ShareitFiles(InetAddress local, InetAddress peer, SocketFactory sockets, File root)
            throws IOException {
        if (local == null || local.isAnyLocalAddress() || local.isMulticastAddress()
                || peer == null || peer.isAnyLocalAddress() || peer.isMulticastAddress()
                || sockets == null) {
            throw new IOException("A local interface, peer address and socket factory are required");
        }
        this.local = local;
        this.peer = peer;
        this.sockets = sockets;
        this.store = new ShareitFileStore(root);
        // Port 0 picks an ephemeral port, reported by port(); the backlog is 4.
        this.listener = new ServerSocket(0, 4, local);
        // The listener exists before the accept thread starts, so accept never sees a null field.
        watchdog.scheduleWithFixedDelay(this::expireSockets, 1, 1, TimeUnit.SECONDS);
        thread("accept", this::accept).start();
    }

    public int port() { return listener.getLocalPort(); }
    public long lastProgressNanos() { return lastProgressNanos; }
    public void setProgressListener(ProgressListener listener) { progressListener = listener; }

    /**
     * Size is read from the opened channel at offer time and becomes the fixed length send serves.
     * A failure after opening closes the channel before rethrowing.
     */
    public void offer(String recordId, String itemId, File file) throws IOException {
        synchronized (this) {
            requireOpen();
            validateIds(recordId, itemId);
            requireActiveRecord(recordId);
            // One offer per record id, up to 128 in total.
            if (offers.size() >= MAX_OFFERS || offers.containsKey(recordId)) {
                throw new IOException("Offer registry full or record already offered");
            }
            if (file == null) throw new IOException("Selected file required");
            file = ShareitFileStore.directFile(file);
            if (!file.isFile()) throw new IOException("Expected a regular selected file");
            FileChannel source = new FileInputStream(file).getChannel();
            try {
                long size = source.size();
                validateSize(size);
                offers.put(recordId, new Offer(itemId, file.getName(), size, source,
                        new FileProgress(true, recordId, size)));
            } catch (IOException | RuntimeException failure) {
                source.close();
                throw failure;
            }
        }
    }

    /**
     * True only once send has delivered the whole file from offset 0 and the peer has closed its
     * side.
     */
    public synchronized boolean served(String recordId) {
        Offer offer = offers.get(recordId);
        return offer != null && offer.served;
    }

    public synchronized File published(String recordId) {
        Receipt receipt = published.get(recordId);
        return receipt == null ? null : receipt.file;
    }

    /**
     * Returns the payload count only while the published file still exists with its recorded
     * length; otherwise -1. For split APKs the payload is the sum of the parts, while fileBytes is
     * the archive size.
     */
    public long publishedBytes(String recordId) {
        synchronized (this) {
            Receipt receipt = published.get(recordId);
            return receipt == null || !receipt.file.isFile()
                    || receipt.file.length() != receipt.fileBytes ? -1L : receipt.payloadBytes;
        }
    }

    /**
     * Refuses once a record is served or published. Otherwise it marks the record cancelled and
     * closes its active sockets, which makes any blocked copy loop fail with an IOException.
     */
    public boolean cancelRecord(String recordId) {
        synchronized (this) {
            if (closed || recordId == null || recordId.isEmpty() || served(recordId)
                    || published.containsKey(recordId)) return false;
            cancelled.add(recordId);
            for (Connection connection : active) {
                if (recordId.equals(connection.recordId)) closeQuietly(connection.socket);
            }
            return true;
        }
    }

    private void requireActiveRecord(String recordId) throws IOException {
        if (cancelled.contains(recordId)) throw new IOException("File transfer cancelled");
    }

    /**
     * Plain-file variant with no split parts and no app item id.
     */
    public File receive(int port, String recordId, String itemId, String type, String rawName,
            long length) throws IOException {
        return receive(port, recordId, itemId, type, rawName, length, Collections.emptyList(), null);
    }

    /**
     * Input is validated before the semaphore, so rejected calls never take a slot; tryAcquire
     * fails at once instead of waiting. persist runs outside the monitor, and only the open and
     * cancel checks hold it.
     */
    public File receive(int port, String recordId, String itemId, String type, String rawName,
            long length, List<String> splitNames, String appItemId) throws IOException {
        validateIds(recordId, itemId);
        validateSize(length);
        if (port < 1 || port > 65_535 || type == null
                || !type.matches("file|photo|video|music|doc|zip|ebook|app")) {
            throw new IOException("Invalid download endpoint or item type");
        }
        List<String> splits = appSplitNames(splitNames);
        boolean split = !splits.isEmpty();
        boolean versioned = appItemId != null && !appItemId.isEmpty();
        if ((split || versioned) && !"app".equals(type)) {
            throw new IOException("APK fields require an app offer");
        }
        if (versioned) ShareitFileHttp.validateText(appItemId, 2_048);
        // Split downloads are stored under an .apks archive name; plain names are checked as
        // given.
        String name = split ? appArchiveName(rawName) : rawName;
        if (!split) ShareitFileStore.checkFilename(name);
        if (!downloads.tryAcquire()) throw new IOException("Too many simultaneous downloads");
        try {
            synchronized (this) {
                requireOpen();
                requireActiveRecord(recordId);
            }
            FileProgress progress = incomingProgress(recordId, length);
            try {
                File result = persist(port, itemId, type, name, appItemId, splits, progress);
                // A zero-length download writes no chunks, so wrote(0,0) produces a forced report
                // of 0 of 0.
                if (length == 0) progress.wrote(0, 0);
                return result;
            } finally {
                progress.flushPending();
            }
        } finally {
            downloads.release();
        }
    }

    /**
     * Each name must be valid both bare and with .apk. Names are compared case-insensitively, and
     * "base" is reserved for the base entry, so ["config.arm", "Base"] is rejected as a duplicate.
     */
    static List<String> appSplitNames(List<String> raw) throws IOException {
        if (raw == null || raw.isEmpty()) return Collections.emptyList();
        if (raw.size() > MAX_SPLITS) throw new IOException("Too many split APKs");
        List<String> output = new ArrayList<String>();
        Set<String> seen = new HashSet<String>();
        seen.add("base");
        for (String candidate : raw) {
            ShareitFileStore.checkFilename(candidate);
            ShareitFileStore.checkFilename(candidate + ".apk");
            if (!seen.add(candidate.toLowerCase(Locale.ROOT))) {
                throw new IOException("Duplicate APK name");
            }
            output.add(candidate);
        }
        return Collections.unmodifiableList(output);
    }

    /**
     * Examples: "Game.APK" becomes "Game.apks", "app.apks" stays "app.apks", and "x" becomes
     * "x.apks".
     */
    static String appArchiveName(String raw) throws IOException {
        ShareitFileStore.checkFilename(raw);
        String lower = raw.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".apks")) raw = raw.substring(0, raw.length() - 5);
        else if (lower.endsWith(".apk")) raw = raw.substring(0, raw.length() - 4);
        String name = raw + ".apks";
        ShareitFileStore.checkFilename(name);
        return name;
    }

    /**
     * A different size than the stored entry starts a fresh counter for that record.
     */
    private FileProgress incomingProgress(String recordId, long size) {
        synchronized (this) {
            FileProgress progress = incoming.get(recordId);
            if (progress == null || progress.size != size) {
                progress = new FileProgress(false, recordId, size);
                incoming.put(recordId, progress);
            }
            return progress;
        }
    }

    /**
     * Runs splits.size()+1 parts: each split in order, then the base as the last part, with split
     * "" (null when there are no splits). offset accumulates across parts and is sent as the
     * request offset; progress.size is the total. Example: splits [a,b] and size 300 run parts a,
     * b and base, and publish requires offset 300.
     */
    private File persist(int port, String itemId, String type, String name, String appItemId,
            List<String> splits, FileProgress progress) throws IOException {
        long started = System.nanoTime();
        byte[] buffer = new byte[BUFFER];
        long offset = 0;
        try (StagedDownload staged = new StagedDownload()) {
            for (int part = 0; part <= splits.size(); part++) {
                boolean last = part == splits.size();
                String split = splits.isEmpty() ? null : last ? "" : splits.get(part);
                Connection connection = openDownload(port, progress.recordId, started);
                try {
                    OutputStream remote = connection.socket.getOutputStream();
                    ShareitFileHttp.request(remote, peer, port, progress.recordId, itemId,
                            type, appItemId, split, offset);
                    offset = copyResponse(connection, staged, split, progress, offset, last, buffer);
                    if (last) return staged.publish(connection, name, offset, progress.size);
                } finally {
                    closeQuietly(connection.socket);
                    untrack(connection);
                }
            }
        }
        throw new IOException("Expected at least one download part");
    }

    /**
     * The socket is tracked before connecting, so cancelRecord, close and the watchdog can close
     * it during the connect; track also refuses cancelled records. checkTime stops a download
     * already over an hour from its earlier parts. Binding to local keeps traffic on the chosen
     * interface.
     */
    private Connection openDownload(int port, String recordId, long started) throws IOException {
        Socket socket = sockets.createSocket();
        Connection connection = null;
        try {
            connection = track(socket, recordId, started);
            connection.checkTime();
            socket.bind(new InetSocketAddress(local, 0));
            socket.connect(new InetSocketAddress(peer, port), HEAD_TIMEOUT_MS);
            socket.setSoTimeout(HEAD_TIMEOUT_MS);
            return connection;
        } catch (IOException | RuntimeException failure) {
            closeQuietly(socket);
            if (connection != null) untrack(connection);
            throw failure;
        }
    }

    /**
     * A negative declared length is treated as unknown. A part may not declare more than remains,
     * and the last part must declare exactly what remains. Example: size 300 at offset 120 leaves
     * 180; an earlier part may declare up to 180, while the last must declare 180 or nothing. With
     * an unknown length, an earlier part reads until EOF, but on the last part an early EOF is an
     * error.
     */
    private long copyResponse(Connection connection, StagedDownload staged, String split,
            FileProgress progress, long offset, boolean last, byte[] buffer) throws IOException {
        InputStream in = new BufferedInputStream(connection.socket.getInputStream());
        long declared = ShareitFileHttp.read(in).downloadLength();
        long remaining = progress.size - offset;
        if (declared > remaining || (last && declared >= 0 && declared != remaining)) {
            throw new IOException("Download length differs from offer");
        }
        // Receiving headers counts as progress and switches the socket from the head timeout to
        // the idle timeout.
        connection.progress();
        connection.socket.setSoTimeout(IDLE_TIMEOUT_MS);
        OutputStream output = staged.openPart(split);
        long expected = declared < 0 ? remaining : declared;
        while (expected > 0) {
            // Reads never go past the expected count; the int cast is bounded by the buffer
            // length.
            int count = in.read(buffer, 0, (int) Math.min(buffer.length, expected));
            if (count < 0) {
                if (declared >= 0 || last) throw new EOFException("Download ended before the offered size");
                return offset;
            }
            if (count == 0) continue;
            output.write(buffer, 0, count);
            lastProgressNanos = System.nanoTime();
            progress.wrote(offset, offset + count);
            offset += count;
            expected -= count;
            connection.progress();
        }
        // With an unknown length, once the remaining bytes are read the stream must be at EOF.
        if (declared < 0 && in.read() != -1) throw new IOException("Download exceeds offer");
        return offset;
    }

    /**
     * Sockets from any other address are closed at once. Rejection by the full pool, or track
     * failing after close, closes and untracks the socket. An IOException from accept itself,
     * including the one caused by closing the listener, shuts down the endpoint.
     */
    private void accept() {
        while (true) {
            try {
                if (listener.isClosed()) return;
                Socket socket = listener.accept();
                if (!peer.equals(socket.getInetAddress())) {
                    closeQuietly(socket);
                    continue;
                }
                Connection connection = null;
                try {
                    connection = track(socket, null, System.nanoTime());
                    Connection tracked = connection;
                    uploads.execute(() -> serve(tracked));
                } catch (IOException | RejectedExecutionException full) {
                    closeQuietly(socket);
                    if (connection != null) untrack(connection);
                }
            } catch (IOException stopped) {
                close();
                return;
            }
        }
    }

    /**
     * Replies 400 for a malformed request line, body or query, 404 for another method, path or
     * filetype, and 403 when the offer is unknown, cancelled or mismatched. msgid is optional but
     * must equal recordid when present. The socket is closed by try-with-resources and untracked
     * in finally.
     */
    private void serve(Connection connection) {
        try (Socket socket = connection.socket) {
            socket.setSoTimeout(HEAD_TIMEOUT_MS);
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            ShareitFileHttp request;
            Map<String, String> query;
            try {
                request = ShareitFileHttp.read(in);
                // The limit of -1 keeps trailing empty fields, so a line with a trailing space
                // yields four fields and is rejected.
                String[] start = request.firstLine.split(" ", -1);
                if (start.length != 3 || !start[2].matches("HTTP/1\\.[01]")) {
                    throw new IOException("Malformed request line");
                }
                if (!"GET".equals(start[0]) || !start[1].startsWith(DOWNLOAD)) {
                    ShareitFileHttp.response(out, 404, 0, "");
                    return;
                }
                // A body is rejected unless content-length is absent or exactly "0", and
                // transfer-encoding is never accepted.
                if (request.headers.containsKey("transfer-encoding")
                        || !"0".equals(request.headers.getOrDefault("content-length", "0"))) {
                    throw new IOException("Unexpected request body");
                }
                query = ShareitFileHttp.query(start[1].substring(DOWNLOAD.length()));
            } catch (IOException malformed) {
                ShareitFileHttp.response(out, 400, 0, "");
                return;
            }
            if (!"raw".equals(query.get("filetype"))) {
                ShareitFileHttp.response(out, 404, 0, "");
                return;
            }
            String recordId = query.get("recordid");
            Offer offer;
            synchronized (this) {
                offer = cancelled.contains(recordId) ? null : offers.get(recordId);
                // The record id is attached only once an offer matches, which lets cancelRecord
                // close this socket.
                if (offer != null) connection.recordId = recordId;
            }
            // When offer is null, the || short-circuits before recordId.equals, so a missing
            // recordid parameter gets 403.
            if (offer == null || !offer.itemId.equals(query.get("metadataid"))
                    || !"file".equals(query.get("metadatatype"))
                    || !recordId.equals(query.getOrDefault("msgid", recordId))) {
                ShareitFileHttp.response(out, 403, 0, "");
                return;
            }
            try {
                send(connection, in, out, offer, request.headers.get("range"));
            } finally {
                // Reports the final progress even when the send fails.
                offer.progress.flushPending();
            }
        } catch (IOException transferFailed) {
            // A slow or malformed peer only loses its own bounded connection.
        } finally {
            untrack(connection);
        }
    }

    /**
     * Replies 409 if the file size changed since offer. Only open-ended "bytes=N-" ranges with N
     * below the size are accepted, so a zero-length offer answers any range with 416. Example:
     * size 1000 and "bytes=400-" give 206, length 600 and "Content-Range: bytes 400-999/1000".
     */
    private void send(Connection connection, InputStream in, OutputStream out, Offer offer,
            String range) throws IOException {
        if (offer.source.size() != offer.size) {
            ShareitFileHttp.response(out, 409, 0, "");
            return;
        }
        long start = 0;
        String extra = "";
        if (range != null) {
            try {
                if (!range.matches("bytes=[0-9]+-")) throw new IOException("Invalid range");
                // Strips the "bytes=" prefix and the trailing "-".
                start = ShareitFileHttp.number(range.substring(6, range.length() - 1));
                if (start >= offer.size) throw new IOException("Range outside offer");
            } catch (IOException invalid) {
                ShareitFileHttp.response(out, 416, 0,
                        "Content-Range: bytes */" + offer.size + "\r\n");
                return;
            }
            extra = "Content-Range: bytes " + start + "-" + (offer.size - 1) + "/"
                    + offer.size + "\r\n";
        }
        connection.progress();
        ShareitFileHttp.response(out, range == null ? 200 : 206, offer.size - start,
                "Content-Type: application/octet-stream\r\nAccept-Ranges: bytes\r\n"
                        + "Content-Disposition: attachment;filename="
                        + ShareitFileHttp.encode(offer.name) + "\r\n" + extra);
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER);
        long position = start;
        while (position < offer.size) {
            ((Buffer) buffer).clear();
            ((Buffer) buffer).limit((int) Math.min(buffer.capacity(), offer.size - position));
            // Positional reads leave the channel's own position unchanged, so concurrent sends of
            // one offer do not disturb each other.
            int count = offer.source.read(buffer, position);
            // A read returning zero or -1 before the offered size means the file shrank.
            if (count <= 0) throw new EOFException("Selected file changed");
            out.write(buffer.array(), 0, count);
            lastProgressNanos = System.nanoTime();
            offer.progress.wrote(position, position + count);
            position += count;
            connection.progress();
        }
        out.flush();
        // A zero-length file skips the loop, so completion is recorded explicitly.
        if (offer.size == 0) offer.progress.wrote(0, 0);
        // Half-closes, then waits for the peer to close without sending more. That read blocks
        // until the peer closes, the socket timeout fires or the watchdog closes the socket, and
        // only a full send from offset 0 continues to served.
        connection.socket.shutdownOutput();
        if (start != 0 || in.read() != -1) return;
        synchronized (this) {
            // Rechecked under the monitor so a close or cancel that races the end of the send
            // keeps the offer unmarked.
            if (!closed && !connection.socket.isClosed() && !cancelled.contains(connection.recordId)) {
                offer.served = true;
            }
        }
    }

    /**
     * One staged file per receive, created lazily on the first part. With splits it is an
     * uncompressed zip holding one entry per part, each "<split>.apk", plus "base.apk"; close
     * discards the staged file unless publish has moved it.
     */
    private final class StagedDownload implements Closeable {
        File partial;
        FileOutputStream file;
        ZipOutputStream zip;

        OutputStream openPart(String split) throws IOException {
            if (file == null) {
                partial = store.stage();
                file = new FileOutputStream(partial);
                if (split != null) {
                    zip = new ZipOutputStream(
                            new BufferedOutputStream(file, BUFFER));
                    zip.setLevel(java.util.zip.Deflater.NO_COMPRESSION);
                }
            }
            // A plain download writes straight to the file stream.
            if (zip == null) return file;
            zip.putNextEntry(new ZipEntry(
                    split.isEmpty() ? "base.apk" : split + ".apk"));
            return zip;
        }

        /**
         * The payload count is checked, the zip finished and the data synced before the length is
         * recorded. Under the monitor, open state, time, cancellation and the staged length are
         * checked again before moving, so a cancel that lands after the last byte still blocks
         * publishing.
         */
        File publish(Connection connection, String name, long payload,
                long expectedPayload) throws IOException {
            if (payload != expectedPayload) throw new IOException("Download length differs from offer");
            if (zip != null) { zip.finish(); zip.flush(); }
            file.getFD().sync();
            // After finishing and syncing, the channel position equals the bytes written,
            // including any zip trailer.
            long fileBytes = file.getChannel().position();
            closeOutput();
            synchronized (ShareitFiles.this) {
                requireOpen();
                connection.checkTime();
                requireActiveRecord(connection.recordId);
                if (partial.length() != fileBytes) throw new IOException("Staged file length changed");
                File published = store.publish(partial, name);
                ShareitFiles.this.published.put(connection.recordId,
                        new Receipt(published, fileBytes, payload));
                // Clearing partial keeps close from discarding the file that was just moved.
                partial = null;
                return published;
            }
        }

        /**
         * The finally block closes the file stream even if closing the zip throws, and nulls both
         * so a second call does nothing.
         */
        private void closeOutput() throws IOException {
            try {
                if (zip != null) zip.close();
            } finally {
                if (file != null) file.close();
                zip = null;
                file = null;
            }
        }

        @Override public void close() throws IOException {
            try {
                closeOutput();
            } finally {
                if (partial != null) store.discard(partial);
            }
        }
    }

    /**
     * fileBytes is the size on disk, used to detect later changes; payloadBytes is the number of
     * transferred bytes.
     */
    private static final class Receipt {
        final File file;
        final long fileBytes;
        final long payloadBytes;
        Receipt(File file, long fileBytes, long payloadBytes) {
            this.file = file;
            this.fileBytes = fileBytes;
            this.payloadBytes = payloadBytes;
        }
    }

    private static void validateIds(String recordId, String itemId) throws IOException {
        ShareitFileHttp.validateText(recordId, 256);
        ShareitFileHttp.validateText(itemId, 2_048);
    }

    private static void validateSize(long size) throws IOException {
        if (size < 0 || size > MAX_SIZE) throw new IOException("File size outside transfer limit");
    }

    /**
     * Refuses new connections once closed or for a cancelled record; upload sockets start with a
     * null record id.
     */
    private synchronized Connection track(Socket socket, String recordId, long started)
            throws IOException {
        requireOpen();
        requireActiveRecord(recordId);
        Connection connection = new Connection(socket, started);
        connection.recordId = recordId;
        active.add(connection);
        return connection;
    }

    private synchronized void untrack(Connection connection) {
        active.remove(connection);
    }

    /**
     * Runs each second on the watchdog thread. Closing a socket makes its blocked read or write
     * fail, and the owning thread then untracks it.
     */
    private synchronized void expireSockets() {
        for (Connection connection : active) {
            if (connection.expired()) closeQuietly(connection.socket);
        }
    }

    private void requireOpen() throws IOException {
        if (closed) throw new IOException("File channel is closed");
    }

    /**
     * Idempotent. Closing the listener ends the accept loop, closing the sockets and channels
     * makes transfers in progress fail, and uploads.shutdown lets those tasks exit without
     * accepting new ones.
     */
    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        closeQuietly(listener);
        for (Connection connection : active) closeQuietly(connection.socket);
        for (Offer offer : offers.values()) closeQuietly(offer.source);
        uploads.shutdown();
        watchdog.shutdownNow();
    }

    /**
     * Only IOException is swallowed; a RuntimeException from close still propagates.
     */
    private static void closeQuietly(Closeable closeable) {
        try { closeable.close(); } catch (IOException ignored) {}
    }

    /**
     * Daemon threads, so these workers never keep the JVM alive on their own.
     */
    private static Thread thread(String role, Runnable task) {
        Thread thread = new Thread(task, "shareit-files-" + role);
        thread.setDaemon(true);
        return thread;
    }
}
