package com.share.anyshare.it.webshare;

/**
 * Parses and clamps a single HTTP byte range against an entity length.
 */
public final class ByteRange {

    /** Position of the first byte in the range. */
    public final long start;
    /** Number of bytes in the range. */
    public final long length;
    /** Inclusive position of the final byte. */
    public final long endInclusive;

    private ByteRange(long start, long length, long endInclusive) {
        this.start = start;
        this.length = length;
        this.endInclusive = endInclusive;
    }

    /**
     * Parses a header against {@code totalLength}; a missing header selects the whole entity.
     *
     * @throws RangeNotSatisfiableException when a byte range can select no byte of the entity
     * @throws IllegalArgumentException when the header is malformed, uses another unit or lists multiple ranges
     */
    public static ByteRange parse(String header, long totalLength) {
        if (totalLength < 0) throw new IllegalArgumentException("totalLength must not be negative");
        // For an entity of length 0 this gives start 0, length 0 and endInclusive -1.
        if (header == null) return new ByteRange(0, totalLength, totalLength - 1);

        String trimmed = trimOws(header);
        if (trimmed.isEmpty()) throw new IllegalArgumentException("empty Range header");
        // The unit match ignores case, so "Bytes=0-9" is accepted.
        if (!trimmed.regionMatches(true, 0, "bytes=", 0, "bytes=".length())) {
            throw new IllegalArgumentException("unsupported range unit");
        }
        // Any comma is rejected, even a trailing one such as "bytes=0-9,".
        if (trimmed.indexOf(',') >= 0) {
            throw new IllegalArgumentException("multiple byte ranges are not supported");
        }

        String spec = trimmed.substring("bytes=".length());
        int hyphen = spec.indexOf('-');
        // Exactly one hyphen is allowed, so a negative value like "bytes=--5" is malformed.
        if (hyphen < 0 || hyphen != spec.lastIndexOf('-')) {
            throw new IllegalArgumentException("malformed byte range");
        }

        String startText = spec.substring(0, hyphen);
        String endText = spec.substring(hyphen + 1);
        // The suffix form "-N" selects the last N bytes. For 1000 bytes, "bytes=-500" gives
        // 500..999. For 200 bytes it gives the whole entity, 0..199.
        if (startText.isEmpty()) {
            long suffix = parseDecimal(endText);
            if (suffix == 0 || totalLength == 0) {
                throw new RangeNotSatisfiableException(totalLength);
            }
            long length = Math.min(suffix, totalLength);
            return new ByteRange(totalLength - length, length, totalLength - 1);
        }

        long start = parseDecimal(startText);
        // A start at or past the end is unsatisfiable, for example "bytes=1000-" on 1000 bytes.
        if (totalLength == 0 || start >= totalLength) {
            throw new RangeNotSatisfiableException(totalLength);
        }
        long end;
        if (endText.isEmpty()) {
            end = totalLength - 1;
        } else {
            end = parseDecimal(endText);
            // An end before the start counts as unsatisfiable, not malformed.
            if (end < start) throw new RangeNotSatisfiableException(totalLength);
            // The end is clamped to the last byte, so "bytes=0-5000" on 1000 bytes gives 0..999
            // with length 1000.
            end = Math.min(end, totalLength - 1);
        }
        return new ByteRange(start, end - start + 1, end);
    }

    private static long parseDecimal(String text) {
        if (text.isEmpty()) throw new IllegalArgumentException("malformed byte range");
        long value = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only ASCII digits are accepted, so signs and inner spaces are rejected.
            if (c < '0' || c > '9') throw new IllegalArgumentException("malformed byte range");
            int digit = c - '0';
            // Rejects exactly when value * 10 + digit would exceed Long.MAX_VALUE. Appending 7 to
            // 922337203685477580 gives MAX_VALUE, but appending 8 is rejected.
            if (value > (Long.MAX_VALUE - digit) / 10) {
                throw new IllegalArgumentException("byte range value overflows long");
            }
            value = value * 10 + digit;
        }
        return value;
    }

    /**
     * Only spaces and tabs are trimmed. Other whitespace stays and later fails parsing.
     */
    private static String trimOws(String text) {
        int start = 0;
        int end = text.length();
        while (start < end && (text.charAt(start) == ' ' || text.charAt(start) == '\t')) start++;
        while (end > start && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == '\t')) end--;
        return text.substring(start, end);
    }

    /** Raised when the requested byte range selects no byte of the entity. */
    public static final class RangeNotSatisfiableException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        public final long totalLength;

        RangeNotSatisfiableException(long totalLength) {
            super("range not satisfiable for length " + totalLength);
            this.totalLength = totalLength;
        }
    }
}
