package com.share.anyshare.it.webshare;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Immutable HTTP response with text, byte, and file range bodies. */
public final class WebReply {
  /** HTTP status code. */
  public final int status;

  /** Immutable response headers that contain no CR, LF, or NUL characters. */
  public final Map<String, String> headers;

  /** Exact body length, or {@code -1} when unknown. */
  public final long contentLength;

  /** Body writer. */
  public final Body body;

  public WebReply(
      final int status,
      final Map<String, String> headers,
      final long contentLength,
      final Body body) {
    if (status < 100 || status > 599) {
      throw new IllegalArgumentException("Invalid HTTP status");
    }
    if (contentLength < -1) {
      throw new IllegalArgumentException("Content length must be -1 or nonnegative");
    }
    this.status = status;
    this.headers = immutableHeaders(headers);
    this.contentLength = contentLength;
    this.body = Objects.requireNonNull(body, "Reply body required");
  }

  /** Creates a fixed-length response from a copy of a byte array. */
  public static WebReply bytes(
      final int status,
      final Map<String, String> headers,
      final byte[] value) {
    Objects.requireNonNull(value, "Response bytes required");
    final byte[] copy = value.clone();
    return new WebReply(status, headers, copy.length, output -> output.write(copy));
  }

  /** Creates a fixed-length UTF-8 response. */
  public static WebReply text(
      final int status,
      final Map<String, String> headers,
      final String value) {
    Objects.requireNonNull(value, "Response text required");
    return bytes(status, headers, value.getBytes(StandardCharsets.UTF_8));
  }

  /** Creates a zero-length response. */
  public static Body emptyBody() {
    return output -> {
    };
  }

  /** Streams a checked file range without buffering the whole file in memory. */
  public static Body fileRange(
      final File file,
      final long offset,
      final long length) throws IOException {
    return fileRange(file, offset, length, null);
  }

  /**
   * Streams one checked range and reports its progress and outcome.
   *
   * @param file source file
   * @param offset first byte offset
   * @param length exact streaming length
   * @param control transfer controller, or null
   */
  public static Body fileRange(
      final File file,
      final long offset,
      final long length,
      final WebTransferControl control) throws IOException {
    Objects.requireNonNull(file, "Response file required");
    if (offset < 0 || length < 0 || offset > file.length() - length) {
      throw new IllegalArgumentException("Invalid file range");
    }
    final var source = file.getCanonicalFile();
    return output -> {
      try {
        streamFile(source, offset, length, output, control);
      } catch (final IOException | RuntimeException | Error error) {
        if (control != null) {
          control.fail("transfer_io");
        }
        throw error;
      }
    };
  }

  private static void streamFile(
      final File source,
      final long offset,
      final long length,
      final OutputStream output,
      final WebTransferControl control) throws IOException {
    if (control != null) {
      control.checkActive();
    }
    try (final var input = new RandomAccessFile(source, "r")) {
      input.seek(offset);
      long remaining = length;
      final var buffer = new byte[8192];
      while (remaining > 0) {
        if (control != null) {
          control.checkActive();
        }
        final int request = (int) Math.min(buffer.length, remaining);
        final int read = input.read(buffer, 0, request);
        if (read < 0) {
          throw new EOFException("Selected file changed while streaming");
        }
        output.write(buffer, 0, read);
        remaining -= read;
        if (control != null) {
          control.recordBytes(read);
        }
      }
    }
    output.flush();
    if (control != null) {
      control.complete();
    }
  }

  private static Map<String, String> immutableHeaders(
      final Map<String, String> headers) {
    Objects.requireNonNull(headers, "Response headers required");
    final Map<String, String> result = new LinkedHashMap<>();
    for (final Map.Entry<String, String> entry : headers.entrySet()) {
      final String name = Objects.requireNonNull(entry.getKey(), "Header name required");
      final String value = Objects.requireNonNull(entry.getValue(), "Header value required");
      if (!isSafeHeader(name) || !isSafeHeader(value) || name.indexOf(':') >= 0) {
        throw new IllegalArgumentException("Unsafe HTTP header");
      }
      result.put(name, value);
    }
    return Collections.unmodifiableMap(result);
  }

  private static boolean isSafeHeader(final String value) {
    for (int index = 0; index < value.length(); ++index) {
      final char character = value.charAt(index);
      if (character == '\r' || character == '\n' || character == '\u0000') {
        return false;
      }
    }
    return true;
  }

  /** Writes one response body to an output stream. */
  public interface Body {
    void writeTo(OutputStream output) throws IOException;
  }
}
