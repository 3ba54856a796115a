/*
 * Parses and builds a receiver QR payload: Base64 text of a flat JSON object whose values are
 * strings or integers, with the "ap" and "bt" values themselves being Base64 JSON objects. parse
 * decodes the outer object, checks name, id, version and the 0/1 flags, then decodes the nested
 * blocks and requires either a usable hotspot or a well-formed Bluetooth address, returning null
 * on any failure. forLocalHotspot builds the same map for the local hotspot and calls toQrPayload
 * once, so an oversized code throws at creation. The field map is kept as given, and toQrPayload
 * encodes it again.
 */
package com.share.anyshare.it.shareme;

import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import com.share.anyshare.it.connection.ConnectionDescriptor;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** ShareMe's received-file receiver QR code. */
public final class ShareMeQr {
    private static final int MAX_QR_BYTES = 2953;
    private static final int MAX_NAME_BYTES = 1024;
    private static final int MAX_ID_BYTES = 256;

    /**
     * Holds the fields as parsed or built, including keys this class never reads. toQrPayload
     * serializes exactly this map.
     */
    private final Map<String, Object> receiver;
    public final Hotspot hotspot;
    public final String displayName;
    public final String deviceId;
    public final int version;
    public final boolean supportsSecureTransfer;

    /**
     * The casts rely on parse or forLocalHotspot having already checked nm, id and vs. sa counts
     * as true only for the integer 1.
     */
    private ShareMeQr(Map<String, Object> receiver, Hotspot hotspot) {
        this.receiver = receiver;
        this.hotspot = hotspot;
        this.displayName = (String) receiver.get("nm");
        this.deviceId = (String) receiver.get("id");
        this.version = (Integer) receiver.get("vs");
        this.supportsSecureTransfer = Integer.valueOf(1).equals(receiver.get("sa"));
    }

    public static ShareMeQr parse(String qrPayload) {
        Map<String, Object> values = decodeFields(qrPayload);
        if (values == null
                || !validText(values.get("nm"), MAX_NAME_BYTES)
                || !validText(values.get("id"), MAX_ID_BYTES)
                || !validFlag(values, "sa")
                || !validFlag(values, "rq")
                || !validFlag(values, "ic")) {
            return null;
        }

        Object version = values.get("vs");
        // decodeFields stores every number as an Integer, so a fraction or an out-of-range value
        // has already failed there. This check adds only the positive rule.
        if (!(version instanceof Integer) || (Integer) version <= 0) {
            return null;
        }

        // A missing or malformed ap block gives a null hotspot instead of failing at once.
        Hotspot hotspot = readHotspot(decodeFields(values.get("ap")));

        Map<String, Object> bluetooth = decodeFields(values.get("bt"));
        // The address must be six colon-separated hex pairs in any letter case, such as
        // "0a:1B:2c:3D:4e:5F".
        boolean hasBluetoothAddress = bluetooth != null
                && bluetooth.get("ad") instanceof String
                && ((String) bluetooth.get("ad")).matches("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}");

        // A receiver needs at least one usable transport; unusable optional transports are dropped.
        if (hotspot == null && !hasBluetoothAddress) {
            return null;
        }
        // Removing unusable blocks keeps toQrPayload from writing them back out.
        if (hotspot == null) {
            values.remove("ap");
        }
        // A bt block with no "ad" key is kept. One whose "ad" is malformed, or that failed to
        // decode, is removed.
        if (bluetooth == null || (!hasBluetoothAddress && bluetooth.containsKey("ad"))) {
            values.remove("bt");
        }
        return new ShareMeQr(values, hotspot);
    }

    /**
     * ss and pd must be non-empty strings. ip and pt are optional, but when present they must be a
     * string and an integer, and an empty ip or a zero pt falls back to the fixed defaults. Any
     * IllegalArgumentException from the Hotspot checks becomes null.
     */
    private static Hotspot readHotspot(Map<String, Object> values) {
        if (!hasText(values, "ss") || !hasText(values, "pd")) {
            return null;
        }
        Object address = values.get("ip");
        Object port = values.get("pt");
        if ((address != null && !(address instanceof String))
                || (port != null && !(port instanceof Integer))) {
            return null;
        }
        try {
            return new Hotspot(
                    (String) values.get("ss"),
                    (String) values.get("pd"),
                    address == null || "".equals(address) ? "192.168.43.1" : (String) address,
                    port == null || Integer.valueOf(0).equals(port) ? 8181 : (Integer) port
            );
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Runs a full parse, so it applies exactly the same rules.
     */
    public static boolean isReceiverCode(String qrPayload) {
        return parse(qrPayload) != null;
    }

    /**
     * Creates a sender-detectable QR code for AnyShare's own received-file hotspot.
     */
    public static ShareMeQr forLocalHotspot(
            String displayName,
            String deviceId,
            int networkVersion,
            String ssid,
            String passphrase,
            String ownerAddress,
            int port
    ) {
        // The Hotspot constructor below throws IllegalArgumentException itself for a bad SSID,
        // credentials or endpoint, and that is not caught here.
        if (!validText(displayName, MAX_NAME_BYTES)
                || !validText(deviceId, MAX_ID_BYTES)
                || networkVersion <= 0) {
            throw new IllegalArgumentException("Incomplete local ShareMe receiver");
        }
        Hotspot hotspot = new Hotspot(ssid, passphrase, ownerAddress, port);
        try {
            JSONObject access = new JSONObject()
                    .put("ss", ssid)
                    .put("pd", passphrase)
                    .put("ip", ownerAddress)
                    .put("pt", port);
            // This bt block has no "ad" address, so the hotspot is the only transport the code
            // advertises.
            JSONObject bluetooth = new JSONObject()
                    .put("5g", 0)
                    .put("p2", 0);
            Map<String, Object> values = new HashMap<>();
            values.put("nm", displayName);
            values.put("id", deviceId);
            values.put("vs", networkVersion);
            values.put("ap", encode(access));
            values.put("bt", encode(bluetooth));
            values.put("ic", 0);
            values.put("sa", 1);
            values.put("rq", 0);
            ShareMeQr receiver = new ShareMeQr(values, hotspot);
            // The result is discarded. The call only applies the size limit.
            receiver.toQrPayload();
            return receiver;
        } catch (JSONException ignored) {
            throw new IllegalArgumentException("Invalid local ShareMe receiver");
        }
    }

    public String toQrPayload() {
        String payload = encode(new JSONObject(receiver));
        // Base64 output is ASCII, so its character length equals its byte length.
        if (payload.length() > MAX_QR_BYTES) {
            throw new IllegalArgumentException("ShareMe QR code is too large");
        }
        return payload;
    }

    private static String encode(JSONObject values) {
        return Base64.encodeToString(
                values.toString().getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP
        );
    }

    private static boolean hasText(Map<String, Object> values, String key) {
        return values != null
                && values.get(key) instanceof String
                && !((String) values.get(key)).isEmpty();
    }

    /**
     * Rejects non-strings, blank text, text over the UTF-8 byte limit, control characters,
     * unpaired surrogates, and Unicode bidirectional embedding, override and isolate characters.
     * Every char encodes to at least one UTF-8 byte, so a char length over the limit already means
     * too many bytes, and the check can skip encoding.
     */
    static boolean validText(Object value, int maxUtf8Bytes) {
        if (!(value instanceof String)) {
            return false;
        }
        String text = (String) value;
        if (text.length() > maxUtf8Bytes || text.trim().isEmpty()
                || text.getBytes(StandardCharsets.UTF_8).length > maxUtf8Bytes) {
            return false;
        }
        for (int index = 0; index < text.length();) {
            int codePoint = text.codePointAt(index);
            int type = Character.getType(codePoint);
            // codePointAt joins a valid surrogate pair into one code point, so only a lone
            // surrogate gets the SURROGATE type.
            if (Character.isISOControl(codePoint)
                    || type == Character.SURROGATE
                    || (codePoint >= 0x202a && codePoint <= 0x202e)
                    || (codePoint >= 0x2066 && codePoint <= 0x2069)) {
                return false;
            }
            index += Character.charCount(codePoint);
        }
        return true;
    }

    private static boolean validFlag(Map<String, Object> values, String key) {
        Object value = values.get(key);
        // An absent flag is accepted. A present one must be the integer 0 or 1.
        return value == null
                || Integer.valueOf(0).equals(value)
                || Integer.valueOf(1).equals(value);
    }

    /**
     * Returns null for a non-string, empty or overlong value, and for Base64 that does not encode
     * back to the same text, so padding or whitespace variants fail. It also returns null for
     * malformed UTF-8, since newDecoder reports errors instead of replacing them, and for a
     * non-object top level, more than 16 keys, nested, boolean or null values, duplicate keys, or
     * content after the object.
     */
    private static Map<String, Object> decodeFields(Object value) {
        if (!(value instanceof String) || ((String) value).isEmpty()
                || ((String) value).length() > MAX_QR_BYTES) {
            return null;
        }
        try {
            byte[] data = Base64.decode((String) value, Base64.NO_WRAP);
            if (!Base64.encodeToString(data, Base64.NO_WRAP).equals(value)) {
                return null;
            }
            String json = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(data))
                    .toString();
            try (JsonReader reader = new JsonReader(new StringReader(json))) {
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    return null;
                }
                reader.beginObject();
                Map<String, Object> result = new HashMap<>();
                while (reader.hasNext()) {
                    // The check runs before each key is read, so a 17th key yields null.
                    if (result.size() >= 16) {
                        return null;
                    }
                    String key = reader.nextName();
                    JsonToken token = reader.peek();
                    if (token != JsonToken.STRING && token != JsonToken.NUMBER) {
                        return null;
                    }
                    Object previous = result.put(
                            key,
                            token == JsonToken.STRING
                                    ? reader.nextString()
                                    : Integer.valueOf(reader.nextString())
                    );
                    if (previous != null) {
                        return null;
                    }
                }
                reader.endObject();
                return reader.peek() == JsonToken.END_DOCUMENT ? result : null;
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException ignored) {
            return null;
        }
    }

    /**
     * Each constructor call checks its values, so an existing Hotspot has an SSID of at most 32
     * chars, credentials accepted for LOCAL_HOTSPOT mode and an endpoint that passed
     * validEndpoint.
     */
    public static final class Hotspot {
        public final String ssid;
        final String passphrase;
        public final String ownerAddress;
        public final int port;

        private Hotspot(String ssid, String passphrase, String ownerAddress, int port) {
            if (ssid == null || ssid.length() > 32) {
                throw new IllegalArgumentException("Invalid ShareMe SSID");
            }
            ConnectionDescriptor.validateNetworkCredentials(
                    ssid,
                    passphrase,
                    ConnectionDescriptor.Mode.LOCAL_HOTSPOT
            );
            if (!ConnectionDescriptor.validEndpoint(ownerAddress, port)) {
                throw new IllegalArgumentException("Invalid ShareMe hotspot endpoint");
            }
            this.ssid = ssid;
            this.passphrase = passphrase;
            this.ownerAddress = ownerAddress;
            this.port = port;
        }
    }
}
