/*
 * Rejects unsafe relative destination paths by throwing IOException: empty or too long, absolute,
 * containing a backslash, a colon or a control character, more than 128 segments, a reserved first
 * segment, or an empty, "." or ".." segment. A path that passes returns normally.
 */
package com.share.anyshare.it.transfer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Validates a platform-neutral relative destination path. */
public final class TransferPath {
  private TransferPath() {}

  public static void validateRelativePath(String path) throws IOException {
    // The 4096 limit counts UTF-8 bytes rather than chars, so 2000 three-byte characters (6000
    // bytes) fail.
    if (path == null || path.isEmpty()
        || path.getBytes(StandardCharsets.UTF_8).length > 4096) {
      throw new IOException("Unsafe relative destination path");
    }
    if (path.startsWith("/") || path.indexOf('\\') >= 0 || path.indexOf(':') >= 0) {
      throw new IOException("Unsafe relative destination path");
    }
    for (int i = 0; i < path.length(); i++) {
      if (path.charAt(i) < 0x20 || path.charAt(i) == 0x7f) {
        throw new IOException("Control character in destination path");
      }
    }
    // Limit -1 keeps trailing empty strings, so "a/" yields a trailing empty segment that the loop
    // below rejects, just like "a//b".
    String[] segments = path.split("/", -1);
    if (segments.length > 128 || ".sharein-partials".equals(segments[0])) {
      throw new IOException("Reserved or excessively nested destination path");
    }
    for (String segment : segments) {
      if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
        throw new IOException("Destination path traversal is prohibited");
      }
    }
  }
}
