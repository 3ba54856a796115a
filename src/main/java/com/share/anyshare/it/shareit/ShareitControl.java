/*
 * Frames JSON control messages over a TCP socket. Each frame has a six-byte header: version 1, a
 * type byte (0 for an empty keepalive, 1 for a JSON payload) and a little-endian 32-bit length,
 * followed by the payload. poll is called repeatedly. With a 200 ms read timeout it reads at most
 * one chunk per call, fills the header and then the payload across calls, and returns null until a
 * whole message is in. It also enforces the idle, partial-frame and keepalive timing. send writes
 * one frame under a 15-second watchdog, and parse turns payload text into org.json values within
 * size and depth limits.
 */
package com.share.anyshare.it.shareit;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ShareitControl implements Closeable {
    private static final int MAX_FRAME = 256 * 1024;
    private final Socket socket;
    private final InputStream input;
    private final OutputStream output;
    /**
     * Reused for every header; part points either here or at the current payload buffer, and
     * offset counts the bytes already filled in part.
     */
    private final byte[] header = new byte[6];
    private final ScheduledThreadPoolExecutor timer;
    private byte[] part = header;
    private int offset;
    /**
     * Millisecond time at which the first bytes of the current frame arrived, or 0 between frames.
     */
    private long frameStarted;
    /**
     * lastRead changes on each complete incoming frame, lastData through dataProgress and
     * lastWrite on each sent frame, all in milliseconds derived from System.nanoTime.
     */
    private long lastRead;
    private long lastData;
    private long lastWrite;

    ShareitControl(Socket socket) throws IOException {
        long now = now();
        lastRead = now;
        lastData = now;
        lastWrite = now;
        timer = new ScheduledThreadPoolExecutor(1);
        this.socket = socket;
        socket.setSoTimeout(200);
        socket.setTcpNoDelay(true);
        input = socket.getInputStream();
        output = socket.getOutputStream();
        timer.setRemoveOnCancelPolicy(true);
    }

    static long now() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    void dataProgress(long nanoTime) {
        lastData = TimeUnit.NANOSECONDS.toMillis(nanoTime);
    }

    JSONObject poll() throws IOException, JSONException {
        long now = now();
        // The peer counts as idle only when neither a control frame nor data progress has been
        // seen for 30 seconds.
        if (now - Math.max(lastRead, lastData) >= 30_000) {
            throw new SocketTimeoutException("SHAREit peer is idle");
        }
        if (frameStarted != 0 && now - frameStarted >= 30_000) {
            throw new SocketTimeoutException("Incomplete control frame");
        }
        // After 10 seconds without writing, a keepalive frame of type 0 and length 0 goes out.
        if (now - lastWrite >= 10_000) send((JSONObject) null);
        final int read;
        try {
            read = input.read(part, offset, part.length - offset);
        } catch (SocketTimeoutException ignored) {
            return null;
        }
        if (read < 0) throw new EOFException("SHAREit control connection closed");
        if (frameStarted == 0) frameStarted = now();
        offset += read;
        // Partial read; the next call resumes at offset in the same buffer.
        if (offset != part.length) return null;
        offset = 0;
        if (part == header) {
            if (header[0] != 1) throw new IOException("Unsupported SHAREit frame version");
            // Little-endian length: bytes 2 to 5 of 0x10 0x01 0x00 0x00 give 16 + 256 = 272. A set
            // top bit in byte 5 makes the size negative, which the range check below rejects.
            int size = (header[2] & 255) | ((header[3] & 255) << 8)
                    | ((header[4] & 255) << 16) | (header[5] << 24);
            // A keepalive carries no payload, so it completes the frame on its own and counts as
            // incoming activity.
            if (header[1] == 0 && size == 0) {
                frameStarted = 0;
                lastRead = now();
            } else if (header[1] == 1 && size > 0 && size <= MAX_FRAME) {
                part = new byte[size];
            } else {
                throw new IOException("Invalid SHAREit frame type or length");
            }
            return null;
        }
        // Strict decoding throws on invalid UTF-8 rather than replacing bytes.
        String text = StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(part)).toString();
        part = header;
        frameStarted = 0;
        lastRead = now();
        return parse(text, JSONObject.class);
    }

    void send(JSONObject message) throws IOException {
        byte[] data = message == null
                ? null : message.toString().getBytes(StandardCharsets.UTF_8);
        int size = data == null ? 0 : data.length;
        if (size > MAX_FRAME) throw new IOException("Outgoing control frame too large");
        byte[] frame = new byte[6 + size];
        frame[0] = 1;
        if (data != null) {
            frame[1] = 1;
            frame[2] = (byte) size;
            frame[3] = (byte) (size >>> 8);
            frame[4] = (byte) (size >>> 16);
            frame[5] = (byte) (size >>> 24);
            System.arraycopy(data, 0, frame, 6, size);
        }
        // If the write blocks for 15 seconds, the watchdog closes the socket so the stalled write
        // fails; cancel stops the watchdog once the write returns or throws.
        ScheduledFuture<?> watchdog = timer.schedule(() -> {
            try { socket.close(); } catch (IOException ignored) { }
        }, 15, TimeUnit.SECONDS);
        try {
            output.write(frame);
            output.flush();
            lastWrite = now();
        } finally {
            watchdog.cancel(false);
        }
    }

    static <T> T parse(String text, Class<T> expected)
            throws IOException, JSONException {
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            Object value = readValue(reader, 0);
            // The value must have the requested type and must make up the whole document; any
            // trailing content is rejected.
            if (!expected.isInstance(value) || reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("Unexpected SHAREit JSON payload");
            }
            return expected.cast(value);
        } catch (IllegalStateException | NumberFormatException exception) {
            throw new IOException("Malformed SHAREit JSON", exception);
        }
    }

    private static Object readValue(JsonReader reader, int depth)
            throws IOException, JSONException {
        // Depth 0 is the top-level value, so at most 25 levels of nesting are read.
        if (depth > 24) throw new IOException("SHAREit JSON nesting limit exceeded");
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                reader.beginObject();
                JSONObject object = new JSONObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // Per object, names are limited to 128 characters and fields to 256, and a
                    // repeated name is an error rather than an overwrite.
                    if (name.length() > 128 || object.length() >= 256
                            || object.has(name)) {
                        throw new IOException("Invalid SHAREit object fields");
                    }
                    object.put(name, readValue(reader, depth + 1));
                }
                reader.endObject();
                return object;
            case BEGIN_ARRAY:
                reader.beginArray();
                JSONArray array = new JSONArray();
                while (reader.hasNext()) {
                    // At most 1000 elements per array.
                    if (array.length() >= 1000) throw new IOException("SHAREit array too long");
                    array.put(readValue(reader, depth + 1));
                }
                reader.endArray();
                return array;
            case STRING:
                return reader.nextString();
            case NUMBER:
                String number = reader.nextString();
                if (number.length() > 48) throw new IOException("SHAREit number too long");
                // Literals without a fraction or exponent become Long and the rest Double, so "12"
                // gives 12L and "1e3" gives 1000.0.
                return number.indexOf('.') < 0 && number.indexOf('e') < 0
                        && number.indexOf('E') < 0 ? (Object) Long.valueOf(number)
                        : Double.valueOf(number);
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                // JSONObject.NULL keeps a JSON null as a present value instead of a missing one.
                return JSONObject.NULL;
            default:
                throw new IOException("Unexpected SHAREit JSON token");
        }
    }

    @Override
    public void close() {
        // Stops only the watchdog timer thread; the socket is not closed here.
        timer.shutdownNow();
    }
}
