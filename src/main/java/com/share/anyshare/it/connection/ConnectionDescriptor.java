/*
 * Encodes and decodes the connection details shared through a QR code: a literal IP endpoint, a
 * 64-character hex token, network name and passphrase, and peer id and display name. Every
 * constructor path runs validate, so a built descriptor holds checked values. fromQrPayload turns
 * any rejection into a QrParseException naming the first failing check. Decoding bounds the size,
 * rejects nesting with a character scan, parses one flat object and reads the fields in a fixed
 * order. Addresses are parsed by hand into raw bytes, so no host name lookup happens.
 */
package com.share.anyshare.it.connection;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ConnectionDescriptor {
    /**
     * The limit is checked on both char count and UTF-8 byte count; the char check runs first, so
     * an oversized string is rejected before it is encoded.
     */
    private static final int VERSION = 1, MAX_PAYLOAD_BYTES = 8 * 1024;
    private static final String APPLICATION_ID = "com.share.anyshare.it";

    /**
     * Only the first failing check is reported, and the generic field readers can report
     * MISSING_FIELD or INVALID_FIELD_TYPE before a group's specific reason; a payload lacking
     * "token" yields MISSING_FIELD, not INVALID_TOKEN.
     */
    public enum QrRejectReason {
        MISSING_PAYLOAD("missing_payload"),
        PAYLOAD_TOO_LARGE("payload_too_large"),
        MALFORMED_JSON("malformed_json"),
        NOT_SHARE_LITE("not_share_lite"),
        UNSUPPORTED_SCHEMA("unsupported_schema"),
        INVALID_MODE("invalid_mode"),
        INVALID_ENDPOINT("invalid_endpoint"),
        INVALID_TOKEN("invalid_token"),
        INVALID_NETWORK_CREDENTIALS("invalid_network_credentials"),
        INVALID_PEER_METADATA("invalid_peer_metadata"),
        MISSING_FIELD("missing_field"),
        INVALID_FIELD_TYPE("invalid_field_type"),
        UNKNOWN("unknown");

        public final String wireValue;
        QrRejectReason(String wireValue) { this.wireValue = wireValue; }
    }

    /**
     * Extends JSONException so it fits fromQrPayload's declared throws clause; the message is the
     * same for every reason, so callers must read reason().
     */
    public static final class QrParseException extends JSONException {
        private final QrRejectReason reason;
        QrParseException(QrRejectReason reason) { super("Invalid connection code"); this.reason = reason; }
        public QrRejectReason reason() { return reason; }
    }

    public enum Mode {
        WIFI_DIRECT("wifi_direct"), LOCAL_HOTSPOT("local_hotspot");
        public final String wireValue;
        Mode(String value) { wireValue = value; }
        static Mode fromWire(String value) {
            for (Mode candidate : values()) if (candidate.wireValue.equals(value)) return candidate;
            throw new IllegalArgumentException("Invalid connection mode");
        }
    }

    public final Mode mode;
    public final String host, token, networkName, passphrase, peerId, displayName;
    public final int port;
    public final boolean highSpeed;

    /**
     * Defaults to WIFI_DIRECT, so the network name must pass the DIRECT- prefix rule.
     */
    public ConnectionDescriptor(String host, int port, String token, String networkName,
            String passphrase, String peerId, String displayName, boolean highSpeed) {
        this(host, port, token, networkName, passphrase, peerId, displayName, highSpeed, Mode.WIFI_DIRECT);
    }

    public ConnectionDescriptor(String host, int port, String token, String networkName,
            String passphrase, String peerId, String displayName, boolean highSpeed, Mode mode) {
        validate(host, port, token, networkName, passphrase, peerId, displayName, mode);
        this.host = host; this.port = port; this.token = token;
        this.networkName = networkName; this.passphrase = passphrase;
        this.peerId = peerId; this.displayName = displayName;
        this.highSpeed = highSpeed; this.mode = mode;
    }

    /**
     * highSpeed is not written, so a descriptor decoded from this payload always has highSpeed
     * false.
     */
    public String toQrPayload() {
        try { return new JSONObject().put("app", APPLICATION_ID).put("version", VERSION)
                .put("mode", mode.wireValue).put("host", host).put("port", port).put("token", token)
                .put("ssid", networkName).put("passphrase", passphrase)
                .put("peer", peerId).put("name", displayName).toString(); }
        catch (JSONException e) { throw new IllegalStateException("Unable to encode connection", e); }
    }

    /**
     * Goes through the full constructor, so an invalid passphrase throws IllegalArgumentException
     * and this descriptor is left unchanged.
     */
    public ConnectionDescriptor withPassphrase(String passphrase) {
        return new ConnectionDescriptor(host, port, token, networkName, passphrase,
                peerId, displayName, highSpeed, mode);
    }

    /**
     * A reject raised while decoding is rethrown as a new exception with the same reason, and any
     * escaping IllegalArgumentException becomes UNKNOWN; other runtime exceptions are not caught.
     */
    public static ConnectionDescriptor fromQrPayload(String payload) throws JSONException {
        try { return decodeQrPayload(payload); }
        catch (QrParseException e) { throw new QrParseException(e.reason()); }
        catch (IllegalArgumentException e) { throw new QrParseException(QrRejectReason.UNKNOWN); }
    }

    private static ConnectionDescriptor decodeQrPayload(String payload) throws QrParseException {
        if (payload == null || payload.isEmpty()) throw new QrParseException(QrRejectReason.MISSING_PAYLOAD);
        if (payload.length() > MAX_PAYLOAD_BYTES
                || payload.getBytes(StandardCharsets.UTF_8).length > MAX_PAYLOAD_BYTES) {
            throw new QrParseException(QrRejectReason.PAYLOAD_TOO_LARGE);
        }
        // Runs before the parser, so nested objects or arrays never reach JSONTokener.
        requireFlatPayload(payload);
        Object value; char trailing;
        // nextClean returns 0 only at end of input, so anything non-blank after the object, as in
        // {} {}, is rejected as MALFORMED_JSON.
        try { JSONTokener tokener = new JSONTokener(payload); value = tokener.nextValue();
            trailing = tokener.nextClean(); }
        catch (JSONException e) { throw new QrParseException(QrRejectReason.MALFORMED_JSON); }
        // A top-level array, string or number parses but is not a JSONObject, so it is rejected
        // too.
        if (!(value instanceof JSONObject) || trailing != 0) {
            throw new QrParseException(QrRejectReason.MALFORMED_JSON);
        }
        JSONObject object = (JSONObject) value;
        if (!APPLICATION_ID.equals(requiredText(object, "app"))) {
            throw new QrParseException(QrRejectReason.NOT_SHARE_LITE);
        }
        if (requiredInteger(object, "version") != VERSION) {
            throw new QrParseException(QrRejectReason.UNSUPPORTED_SCHEMA);
        }
        Mode mode;
        try { mode = Mode.fromWire(requiredText(object, "mode")); }
        catch (IllegalArgumentException e) { throw new QrParseException(QrRejectReason.INVALID_MODE); }
        String host = requiredText(object, "host");
        int port = requiredInteger(object, "port");
        if (!validEndpoint(host, port)) throw new QrParseException(QrRejectReason.INVALID_ENDPOINT);
        String token = requiredText(object, "token");
        if (!validToken(token)) throw new QrParseException(QrRejectReason.INVALID_TOKEN);
        String networkName = requiredText(object, "ssid"), passphrase = requiredText(object, "passphrase");
        try { validateNetworkCredentials(networkName, passphrase, mode); }
        catch (IllegalArgumentException e) {
            throw new QrParseException(QrRejectReason.INVALID_NETWORK_CREDENTIALS);
        }
        String peerId = requiredText(object, "peer"), displayName = requiredText(object, "name");
        if (!validPeerMetadata(peerId, displayName)) {
            throw new QrParseException(QrRejectReason.INVALID_PEER_METADATA);
        }
        try {
            return new ConnectionDescriptor(host, port, token, networkName, passphrase,
                    peerId, displayName, false, mode);
        } catch (IllegalArgumentException e) {
            throw new QrParseException(QrRejectReason.UNKNOWN);
        }
    }

    /**
     * A missing key makes get throw, reported as MISSING_FIELD; a present non-string value,
     * including a number or JSON null, is INVALID_FIELD_TYPE.
     */
    private static String requiredText(JSONObject object, String name) throws QrParseException {
        Object value;
        try { value = object.get(name); }
        catch (JSONException e) { throw new QrParseException(QrRejectReason.MISSING_FIELD); }
        if (value instanceof String) return (String) value;
        throw new QrParseException(QrRejectReason.INVALID_FIELD_TYPE);
    }

    /**
     * Tracks bracket depth outside string literals, skipping escaped characters inside them, and
     * rejects depth above one, a close before an open, or anything left open at the end. {"a":[1]}
     * fails at '[', while {"a":"[x]"} passes because those brackets sit inside a string.
     */
    private static void requireFlatPayload(String payload) throws QrParseException {
        int depth = 0; boolean inString = false, escaped = false;
        for (int index = 0; index < payload.length(); index++) {
            char value = payload.charAt(index);
            if (inString) {
                if (escaped) escaped = false;
                else if (value == '\\') escaped = true;
                else if (value == '"') inString = false;
            } else if (value == '"') inString = true;
            else if (value == '{' || value == '[') {
                if (++depth > 1) throw new QrParseException(QrRejectReason.MALFORMED_JSON);
            } else if (value == '}' || value == ']') {
                if (--depth < 0) throw new QrParseException(QrRejectReason.MALFORMED_JSON);
            }
        }
        if (inString || depth != 0) throw new QrParseException(QrRejectReason.MALFORMED_JSON);
    }

    /**
     * Only Integer or Long values are accepted; a Long outside int range, such as 4294967296, is
     * rejected as INVALID_FIELD_TYPE instead of being truncated.
     */
    private static int requiredInteger(JSONObject object, String name) throws QrParseException {
        Object value;
        try { value = object.get(name); }
        catch (JSONException e) { throw new QrParseException(QrRejectReason.MISSING_FIELD); }
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new QrParseException(QrRejectReason.INVALID_FIELD_TYPE);
        }
        long number = ((Number) value).longValue();
        if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
            throw new QrParseException(QrRejectReason.INVALID_FIELD_TYPE);
        }
        return (int) number;
    }

    private static void validate(String host, int port, String token, String network,
            String passphrase, String peer, String name, Mode mode) {
        if (!validEndpoint(host, port) || !validToken(token)) throw new IllegalArgumentException("Invalid connection endpoint");
        validateNetworkCredentials(network, passphrase, mode);
        if (!validPeerMetadata(peer, name)) throw new IllegalArgumentException("Invalid connection text");
    }

    /**
     * Needs literal IPv4 or IPv6 text and a port from 1 to 65535, and rejects wildcard and
     * multicast addresses; loopback passes. getByAddress gets bytes, not a name, so no lookup
     * occurs.
     */
    public static boolean validEndpoint(String address, int port) {
        byte[] raw = literalAddress(address);
        try {
            return raw != null && port >= 1 && port <= 0xffff
                    && !InetAddress.getByAddress(raw).isAnyLocalAddress()
                    && !InetAddress.getByAddress(raw).isMulticastAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Exactly 64 lowercase hex characters; uppercase hex or any other length fails.
     */
    static boolean validToken(String value) { return value != null && value.matches("[0-9a-f]{64}"); }
    /**
     * Peer id may be at most 256 UTF-8 bytes and display name at most 1024, both under
     * requireText's rules.
     */
    static boolean validPeerMetadata(String peer, String name) {
        try { requireText(peer, 256); requireText(name, 1024); return true; }
        catch (IllegalArgumentException e) { return false; }
    }
    static void validateNetworkCredentials(String network, String passphrase) {
        validateNetworkCredentials(network, passphrase, Mode.WIFI_DIRECT);
    }
    void validateNetworkCredentials() { validateNetworkCredentials(networkName, passphrase, mode); }

    /**
     * The network name must pass requireText within 32 UTF-8 bytes, and in WIFI_DIRECT mode it
     * must also start with DIRECT- and two ASCII letters or digits, so DIRECT-ab-Phone passes and
     * DIRECT-a fails. The passphrase must be 8 to 63 characters, each printable ASCII from space
     * to tilde. A null mode fails, and a null network fails first in requireText.
     */
    public static void validateNetworkCredentials(String network,
            String passphrase, Mode mode) {
        requireText(network, 32);
        if (mode == null || (mode == Mode.WIFI_DIRECT
                && !network.matches("DIRECT-[a-zA-Z0-9]{2}.*"))
                || passphrase == null || passphrase.length() < 8 || passphrase.length() > 63) {
            throw new IllegalArgumentException("Invalid connection credentials");
        }
        for (int index = 0; index < passphrase.length(); index++) {
            char value = passphrase.charAt(index);
            if (value < 32 || value > 126) {
                throw new IllegalArgumentException("Invalid connection credentials");
            }
        }
    }

    private static void requireText(String value, int maxBytes) {
        if (value == null || value.trim().isEmpty()
                || value.getBytes(StandardCharsets.UTF_8).length > maxBytes) {
            throw new IllegalArgumentException("Invalid connection text");
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (Character.isISOControl(character)) {
                throw new IllegalArgumentException("Invalid connection text");
            }
            if (Character.isHighSurrogate(character)) {
                index++;
                if (index >= value.length()
                        || !Character.isLowSurrogate(value.charAt(index))) {
                    throw new IllegalArgumentException("Invalid connection text");
                }
            } else if (Character.isLowSurrogate(character)) {
                throw new IllegalArgumentException("Invalid connection text");
            }
        }
    }

    /**
     * Returns 4 bytes for IPv4, 16 for IPv6, or null. An IPv6 zone after % must be 1 to 10 decimal
     * digits with a value of 1 to Integer.MAX_VALUE, and it is then dropped, so the bytes carry no
     * zone.
     */
    private static byte[] literalAddress(String value) {
        if (value == null || value.isEmpty() || value.length() > 56) return null;
        int zone = value.indexOf('%');
        if (zone >= 0) {
            String identifier = value.substring(zone + 1);
            if (value.indexOf(':') < 0 || identifier.isEmpty() || identifier.length() > 10) return null;
            long parsed = 0;
            for (int index = 0; index < identifier.length(); index++) {
                char character = identifier.charAt(index);
                if (character < '0' || character > '9') return null;
                parsed = parsed * 10 + character - '0';
            }
            if (parsed < 1 || parsed > Integer.MAX_VALUE) return null;
            value = value.substring(0, zone);
        }
        // At most one :: is allowed, and the two sides must total under 16 bytes so :: stands for
        // at least one zero group: fe80::1 gives 2 + 2 bytes padded with zeros between, while
        // 1:2:3:4:5:6:7::8 gives 14 + 2 = 16 and is rejected.
        if (value.indexOf(':') < 0) return ipv4(value);
        int compression = value.indexOf("::");
        if (compression < 0) {
            byte[] all = ipv6Section(value, true);
            return all != null && all.length == 16 ? all : null;
        }
        if (value.indexOf("::", compression + 2) >= 0) return null;
        byte[] left = ipv6Section(value.substring(0, compression), false);
        byte[] right = ipv6Section(value.substring(compression + 2), true);
        if (left == null || right == null || left.length + right.length >= 16) return null;
        byte[] result = new byte[16];
        System.arraycopy(left, 0, result, 0, left.length);
        System.arraycopy(right, 0, result, 16 - right.length, right.length);
        return result;
    }

    private static byte[] ipv4(String address) {
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) return null;
        byte[] result = new byte[4];
        for (int index = 0; index < parts.length; index++) {
            String part = parts[index];
            if (part.isEmpty() || part.length() > 3 || (part.length() > 1 && part.charAt(0) == '0')) return null;
            int value = 0;
            for (int character = 0; character < part.length(); character++) {
                char digit = part.charAt(character);
                if (digit < '0' || digit > '9') return null;
                value = value * 10 + digit - '0';
            }
            if (value > 255) return null;
            result[index] = (byte) value;
        }
        return result;
    }

    private static byte[] ipv6Section(String address, boolean allowIpv4Tail) {
        if (address.isEmpty()) return new byte[0];
        String[] groups = address.split(":", -1);
        byte[] result = new byte[16]; int length = 0;
        for (int index = 0; index < groups.length; index++) {
            String group = groups[index];
            if (group.indexOf('.') >= 0) {
                if (!allowIpv4Tail || index != groups.length - 1 || length > 12) return null;
                byte[] tail = ipv4(group);
                if (tail == null) return null;
                System.arraycopy(tail, 0, result, length, tail.length); length += tail.length; continue;
            }
            if (group.isEmpty() || group.length() > 4 || length > 14) return null;
            int word = 0;
            for (int character = 0; character < group.length(); character++) {
                char value = group.charAt(character);
                int digit = value >= '0' && value <= '9' ? value - '0'
                        : value >= 'a' && value <= 'f' ? value - 'a' + 10
                        : value >= 'A' && value <= 'F' ? value - 'A' + 10 : -1;
                if (digit < 0) return null;
                word = word << 4 | digit;
            }
            result[length++] = (byte) (word >> 8);
            result[length++] = (byte) word;
        }
        return Arrays.copyOf(result, length);
    }

    /**
     * Returns fixed text with no field values, so printing a descriptor never shows the token or
     * passphrase.
     */
    @Override
    public String toString() {
        return "ShareIn connection descriptor (credentials omitted)";
    }
}
