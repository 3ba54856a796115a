package com.share.anyshare.it.webshare;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Streams a browser's multipart/form-data upload into the owned upload directory. The body is
 * read only up to the closing delimiter and never closed, because closing it closes the socket.
 */
public final class MultipartUpload {
    private static final int BUFFER_BYTES = 64 * 1024;
    private static final int MAX_PART_HEADER_BYTES = 8192;

    private MultipartUpload() {
    }

    /** One file part. file is null when the part was not kept on disk. */
    public static final class ReceivedFile {
        public final File file;
        public final String fileName;
        public final long bytes;
        public final String sha256;

        ReceivedFile(File file, String fileName, long bytes, String sha256) {
            this.file = file;
            this.fileName = fileName;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }

    /** The upload does not match its declaration; errorCode is a lowercase snake code. */
    public static final class ValidationException extends IOException {
        private static final long serialVersionUID = 1L;
        private final String errorCode;

        ValidationException(String errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        public String errorCode() {
            return errorCode;
        }
    }

    /**
     * Stores the first file part as a new direct child of uploadDir, named after the part's file
     * name, which must equal expectedName and carry exactly expectedSize bytes. Form fields are
     * skipped. Later file parts are read through but not kept, and then the stored file is
     * deleted too, so the list has one entry per file part and only a single part is ever kept.
     * The control counts each stored chunk and is completed only when exactly one file part was
     * stored. On any failure the partial file is deleted.
     */
    public static List<ReceivedFile> storeSingle(InputStream body, String boundary, File uploadDir,
                                                 String expectedName, long expectedSize,
                                                 WebTransferControl control)
            throws IOException {
        PartReader reader = new PartReader(body, boundary, control);
        List<ReceivedFile> received = new ArrayList<>();
        File stored = null;
        boolean success = false;
        try {
            // Whatever precedes the first delimiter is preamble and is discarded.
            reader.copyToDelimiter(OutputStream.nullOutputStream());
            while (reader.nextPart()) {
                String fileName = fileName(reader.readPartHeaders());
                if (fileName == null) {
                    // A form field, not a file.
                    reader.copyToDelimiter(OutputStream.nullOutputStream());
                    continue;
                }
                if (!received.isEmpty()) {
                    CountingSink skipped = new CountingSink(null, null, -1, null);
                    reader.copyToDelimiter(skipped);
                    received.add(new ReceivedFile(null, fileName, skipped.count, null));
                    continue;
                }
                if (!fileName.equals(expectedName)) {
                    throw new ValidationException("upload_name_mismatch",
                            "File name does not match the declaration");
                }
                if (fileName.equals(".") || fileName.equals("..")
                        || fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0) {
                    throw new ValidationException("upload_name_invalid",
                            "File name cannot be stored");
                }
                stored = newFile(uploadDir, fileName);
                MessageDigest digest = sha256();
                CountingSink sink;
                try (OutputStream out = new FileOutputStream(stored)) {
                    sink = new CountingSink(out, digest, expectedSize, control);
                    reader.copyToDelimiter(sink);
                }
                if (sink.count != expectedSize) {
                    throw new ValidationException("upload_size_mismatch",
                            "Stored bytes do not match the declared size");
                }
                received.add(new ReceivedFile(stored, stored.getName(), sink.count,
                        hex(digest.digest())));
            }
            if (received.size() == 1) {
                control.complete();
            } else if (stored != null) {
                // More than one file part: the upload is refused, so nothing is kept.
                received.set(0, new ReceivedFile(null, received.get(0).fileName,
                        received.get(0).bytes, received.get(0).sha256));
                stored.delete();
                stored = null;
            }
            success = true;
            return received;
        } finally {
            if (!success && stored != null) {
                stored.delete();
            }
        }
    }

    /**
     * A name already taken in uploadDir gets " (n)" before its extension, so an earlier upload is
     * never overwritten.
     */
    private static File newFile(File uploadDir, String fileName) throws IOException {
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        File candidate = new File(uploadDir, fileName);
        for (int n = 1; !candidate.createNewFile(); n++) {
            if (n > 9999) {
                throw new IOException("No free name for the uploaded file");
            }
            candidate = new File(uploadDir, base + " (" + n + ")" + extension);
        }
        return candidate;
    }

    /**
     * Returns the filename parameter of the Content-Disposition header, or null for a part
     * without one. Header lines are decoded as UTF-8.
     */
    private static String fileName(List<String> headers) {
        for (String header : headers) {
            int colon = header.indexOf(':');
            if (colon <= 0 || !header.substring(0, colon).trim()
                    .equalsIgnoreCase("Content-Disposition")) {
                continue;
            }
            String value = header.substring(colon + 1);
            int index = value.indexOf(';');
            while (index >= 0 && index < value.length()) {
                int equals = value.indexOf('=', index);
                if (equals < 0) {
                    return null;
                }
                String name = value.substring(index + 1, equals).trim();
                String parameter;
                int next;
                if (equals + 1 < value.length() && value.charAt(equals + 1) == '"') {
                    int close = value.indexOf('"', equals + 2);
                    if (close < 0) {
                        return null;
                    }
                    parameter = value.substring(equals + 2, close);
                    next = value.indexOf(';', close);
                } else {
                    next = value.indexOf(';', equals);
                    parameter = value.substring(equals + 1, next < 0 ? value.length() : next)
                            .trim();
                }
                if (name.toLowerCase(Locale.ROOT).equals("filename")) {
                    return parameter;
                }
                index = next;
            }
        }
        return null;
    }

    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IOException("SHA-256 unavailable", unavailable);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            text.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return text.toString();
    }

    /**
     * Writes to the file (when given), digests, counts and reports each chunk. A chunk that would
     * take the count past the declared size is refused as a size mismatch.
     */
    private static final class CountingSink extends OutputStream {
        private final OutputStream out;
        private final MessageDigest digest;
        private final long limit;
        private final WebTransferControl control;
        long count;

        CountingSink(OutputStream out, MessageDigest digest, long limit,
                     WebTransferControl control) {
            this.out = out;
            this.digest = digest;
            this.limit = limit;
            this.control = control;
        }

        @Override
        public void write(int value) throws IOException {
            write(new byte[] {(byte) value}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            if (length == 0) {
                return;
            }
            if (limit >= 0 && length > limit - count) {
                throw new ValidationException("upload_size_mismatch",
                        "Upload exceeds the declared size");
            }
            if (out != null) {
                out.write(bytes, offset, length);
            }
            if (digest != null) {
                digest.update(bytes, offset, length);
            }
            count += length;
            if (control != null) {
                control.recordBytes(length);
            }
        }
    }

    /**
     * Reads the body through one buffer and finds each "CRLF--boundary" delimiter in it. The
     * buffer starts with a CRLF so that a delimiter at the very start of the body is found too.
     */
    private static final class PartReader {
        private final InputStream in;
        private final byte[] delimiter;
        private final WebTransferControl control;
        private final byte[] buffer = new byte[BUFFER_BYTES];
        private int start;
        private int end;

        PartReader(InputStream in, String boundary, WebTransferControl control) {
            this.in = in;
            this.delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            this.control = control;
            buffer[0] = '\r';
            buffer[1] = '\n';
            end = 2;
        }

        /** Copies bytes up to the next delimiter into sink and consumes the delimiter. */
        void copyToDelimiter(OutputStream sink) throws IOException {
            while (true) {
                int found = indexOfDelimiter();
                if (found >= 0) {
                    sink.write(buffer, start, found - start);
                    start = found + delimiter.length;
                    return;
                }
                // Bytes that cannot begin a delimiter are passed on, the rest waits for more data.
                int safe = end - start - (delimiter.length - 1);
                if (safe > 0) {
                    sink.write(buffer, start, safe);
                    start += safe;
                }
                if (!fill()) {
                    throw new EOFException("Multipart body ended before its closing delimiter");
                }
            }
        }

        /**
         * After a delimiter: "--" closes the body and returns false; otherwise the rest of the
         * delimiter line (optional spaces or tabs, then CRLF) is consumed.
         */
        boolean nextPart() throws IOException {
            if (need(2) && buffer[start] == '-' && buffer[start + 1] == '-') {
                start += 2;
                return false;
            }
            while (need(1) && (buffer[start] == ' ' || buffer[start] == '\t')) {
                start++;
            }
            if (!need(2) || buffer[start] != '\r' || buffer[start + 1] != '\n') {
                throw new IOException("Malformed multipart delimiter line");
            }
            start += 2;
            return true;
        }

        /** Reads the part's header lines, decoded as UTF-8, up to the blank line ending them. */
        List<String> readPartHeaders() throws IOException {
            List<String> lines = new ArrayList<>();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int total = 0;
            while (true) {
                if (!need(2)) {
                    throw new EOFException("Multipart body ended inside part headers");
                }
                if (buffer[start] == '\r' && buffer[start + 1] == '\n') {
                    start += 2;
                    total += 2;
                    if (line.size() == 0) {
                        return lines;
                    }
                    lines.add(new String(line.toByteArray(), StandardCharsets.UTF_8));
                    line.reset();
                } else {
                    line.write(buffer[start++]);
                    total++;
                }
                if (total > MAX_PART_HEADER_BYTES) {
                    throw new IOException("Multipart part headers too large");
                }
            }
        }

        private boolean need(int count) throws IOException {
            while (end - start < count) {
                if (!fill()) {
                    return false;
                }
            }
            return true;
        }

        private int indexOfDelimiter() {
            int last = end - delimiter.length;
            for (int i = start; i <= last; i++) {
                int j = 0;
                while (j < delimiter.length && buffer[i + j] == delimiter[j]) {
                    j++;
                }
                if (j == delimiter.length) {
                    return i;
                }
            }
            return -1;
        }

        /** Moves the unread bytes to the front and reads more; false at the end of the body. */
        private boolean fill() throws IOException {
            control.checkActive();
            if (start > 0) {
                System.arraycopy(buffer, start, buffer, 0, end - start);
                end -= start;
                start = 0;
            }
            int read = in.read(buffer, end, buffer.length - end);
            if (read < 0) {
                return false;
            }
            end += read;
            return true;
        }
    }
}
