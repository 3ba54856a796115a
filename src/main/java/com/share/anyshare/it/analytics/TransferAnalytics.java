/*
 * Builds analytics events for a file-sharing flow and logs them through Firebase Analytics. Each
 * Event constant fixes an ordered list of parameter names, and callers pass values to record in
 * that same order. payload checks the count and types, drops nulls and turns the values into a
 * Bundle. Numeric fields become longs, and text fields must be non-empty and at most 100 code
 * points, with file names cleaned first. The static helpers below produce values for those fields:
 * enum codes, random IDs, file types, package names and short token fingerprints.
 */
package com.share.anyshare.it.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public final class TransferAnalytics {
    /**
     * Code-point cap for cleaned file names. safePackageName also applies it as a plain char
     * count, which matches here because it accepts only ASCII.
     */
    private static final int MAX_FILE_NAME_CODE_POINTS = 100;

    private TransferAnalytics() {
    }

    /**
     * The constructor arguments of each constant are its parameter names in order. Constants with
     * no arguments accept zero values.
     */
    public enum Event {
        HOME_SEND_CLICK,
        HOME_RECEIVE_CLICK,
        HOME_HISTORY_CLICK,
        HOME_INVITE_CLICK,
        HOME_SETTINGS_CLICK,
        SEND_ANDROID_CLICK,
        SEND_IOS_CLICK,
        SEND_PC_CLICK,
        RECEIVE_ANDROID_CLICK,
        RECEIVE_PC_CLICK,
        WEB_HOTSPOT_CLICK("direction"),
        WEB_WIFI_CLICK("direction"),
        SEND_SUBMIT("submit_kind", "file_count"),
        PERMISSION_CHECK("permission", "result"),
        PERMISSION_REQUEST("permission"),
        PERMISSION_RESULT("permission", "result"),
        SYSTEM_CHECK("condition", "result"),
        SELECTION_RESULT("stage", "result", "error_code", "file_count"),
        SCAN_CLICK,
        SCAN_START,
        QR_RESULT("result", "error_code", "reject_reason"),
        FIND_DEVICE_CLICK,
        DISCOVERY_STATE("state", "error_code",
                "ptr_count", "txt_count", "accepted_count", "rejected_domain_count",
                "rejected_address_count", "rejected_size_count", "rejected_app_count",
                "rejected_schema_count", "rejected_self_count", "rejected_endpoint_count",
                "rejected_token_count", "rejected_network_count", "rejected_peer_count",
                "rejected_field_count", "rejected_other_count"),
        DEVICE_SELECT_CLICK,
        RECEIVE_READY("state", "error_code"),
        RECEIVE_ADVERTISEMENT("state", "error_code", "transport_mode"),
        WEB_SESSION_STATE("connection_id", "transport_mode", "state", "error_code"),
        CONNECT_RESULT("connection_id", "connection_method", "state", "error_stage", "error_code",
                "transport_mode", "peer_type", "session_correlation_id",
                "termination_type", "cancel_initiator", "first_error_code",
                "error_before_cancel", "tracking_version"),
        PEER_IDENTIFIED("connection_id", "peer_kind", "peer_app_id", "identity_source", "identity_status",
                "identity_reason", "tracking_version", "peer_type", "transport_mode", "session_correlation_id"),
        SEND_START("connection_id", "batch_id", "file_count", "retry_count", "transport_mode", "file_size"),
        SEND_FILE_DETAIL("connection_id", "transport_mode", "batch_id", "file_name", "file_type", "file_size", "app_package_name"),
        RECEIVE_FILE_DETAIL("connection_id", "transport_mode", "batch_id", "file_name", "file_type", "file_size", "app_package_name"),
        SEND_PROGRESS("batch_id", "progress_bucket", "retry_count", "transport_mode"),
        SEND_RESULT("connection_id", "batch_id", "result", "file_count", "success_count",
                "failed_count", "cancelled_count", "error_code", "success_scope",
                "retry_count", "transport_mode", "termination_type", "cancel_initiator",
                "cancel_reason", "first_error_code", "error_before_cancel",
                "peer_app_id", "identity_status", "recovered", "tracking_version"),
        CANCEL_SEND_CLICK("connection_id", "batch_id", "retry_count", "cancel_scope", "file_id",
                "cancel_reason", "tracking_version"),
        RECEIVE_START("connection_id", "batch_id", "file_count", "retry_count", "transport_mode"),
        RECEIVE_PROGRESS("batch_id", "progress_bucket", "retry_count", "transport_mode"),
        RECEIVE_RESULT("connection_id", "batch_id", "result", "file_count", "success_count",
                "failed_count", "cancelled_count", "error_code", "success_scope",
                "retry_count", "transport_mode", "termination_type", "cancel_initiator",
                "cancel_reason", "first_error_code", "error_before_cancel",
                "peer_app_id", "identity_status", "recovered", "tracking_version"),
        CANCEL_RECEIVE_CLICK("connection_id", "batch_id", "retry_count", "cancel_scope", "file_id",
                "cancel_reason", "tracking_version"),
        RETRY_CLICK("batch_id", "retry_count"),
        RETRY_PREPARE_RESULT("result", "error_code"),
        FLOW_EXIT("stage", "exit_reason", "exit_context", "requirement", "error_code",
                "connection_id", "tracking_version"),
        CONNECTION_END("connection_id", "result", "error_code", "termination_type",
                "cancel_initiator", "cancel_reason", "first_error_code", "error_before_cancel",
                "tracking_version"),
        COMPLETION_VIEW("connection_id", "result");

        private final String eventName;
        private final String[] fields;

        Event(String... fields) {
            // For example, SEND_START becomes "sl_send_start". Locale.ROOT keeps the lowercasing
            // the same whatever the device locale is.
            this.eventName = "sl_" + name().toLowerCase(Locale.ROOT);
            this.fields = fields;
        }

        public String eventName() { return eventName; }

        /**
         * values[i] belongs to fields[i]. For example, PERMISSION_REQUEST with one value "camera"
         * yields a Bundle holding permission="camera". A null value is skipped, so that parameter
         * is left out of the Bundle instead of failing.
         */
        Bundle payload(Object[] values) {
            if (fields.length != values.length) {
                throw new IllegalArgumentException("Incorrect parameter count for " + eventName);
            }
            Bundle output = new Bundle();
            for (int i = 0; i < fields.length; i++) {
                String field = fields[i];
                Object value = values[i];
                if (value == null) continue;
                if (isNumericField(field)) {
                    // Only Integer and Long pass, so a Short, Double or Boolean throws, and so
                    // does any negative number. A retry_count of 2 is stored as long 2, while -1
                    // throws.
                    if (!(value instanceof Integer) && !(value instanceof Long)
                            || ((Number) value).longValue() < 0) {
                        throw new IllegalArgumentException("Invalid numeric field " + field);
                    }
                    output.putLong(field, ((Number) value).longValue());
                } else {
                    if (!(value instanceof String)) {
                        throw new IllegalArgumentException("Invalid text field " + field);
                    }
                    String text = (String) value;
                    // File names are shortened before the length check, so an over-long name is
                    // truncated instead of rejected. Any other text field over the limit throws.
                    if ("file_name".equals(field)) text = safeFileName(text);
                    // Length is counted in code points, so a surrogate-pair emoji counts as one.
                    if (text.isEmpty() || text.codePointCount(0, text.length()) > 100) {
                        throw new IllegalArgumentException("Invalid text field " + field);
                    }
                    output.putString(field, text);
                }
            }
            return output;
        }

        /**
         * Fields are classified by name alone. For example, file_count, file_size and
         * success_count are numeric, while connection_id and result are text. Because recovered is
         * numeric, it must be given as a non-negative Integer or Long, not a Boolean.
         */
        private static boolean isNumericField(String field) {
            return field.endsWith("_count") || field.endsWith("_size")
                    || field.endsWith("_bytes") || "progress_bucket".equals(field)
                    || "retry_count".equals(field)
                    || "tracking_version".equals(field)
                    || "recovered".equals(field);
        }
    }

    /**
     * Has the same shape as the static record but without the Context, so a lambda can capture a
     * Context and forward to it.
     */
    @FunctionalInterface
    public interface Recorder {
        void record(Event event, Object... values);
    }

    /**
     * A null context drops the event silently. IllegalArgumentException from payload is a
     * RuntimeException, so bad parameters are caught here as well; the event is not sent and only
     * a warning is written. The inner catch keeps a failing Log.w from escaping too.
     */
    public static void record(Context context, Event event, Object... values) {
        if (context == null) return;
        try {
            FirebaseAnalytics.getInstance(context.getApplicationContext())
                    .logEvent(event.eventName(), event.payload(values));
        } catch (RuntimeException | LinkageError ignored) {
            try {
                Log.w("ShareLiteTransferStats", "Unable to record " + event.eventName());
            } catch (RuntimeException ignored2) {
            }
        }
    }

    /**
     * For example, an enum constant NETWORK_LOST gives "network_lost".
     */
    public static String code(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns a new random 36-character UUID string on each call, which fits within the 100
     * code-point text limit.
     */
    public static String id() { return UUID.randomUUID().toString(); }

    public static String safeFileName(String fileName) {
        if (fileName == null) return "unknown";
        // Keeps only the text after the last '/' or '\'. If neither appears, the max is -1 and the
        // +1 gives 0, so the whole string is kept. For example, "dir\a.txt" becomes "a.txt".
        fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'),
                fileName.lastIndexOf('\\')) + 1);
        StringBuilder safe = new StringBuilder(fileName.length());
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            // Drop control characters and bidirectional embedding/isolate marks
            if (Character.isISOControl(c) || c >= 0x202A && c <= 0x202E
                    || c >= 0x2066 && c <= 0x2069) continue;
            safe.append(c);
        }
        // Trimming happens after filtering, so a name that is only spaces, control marks or a path
        // ending in '/' comes out empty and returns "unknown".
        fileName = safe.toString().trim();
        if (fileName.isEmpty()) return "unknown";
        int total = fileName.codePointCount(0, fileName.length());
        if (total <= MAX_FILE_NAME_CODE_POINTS) return fileName;

        // Too long: keep the extension and the tail of the base name
        int extensionIndex = fileName.lastIndexOf('.');
        // An extension needs a dot that is neither first nor last. Names like ".bashrc" or "name."
        // skip this branch and take the plain tail cut below.
        if (extensionIndex > 0 && extensionIndex < fileName.length() - 1) {
            String extension = fileName.substring(extensionIndex);
            int extensionLength = extension.codePointCount(0, extension.length());
            int baseLength = fileName.codePointCount(0, extensionIndex);
            // Example: a 120 code-point base with ".pdf" (4) gives allowedBase 96. The code drops
            // the first 24 code points of the base and returns the last 96 plus ".pdf", which is
            // 100 in total.
            int allowedBase = MAX_FILE_NAME_CODE_POINTS - extensionLength;
            if (allowedBase > 0 && baseLength > allowedBase) {
                String truncatedBase = fileName.substring(0, extensionIndex);
                return truncatedBase.substring(truncatedBase.offsetByCodePoints(0,
                        baseLength - allowedBase)) + extension;
            }
            // This line is reached only when the extension alone is 100 or more code points.
            // Exactly 100 returns the extension by itself, and a longer one falls through to the
            // tail cut.
            if (extensionLength <= MAX_FILE_NAME_CODE_POINTS) return extension;
        }
        // Keeps the last 100 code points. offsetByCodePoints makes sure the cut never splits a
        // surrogate pair.
        return fileName.substring(fileName.offsetByCodePoints(0,
                total - MAX_FILE_NAME_CODE_POINTS));
    }

    /**
     * Matching ignores case, so "PHOTO.JPG" gives "image". No dot or a trailing dot gives
     * "unknown", and an unlisted extension gives "other". Paths are not stripped first, so a dot
     * in a directory name can produce "other".
     */
    public static String fileType(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) return "unknown";
        switch (name.substring(dot + 1)) {
            case "jpg": case "jpeg": case "png": case "gif": case "webp":
            case "bmp": case "heic": case "heif": return "image";
            case "mp4": case "avi": case "mkv": case "mov": case "webm":
            case "m4v": case "3gp": return "video";
            case "mp3": case "wav": case "ogg": case "flac": case "m4a":
            case "aac": case "opus": case "amr": return "audio";
            case "apk": return "apk";
            case "pdf": case "doc": case "docx": case "xls": case "xlsx":
            case "ppt": case "pptx": case "txt": case "csv": case "rtf":
            case "md": case "epub": case "html": case "xml": case "json":
                return "document";
            case "zip": case "rar": case "7z": case "tar": case "gz":
            case "bz2": case "xz": return "archive";
            default: return "other";
        }
    }

    /**
     * Returns true for null, empty and the listed codes. Matching is exact and case-sensitive, so
     * "Disconnected" returns false.
     */
    public static boolean isAmbiguousErrorCode(String code) {
        return code == null || code.isEmpty()
                || "disconnected".equals(code)
                || "interrupted".equals(code)
                || "transfer_failed".equals(code)
                || "transfer_io".equals(code)
                || "connection_closed".equals(code)
                || "network_lost".equals(code)
                || "unknown".equals(code);
    }

    /**
     * The trimmed name passes only if it is 1 to 100 characters long and uses nothing but ASCII
     * letters, digits, '.' and '_'. For example, "com.example.app" is returned as is, while
     * "com.example-app" gives "unknown".
     */
    public static String safePackageName(String packageName) {
        if (packageName == null) return "unknown";
        packageName = packageName.trim();
        if (packageName.isEmpty() || packageName.length() > MAX_FILE_NAME_CODE_POINTS) {
            return "unknown";
        }
        for (int i = 0; i < packageName.length(); i++) {
            char c = packageName.charAt(i);
            if (!(c >= 'a' && c <= 'z') && !(c >= 'A' && c <= 'Z')
                    && !(c >= '0' && c <= '9') && c != '.' && c != '_') {
                return "unknown";
            }
        }
        return packageName;
    }

    /**
     * Null or empty input returns null, which payload then leaves out. The digest is SHA-256 over
     * the token's UTF-8 bytes, and only its first 8 bytes are kept, as 16 lowercase hex
     * characters.
     */
    public static String sessionFingerprint(String sessionToken) {
        if (sessionToken == null || sessionToken.isEmpty()) return null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(sessionToken.getBytes(StandardCharsets.UTF_8));
            // Hex of the first 8 digest bytes
            StringBuilder output = new StringBuilder(16);
            // The & 0xff turns a signed byte into 0 to 255, so byte -1 prints as "ff" instead of a
            // sign-extended value.
            for (int i = 0; i < 8; i++) {
                output.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
            }
            return output.toString();
        } catch (NoSuchAlgorithmException ignored) {
            return null;
        }
    }

}
