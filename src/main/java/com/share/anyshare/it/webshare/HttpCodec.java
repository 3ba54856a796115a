/*
 * Parses one HTTP/1.1 request from a byte stream and writes a response head, refusing anything
 * outside a narrow subset. read pulls the header block byte by byte up to the blank line, splits
 * it on CRLF, and parses the request line and the lowercased headers. It then rejects
 * Transfer-Encoding, sizes the body from Content-Length and returns an HttpRequest whose body
 * stream stops after exactly that many bytes. writeHeaders checks the caller's status, reason and
 * headers before writing, then emits them sorted, followed by the codec's own Content-Length and
 * Connection: close. Both directions use ISO-8859-1, so each char is one byte.
 */
package com.share.anyshare.it.webshare;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Strict HTTP/1.1 codec limited to one request per connection, a
 * Content-Length body, and explicit close framing.
 */
public final class HttpCodec {
    /**
     * The header limit covers the whole block including its closing blank line. The request line
     * limit is checked only after that block has been read.
     */
    public static final int MAX_REQUEST_LINE_BYTES = 8192;
    public static final int MAX_HEADER_BYTES = 32768;

    private HttpCodec() {
    }

    /** Reads one request; use {@link #read(InputStream, long)} for bounded uploads. */
    public static HttpRequest read(InputStream input) throws IOException {
        // Long.MAX_VALUE turns off the caller limit, so any Content-Length that fits in a long is
        // accepted.
        return read(input, Long.MAX_VALUE);
    }

    /**
     * Reads one request whose declared body must not exceed maxBodyBytes.
     * Message framing errors are ProtocolException; truncated inputs are
     * EOFException. Remaining body is never drained.
     */
    public static HttpRequest read(InputStream input, long maxBodyBytes)
            throws IOException {
        if (input == null) {
            throw new IllegalArgumentException("input is required");
        }
        if (maxBodyBytes < 0) {
            throw new IllegalArgumentException("maxBodyBytes must not be negative");
        }
        // ISO-8859-1 decodes each byte to one char, so char counts below equal byte counts.
        String block = new String(
                readHeaderBlock(input), StandardCharsets.ISO_8859_1);
        // Drops the final CRLFCRLF that the header reader stops on. Input that is only a blank
        // line (four bytes) leaves an empty string, which yields no lines.
        String[] lines = splitCrlf(block.substring(0, block.length() - 4));
        // An empty first line is also reported as a missing request line, as when input starts
        // with CRLF followed by header lines.
        if (lines.length == 0 || lines[0].isEmpty()) {
            throw new ProtocolException("missing request line");
        }
        RequestLine requestLine = parseRequestLine(lines[0]);
        // parseHeaderLine stores keys lowercased, so the lookups below use lowercase names.
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            parseHeaderLine(lines[i], headers);
        }
        // Any Transfer-Encoding value is refused, so the body length always comes from
        // Content-Length alone.
        if (headers.containsKey("transfer-encoding")) {
            throw new ProtocolException("Transfer-Encoding is not supported");
        }
        // A missing Content-Length gives a length of 0, that is, an empty body.
        long length = parseContentLength(headers.get("content-length"));
        if (length > maxBodyBytes) {
            throw new ProtocolException("request body exceeds caller limit "
                    + maxBodyBytes + " bytes");
        }
        // The body stream reads straight from input, which the byte-wise header reader left just
        // after the blank line.
        return new HttpRequest(requestLine.method, requestLine.target, headers,
                length, new ContentLengthInputStream(input, length));
    }

    /**
     * Writes the status line and caller headers plus a mandatory
     * Connection: close. Caller Content-Length, Connection, Transfer-Encoding,
     * Keep-Alive, Upgrade and Proxy-Connection headers are rejected, as are
     * CR, LF and other control characters in the reason and header values.
     */
    public static void writeHeaders(OutputStream output, int status,
                                    String reason,
                                    Map<String, String> headers,
                                    long contentLength) throws IOException {
        if (output == null) {
            throw new IllegalArgumentException("output is required");
        }
        // Allows three-digit statuses from 100 to 599. The reason may be empty but not null, since
        // validateText rejects only null and control characters.
        if (status < 100 || status > 599) {
            throw new IllegalArgumentException("invalid HTTP status: " + status);
        }
        validateText(reason, "reason");
        if (headers == null) {
            throw new IllegalArgumentException("headers are required");
        }
        // A value of -1 means the length is unknown: no Content-Length is written, and Connection:
        // close has to end the body.
        if (contentLength < -1) {
            throw new IllegalArgumentException("contentLength must be -1 or nonnegative");
        }
        // Every check, here and in the loop below, throws before the single write at the end, so a
        // rejected call writes nothing.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey() == null || !isToken(header.getKey())) {
                throw new IllegalArgumentException("invalid response header name");
            }
            validateText(header.getValue(), "header value");
        }
        List<String> names = new ArrayList<>(headers.keySet());
        // Sorting makes the header order independent of the map's iteration order, so one map
        // gives the same bytes each time.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

        StringBuilder sb = new StringBuilder()
                .append("HTTP/1.1 ").append(status).append(' ')
                .append(reason).append("\r\n");
        // Maps each lowercased name to its spelling, so X-Id and x-id are caught even though they
        // are distinct map keys.
        Map<String, String> seen = new HashMap<>();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            if (name == null || !isToken(name)) {
                throw new IllegalArgumentException("invalid response header name");
            }
            // Names differing only in case would be ambiguous on the wire.
            String normalized = name.toLowerCase(Locale.ENGLISH);
            if (seen.put(normalized, name) != null) {
                throw new IllegalArgumentException(
                        "duplicate response header: " + normalized);
            }
            // These framing headers come only from contentLength and the fixed close line, so a
            // caller's copy could contradict them.
            if ("content-length".equals(normalized)
                    || "connection".equals(normalized)
                    || "transfer-encoding".equals(normalized)
                    || "keep-alive".equals(normalized)
                    || "upgrade".equals(normalized)
                    || "proxy-connection".equals(normalized)) {
                throw new IllegalArgumentException(
                        "response header is owned by HttpCodec: " + name);
            }
            sb.append(name).append(": ").append(headers.get(name)).append("\r\n");
        }
        // A contentLength of 0 writes Content-Length: 0, while -1 writes no such line.
        if (contentLength >= 0) {
            sb.append("Content-Length: ").append(contentLength).append("\r\n");
        }
        sb.append("Connection: close\r\n\r\n");
        // validateText kept every char at or below 0xff, so ISO-8859-1 encodes each to one byte
        // with no substitution.
        output.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        output.flush();
    }

    /**
     * Reads one byte at a time so that no body byte is taken from input, and returns everything up
     * to and including the first CRLFCRLF.
     */
    private static byte[] readHeaderBlock(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        // state tracks progress through CR LF CR LF: 0 means none, 1 after CR, 2 after CRLF, 3
        // after CRLF CR.
        int state = 0;
        // The loop ends once 32768 bytes are buffered, so the whole block, terminator included,
        // must fit in that many bytes.
        while (out.size() < MAX_HEADER_BYTES) {
            int octet = input.read();
            if (octet < 0) {
                throw new EOFException("truncated HTTP request headers");
            }
            out.write(octet);
            // An LF is legal only right after a CR. A bare LF, or an LF directly after a complete
            // CRLF, throws at once.
            if (octet == '\n' && state != 1 && state != 3) {
                throw new ProtocolException("HTTP request headers must use CRLF");
            }
            if (state == 0 && octet == '\r') {
                state = 1;
            } else if (state == 1 && octet == '\n') {
                state = 2;
            } else if (state == 2 && octet == '\r') {
                state = 3;
            } else if (state == 3 && octet == '\n') {
                return out.toByteArray();
            } else {
                // Any other byte restarts matching, except that a CR begins a new CRLF. A CR
                // followed by a byte other than LF resets to 0 here and is caught later by
                // splitCrlf.
                state = octet == '\r' ? 1 : 0;
            }
        }
        throw new ProtocolException("HTTP request headers exceed "
                + MAX_HEADER_BYTES + " bytes");
    }

    private static String[] splitCrlf(String block) throws ProtocolException {
        // readHeaderBlock lets through a CR that is not followed by LF; this scan rejects it, as
        // well as any LF that has no CR before it.
        for (int i = 0; i < block.length(); i++) {
            char ch = block.charAt(i);
            if (ch == '\r') {
                i++;
                if (i >= block.length() || block.charAt(i) != '\n') {
                    throw new ProtocolException("HTTP request headers must use CRLF");
                }
            } else if (ch == '\n') {
                throw new ProtocolException("HTTP request headers must use CRLF");
            }
        }
        // The -1 limit keeps empty fields instead of dropping trailing ones, and an empty block
        // gives no lines at all.
        return block.isEmpty() ? new String[0] : block.split("\r\n", -1);
    }

    private static RequestLine parseRequestLine(String line) throws ProtocolException {
        // The limit is measured in chars, which equal bytes after ISO-8859-1 decoding.
        if (line.length() > MAX_REQUEST_LINE_BYTES) {
            throw new ProtocolException("request line exceeds "
                    + MAX_REQUEST_LINE_BYTES + " bytes");
        }
        int first = line.indexOf(' ');
        int second = first < 0 ? -1 : line.indexOf(' ', first + 1);
        // Requires exactly two single spaces around a non-empty method and target. GET /a HTTP/1.1
        // passes, while a leading space, a double space or a third space is malformed.
        if (first <= 0 || second <= first + 1
                || line.indexOf(' ', second + 1) >= 0) {
            throw new ProtocolException("malformed request line");
        }
        String method = line.substring(0, first);
        String target = line.substring(first + 1, second);
        String version = line.substring(second + 1);
        if (!isToken(method)) {
            throw new ProtocolException("invalid HTTP method");
        }
        // Only paths starting with a slash and the lone asterisk are accepted; absolute URLs and
        // authority forms are refused.
        if (!target.startsWith("/") && !"*".equals(target)) {
            throw new ProtocolException("unsupported request target");
        }
        validateTarget(target);
        // This is an exact, case-sensitive match, so HTTP/1.0 and lowercase versions are refused.
        if (!"HTTP/1.1".equals(version)) {
            throw new ProtocolException("only HTTP/1.1 requests are supported");
        }
        return new RequestLine(method, target);
    }

    private static void parseHeaderLine(String line, Map<String, String> headers)
            throws ProtocolException {
        if (line.isEmpty()) {
            throw new ProtocolException("unexpected blank header line");
        }
        // A leading space or tab marks a folded continuation of the previous header, which is
        // refused rather than joined.
        if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
            throw new ProtocolException("folded headers are not supported");
        }
        int colon = line.indexOf(':');
        // Catches both a missing colon (-1) and an empty name (0).
        if (colon <= 0) {
            throw new ProtocolException("malformed header line");
        }
        String rawName = line.substring(0, colon);
        if (!isToken(rawName)) {
            throw new ProtocolException("invalid header name");
        }
        // Spaces and tabs around the value are dropped before validation, so tabs are kept only
        // inside the value.
        String rawValue = trimOws(line.substring(colon + 1));
        try {
            validateText(rawValue, "request header value");
        } catch (IllegalArgumentException e) {
            // Turns the value error into a framing error, so that read reports malformed request
            // headers as ProtocolException.
            throw new ProtocolException(e.getMessage());
        }
        String name = rawName.toLowerCase(Locale.ENGLISH);
        // Names are compared lowercased, so Host and host count as duplicates, and a repeated
        // Content-Length is refused outright.
        if (headers.put(name, rawValue) != null) {
            throw new ProtocolException("duplicate header: " + name);
        }
    }

    private static long parseContentLength(String raw) throws ProtocolException {
        if (raw == null) {
            return 0;
        }
        if (raw.isEmpty()) {
            throw new ProtocolException("empty Content-Length");
        }
        long value = 0;
        // Only ASCII digits are accepted, so signs and spaces fail. Leading zeros are allowed, so
        // 007 is read as 7.
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (ch < '0' || ch > '9') {
                throw new ProtocolException("invalid Content-Length");
            }
            int digit = ch - '0';
            // Rejects a digit that would carry the value past Long.MAX_VALUE, before multiplying.
            // With value 922337203685477580, digit 7 gives exactly Long.MAX_VALUE. Digit 8 makes
            // (Long.MAX_VALUE - 8) / 10 = 922337203685477579, which is less than value, so it
            // throws.
            if (value > (Long.MAX_VALUE - digit) / 10) {
                throw new ProtocolException("Content-Length overflows long");
            }
            value = value * 10 + digit;
        }
        return value;
    }

    private static boolean isToken(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        // Accepts only letters, digits and the listed symbols, the HTTP token character set; null
        // or empty is never a token.
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            boolean token = (ch >= 'a' && ch <= 'z')
                    || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9')
                    || "!#$%&'*+-.^_`|~".indexOf(ch) >= 0;
            if (!token) {
                return false;
            }
        }
        return true;
    }

    private static void validateTarget(String target) throws ProtocolException {
        for (int i = 0; i < target.length(); i++) {
            char ch = target.charAt(i);
            // Rejects space, control chars, DEL and chars above 0xff; chars from 0x80 to 0xff
            // pass.
            if (ch <= 0x20 || ch == 0x7f || ch > 0xff) {
                throw new ProtocolException("invalid request target");
            }
        }
    }

    private static void validateText(String value, String label) {
        if (value == null) {
            throw new IllegalArgumentException(label + " is required");
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Tab is the only control char allowed. CR and LF fail, so a value cannot begin a new
            // header line, while 0x80 to 0xff pass because each encodes to one ISO-8859-1 byte.
            if (ch > 0xff || (ch < 0x20 && ch != '\t') || ch == 0x7f) {
                throw new IllegalArgumentException(label
                        + " contains an invalid character");
            }
        }
    }

    private static String trimOws(String value) {
        int start = 0;
        int end = value.length();
        // Trims spaces and tabs from both ends. An all-whitespace value becomes empty, which
        // validateText accepts.
        while (start < end
                && (value.charAt(start) == ' ' || value.charAt(start) == '\t')) {
            start++;
        }
        while (end > start
                && (value.charAt(end - 1) == ' ' || value.charAt(end - 1) == '\t')) {
            end--;
        }
        return value.substring(start, end);
    }

    private static final class RequestLine {
        final String method;
        final String target;

        RequestLine(String method, String target) {
            this.method = method;
            this.target = target;
        }
    }

    /** Body reader bounded by Content-Length; an early end of input raises EOFException. */
    private static final class ContentLengthInputStream extends InputStream {
        private final InputStream input;
        /**
         * Counts the body bytes still expected; it reaches 0 exactly when Content-Length bytes
         * have been returned.
         */
        private long remaining;

        ContentLengthInputStream(InputStream input, long contentLength) {
            this.input = input;
            this.remaining = contentLength;
        }

        @Override
        public int read() throws IOException {
            // At the declared length this reports end of stream without touching input, so bytes
            // after the body stay unread.
            if (remaining == 0) {
                return -1;
            }
            int value = input.read();
            if (value < 0) {
                throw truncated();
            }
            remaining--;
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length)
                throws IOException {
            if (buffer == null) {
                throw new NullPointerException("buffer");
            }
            // Checks bounds as the InputStream contract requires, using subtraction so that offset
            // plus length cannot overflow int.
            if (offset < 0 || length < 0 || offset > buffer.length - length) {
                throw new IndexOutOfBoundsException();
            }
            // A zero-length read returns 0 even at the end of the body, as InputStream specifies.
            if (length == 0) {
                return 0;
            }
            if (remaining == 0) {
                return -1;
            }
            // remaining may exceed the int range, but the min with length keeps the cast within
            // it.
            int requested = (int) Math.min(length, remaining);
            int read = input.read(buffer, offset, requested);
            if (read < 0) {
                throw truncated();
            }
            // If the underlying stream reads 0 bytes, this falls back to a blocking single-byte
            // read, so it never returns 0 for a non-zero length.
            if (read == 0) {
                int value = input.read();
                if (value < 0) {
                    throw truncated();
                }
                buffer[offset] = (byte) value;
                remaining--;
                return 1;
            }
            remaining -= read;
            return read;
        }

        @Override
        public int available() throws IOException {
            // Caps the estimate at the remaining body length, so bytes beyond the body are not
            // reported.
            return (int) Math.min(input.available(), remaining);
        }

        @Override
        public void close() throws IOException {
            // Closes the underlying connection stream too, not just this view of the body.
            input.close();
        }

        private EOFException truncated() {
            return new EOFException(
                    "truncated request body; " + remaining + " bytes missing");
        }
    }
}
