/*
 * Decides whether a history record's file can be opened normally, and picks a MIME type from a
 * file name for the view intent. evaluate accepts only received records, while evaluateCompleted
 * accepts sent or received ones; both report a single Outcome from ordered checks on status and on
 * the file on disk. mimeType matches the end of the lowercased name against a fixed table and
 * falls back to a generic binary type. viewIntentFlags supplies the permission flag that goes with
 * the view intent.
 */
package com.share.anyshare.it.history;

import android.content.Intent;

import java.io.File;
import java.util.Locale;

public final class HistoryFileOpenPolicy {
    public enum Outcome {
        READY,
        NOT_RECEIVED,
        NOT_COMPLETED,
        FILE_NOT_FOUND,
        SPECIAL_FILE_PENDING
    }

    private HistoryFileOpenPolicy() {
    }

    /**
     * A null record, or one that was sent rather than received, yields NOT_RECEIVED before the
     * file is looked at.
     */
    public static Outcome evaluate(TransferRecord record, File file) {
        if (record == null || !"RECEIVE".equals(record.direction)) {
            return Outcome.NOT_RECEIVED;
        }
        return evaluateCompleted(record, file);
    }

    /** Evaluates a completed History record of either direction. */
    public static Outcome evaluateCompleted(TransferRecord record, File file) {
        if (!isKnownDirection(record)) {
            return Outcome.NOT_RECEIVED;
        }
        // Status must be exactly "COMPLETED"; any other value, including null, gives
        // NOT_COMPLETED.
        if (!"COMPLETED".equals(record.status)) {
            return Outcome.NOT_COMPLETED;
        }
        if (file == null || !file.exists()) {
            return Outcome.FILE_NOT_FOUND;
        }
        // Directories and .apk or .vcf files are caught before the readability check, so an
        // unreadable "Contacts.VCF" still gives SPECIAL_FILE_PENDING rather than FILE_NOT_FOUND.
        if (file.isDirectory() || isSpecialExtension(file.getName())) {
            return Outcome.SPECIAL_FILE_PENDING;
        }
        // Reached only by existing entries that are neither directories nor special files, such as
        // unreadable regular files or entries that are not regular files.
        if (!file.isFile() || !file.canRead()) {
            return Outcome.FILE_NOT_FOUND;
        }
        return Outcome.READY;
    }

    /**
     * True only for received, completed, readable regular files without a special extension.
     */
    public static boolean isOrdinaryOpenable(TransferRecord record, File file) {
        return evaluate(record, file) == Outcome.READY;
    }

    public static String mimeType(String name) {
        // A null name becomes "" and so maps to the fallback type. Matching is by suffix in table
        // order, and the first hit wins. "photo.JPG" becomes "photo.jpg" and gives image/jpeg, and
        // "data.tar.gz" ends with ".gz", not ".tar", so it gives application/gzip.
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (hasExtension(lower, ".txt", ".log")) {
            return "text/plain";
        }
        if (hasExtension(lower, ".csv")) {
            return "text/csv";
        }
        if (hasExtension(lower, ".html", ".htm")) {
            return "text/html";
        }
        if (hasExtension(lower, ".xml")) {
            return "application/xml";
        }
        if (hasExtension(lower, ".json")) {
            return "application/json";
        }

        if (hasExtension(lower, ".png")) {
            return "image/png";
        }
        if (hasExtension(lower, ".jpg", ".jpeg")) {
            return "image/jpeg";
        }
        if (hasExtension(lower, ".webp")) {
            return "image/webp";
        }
        if (hasExtension(lower, ".gif")) {
            return "image/gif";
        }
        if (hasExtension(lower, ".bmp")) {
            return "image/bmp";
        }
        if (hasExtension(lower, ".heic")) {
            return "image/heic";
        }
        if (hasExtension(lower, ".heif")) {
            return "image/heif";
        }
        if (hasExtension(lower, ".svg")) {
            return "image/svg+xml";
        }

        if (hasExtension(lower, ".mp3")) {
            return "audio/mpeg";
        }
        if (hasExtension(lower, ".m4a")) {
            return "audio/mp4";
        }
        if (hasExtension(lower, ".aac")) {
            return "audio/aac";
        }
        if (hasExtension(lower, ".wav")) {
            return "audio/wav";
        }
        if (hasExtension(lower, ".ogg", ".opus")) {
            return "audio/ogg";
        }
        if (hasExtension(lower, ".flac")) {
            return "audio/flac";
        }
        if (hasExtension(lower, ".mid", ".midi")) {
            return "audio/midi";
        }
        if (hasExtension(lower, ".amr")) {
            return "audio/amr";
        }

        // Audio suffixes are checked first, but ".m4a" never ends a ".mp4" or ".m4v" name, so the
        // audio/mp4 and video/mp4 entries do not collide.
        if (hasExtension(lower, ".mp4", ".m4v")) {
            return "video/mp4";
        }
        if (hasExtension(lower, ".mov")) {
            return "video/quicktime";
        }
        if (hasExtension(lower, ".avi")) {
            return "video/x-msvideo";
        }
        if (hasExtension(lower, ".mkv")) {
            return "video/x-matroska";
        }
        if (hasExtension(lower, ".webm")) {
            return "video/webm";
        }
        if (hasExtension(lower, ".3gp", ".3gpp")) {
            return "video/3gpp";
        }
        if (hasExtension(lower, ".flv")) {
            return "video/x-flv";
        }

        if (hasExtension(lower, ".pdf")) {
            return "application/pdf";
        }
        if (hasExtension(lower, ".doc")) {
            return "application/msword";
        }
        // ".docx" does not end with ".doc", so the two Word entries cannot shadow each other; the
        // same holds for the spreadsheet and presentation pairs.
        if (hasExtension(lower, ".docx")) {
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }
        if (hasExtension(lower, ".xls")) {
            return "application/vnd.ms-excel";
        }
        if (hasExtension(lower, ".xlsx")) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        if (hasExtension(lower, ".ppt")) {
            return "application/vnd.ms-powerpoint";
        }
        if (hasExtension(lower, ".pptx")) {
            return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        }
        if (hasExtension(lower, ".epub")) {
            return "application/epub+zip";
        }
        if (hasExtension(lower, ".mobi")) {
            return "application/x-mobipocket-ebook";
        }

        if (hasExtension(lower, ".zip")) {
            return "application/zip";
        }
        if (hasExtension(lower, ".rar")) {
            return "application/vnd.rar";
        }
        if (hasExtension(lower, ".7z")) {
            return "application/x-7z-compressed";
        }
        if (hasExtension(lower, ".tar")) {
            return "application/x-tar";
        }
        if (hasExtension(lower, ".gz")) {
            return "application/gzip";
        }

        // Any name without a listed suffix gets this type, including one with no dot such as
        // "README".
        return "application/octet-stream";
    }

    private static boolean isKnownDirection(TransferRecord record) {
        return record != null && ("SEND".equals(record.direction)
                || "RECEIVE".equals(record.direction));
    }

    /**
     * Each listed extension includes its dot, so a bare name like "mp3" matches nothing.
     */
    private static boolean hasExtension(String lower, String... extensions) {
        for (String extension : extensions) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSpecialExtension(String name) {
        // Uses the same Locale.ROOT lowercasing as mimeType, so the check ignores case.
        String lower = name == null ? "" : name.toLowerCase(java.util.Locale.ROOT);
        return lower.endsWith(".apk") || lower.endsWith(".vcf");
    }

    /** Grants read access to the content URI of a view intent. */
    public static int viewIntentFlags() {
        return Intent.FLAG_GRANT_READ_URI_PERMISSION;
    }
}
