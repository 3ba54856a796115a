/*
 * Reads and writes the small HTTP/1.1 exchanges used for file downloads. read parses a request or
 * response head from a stream, with 16 KiB in total and at most 64 headers stored under lowercased
 * names. downloadLength and checkDownload then accept only a plain 200 response with an exact
 * Content-Length. request writes a download GET whose query values are percent-encoded by encode.
 * On the serving side, query and decode parse such a query back, and response writes a status line
 * with a fixed length. validateText and number bound the text and byte counts taken from a peer.
 */
package com.share.anyshare.it.shareit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Bounded HTTP/1.1 helpers for SHAREit file downloads. */
final class ShareitFileHttp {
    private static final int MAX_HEAD = 16 * 1024;
    private static final int MAX_HEADERS = 64;
    final String firstLine;
    final Map<String, String> headers = new HashMap<>();

    private ShareitFileHttp(String request) { firstLine = request; }

    static ShareitFileHttp read(InputStream input) throws IOException {
        String first = line(input, MAX_HEAD);
        // The budget covers the whole head, counting each CRLF as two bytes; because line maps one
        // byte to one char, string length equals byte count.
        int remaining = MAX_HEAD - (first.length() + 2);
        ShareitFileHttp request = new ShareitFileHttp(first);
        // The loop runs while at most 64 headers are stored; a 65th header ends it and the head is
        // rejected.
        while (request.headers.size() <= MAX_HEADERS) {
            String header = line(input, remaining);
            remaining -= header.length() + 2;
            if (header.isEmpty()) return request;
            int colon = header.indexOf(':');
            if (colon < 1) throw new IOException("Malformed HTTP header");
            String name = header.substring(0, colon).toLowerCase(Locale.ROOT);
            // Names must be HTTP token characters, and a name seen twice (case-insensitively,
            // since it was lowercased) is rejected rather than overwritten.
            if (!name.matches("[a-z0-9!#$%&'*+.^_`|~-]+")
                    || request.headers.put(name, header.substring(colon + 1).trim()) != null) {
                throw new IOException("Invalid or duplicate HTTP header");
            }
        }
        throw new IOException("Too many HTTP headers");
    }

    private static String line(InputStream input, int maxLength) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // maxLength includes the CRLF, so the line content gets at most maxLength - 2 bytes.
        while (bytes.size() + 2 <= maxLength) {
            int value = input.read();
            // Only CR followed by LF ends a line; otherwise the byte after CR is consumed and the
            // CR itself fails the control-character check below.
            if (value == '\r' && input.read() == '\n') {
                return bytes.toString("ISO-8859-1");
            }
            // End of stream reads as -1 and also fails here, so a truncated head throws instead of
            // returning a partial line.
            if (value < ' ' && value != '\t' || value == 0x7f) {
                throw new IOException("Invalid or incomplete HTTP line");
            }
            bytes.write(value);
        }
        throw new IOException("HTTP headers too large");
    }

    static void validateText(String value, int maxBytes) throws IOException {
        // maxBytes bounds both the char count and the UTF-8 byte count; "é" is one char but two
        // bytes, and canEncode fails on unpaired surrogates.
        if (value == null || value.isEmpty() || value.length() > maxBytes
                || !StandardCharsets.UTF_8.newEncoder().canEncode(value)
                || value.getBytes(StandardCharsets.UTF_8).length > maxBytes) {
            throw new IOException("Invalid file transfer field");
        }
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) {
                throw new IOException("Control character in file transfer field");
            }
        }
    }

    /** Percent-encodes a query value, with spaces as {@code %20}. */
    static String encode(String value) throws IOException {
        // Turns form encoding into query percent-encoding: "a b*~" becomes "a+b*%7E" from
        // URLEncoder, then "a%20b%2A~".
        return URLEncoder.encode(value, "UTF-8")
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    static void request(OutputStream output, InetAddress host, int port, String recordId,
            String metadataId, String category) throws IOException {
        request(output, host, port, recordId, metadataId, category, null, null, 0);
    }

    static void request(OutputStream output, InetAddress host, int port, String recordId,
            String metadataId, String category, String versionId,
            String splitName, long begin) throws IOException {
        String record = encode(recordId);
        String address = host.getHostAddress();
        // IPv6 literals are bracketed in the Host header so the port separator stays unambiguous.
        String typedHost = host instanceof Inet6Address ? '[' + address + ']' : address;
        String query = versionId == null || versionId.isEmpty()
                ? "" : "&versionedid=" + encode(versionId);
        // The split fields appear only when splitName is given, with begin sent as the position.
        String split = splitName == null ? "" : "&split_name=" + encode(splitName)
                + "&position=" + begin;
        // The encoded record id is sent twice, as recordid and as msgid.
        write(output, "GET /download?recordid=" + record
                + "&metadatatype=" + encode(category) + "&metadataid=" + encode(metadataId)
                + "&filetype=raw&msgid=" + record + query + split + " HTTP/1.1\r\n"
                + "Accept-Ranges: bytes\r\nConnection: Close\r\nHost: "
                + typedHost + ':' + port + "\r\nUser-Agent: okhttp/4.10.0\r\n\r\n");
    }

    /** Returns only the fixed SHAREit download fields, each exactly once. */
    static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> fields = new HashMap<>();
        // A limit of 7 still tells more than five pairs apart, and five is the most allowed; an
        // empty query gives one empty piece that fails the '=' check.
        String[] values = rawQuery.split("&", 7);
        if (values.length > 5) throw new IOException("Unexpected download fields");
        for (String value : values) {
            int equals = value.indexOf('=');
            // A pair with no '=' or with an empty name is malformed.
            if (equals <= 0) throw new IOException("Malformed download query");
            String name = value.substring(0, equals);
            if (fields.put(name, decode(value.substring(equals + 1))) != null) {
                throw new IOException("Duplicate download field");
            }
        }
        return fields;
    }

    private static String decode(String value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '%') {
                // Two characters must follow '%': a trailing "%4" is incomplete, while "%41"
                // decodes to the byte 0x41.
                if (index + 2 >= value.length()) throw new IOException("Incomplete percent escape");
                int high = Character.digit(value.charAt(index + 1), 16);
                index += 2;
                int low = Character.digit(value.charAt(index), 16);
                if (high < 0 || low < 0) throw new IOException("Invalid percent escape");
                bytes.write((high << 4) | low);
            } else if (character < '!' || character > '~') {
                throw new IOException("Invalid request target");
            } else {
                bytes.write(character == '+' ? ' ' : character);
            }
        }
        // The escaped bytes are reassembled and then strictly decoded, so invalid UTF-8 throws
        // instead of being replaced.
        return StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
    }

    /**
     * Returns false when the response has no Content-Length, true when the length equals expected,
     * and throws for any other length.
     */
    boolean checkDownload(long expected) throws IOException {
        long size = downloadLength();
        if (size < 0) return false;
        if (size != expected) throw new IOException("Download length differs from offer");
        return true;
    }

    long downloadLength() throws IOException {
        // Only a whole, unencoded body is accepted: status 200 over HTTP/1.0 or 1.1, no transfer
        // encoding or range, and content encoding absent or identity.
        if (!firstLine.matches("HTTP/1\\.[01] 200( [^\\r\\n]*)?")
                || headers.containsKey("transfer-encoding")
                || headers.containsKey("content-range")
                || !"identity".equalsIgnoreCase(headers.getOrDefault(
                        "content-encoding", "identity"))) {
            throw new IOException("Expected a complete, unencoded download response");
        }
        String value = headers.get("content-length");
        return value == null ? -1 : number(value);
    }

    static long number(String value) throws IOException {
        // Nineteen digits can still exceed Long.MAX_VALUE, as with "9999999999999999999", which
        // Long.parseLong rejects with NumberFormatException.
        if (!value.matches("[0-9]{1,19}")) throw new IOException("Invalid byte count");
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException exception) {
            throw new IOException("Byte count too large", exception);
        }
    }

    static void response(OutputStream output, int code, long length, String extra)
            throws IOException {
        // The reason phrase repeats the code, as in "HTTP/1.1 404 404"; extra goes before the
        // final CRLF, so it must be empty or complete header lines each ending in CRLF.
        write(output, "HTTP/1.1 " + code + ' ' + code + "\r\nConnection: Close\r\n"
                + "Content-Length: " + length + "\r\n" + extra + "\r\n");
    }

    private static void write(OutputStream output, String value) throws IOException {
        output.write(value.getBytes(StandardCharsets.US_ASCII));
    }
}
