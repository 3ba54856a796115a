/*
 * Builds and parses connection QR payloads. A host gets a random Wi-Fi Direct network name and
 * passphrase from newHost, and hostPayload turns them into URL text. parse checks a scanned URL
 * strictly and yields the network name, passphrase and transport, or null. decodeReceiver does the
 * checking and throws UnsupportedFamilyException for recognised connection modes it cannot join,
 * which parse turns into null like any other rejection. Instances come only from the private
 * constructor, so their fields are either freshly generated or taken from a payload that passed
 * every check.
 */
package com.share.anyshare.it.shareit;

import android.net.Uri;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/** Receiver and host SHAREit QR payloads. */
public final class ShareitQr {

    /**
     * Wi-Fi Direct for generated hosts and for parsed names starting with DIRECT- plus two
     * alphanumerics; local-only hotspot only for the AndroidShare_ plus four digits form.
     */
    @NonNull
    public final Transport transport;
    @NonNull
    public final String ssid;
    /**
     * Printable ASCII of 8 to 63 characters when parsed, or 12 characters from PASSWORD_CHARACTERS
     * when generated.
     */
    @NonNull
    public final String passphrase;

    /** Data-connection hint from the "b" query parameter. */
    final boolean highSpeed;

    /** Value of the "sl" query parameter, if present. */
    @Nullable
    final String nativeExtension;

    private ShareitQr(@NonNull Transport transport, @NonNull String ssid,
                      @NonNull String passphrase, boolean highSpeed,
                      @Nullable String nativeExtension) {
        this.transport = transport;
        this.ssid = ssid;
        this.passphrase = passphrase;
        this.highSpeed = highSpeed;
        this.nativeExtension = nativeExtension;
    }

    /**
     * Yields names such as DIRECT-27-B0af-U0w, with one random hex digit after DIRECT-2 and three
     * after -B; highSpeed is false and there is no extension.
     */
    @NonNull
    public static ShareitQr newHost() {
        String ssid = "DIRECT-2"
                + randomCharacters("0123456789abcdef", 1) + "-B"
                + randomCharacters("0123456789abcdef", 3) + "-U0w";
        return new ShareitQr(Transport.WIFI_DIRECT, ssid,
                randomCharacters(PASSWORD_CHARACTERS, 12), false, null);
    }

    /**
     * Draws count characters independently and uniformly from characters with the shared
     * SecureRandom; characters must be non-empty or nextInt throws.
     */
    private static String randomCharacters(String characters, int count) {
        StringBuilder value = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            value.append(characters.charAt(RANDOM.nextInt(characters.length())));
        }
        return value.toString();
    }

    @NonNull
    String hostPayload(boolean canHost5GHz) {
        return hostUrl(ssid, passphrase, canHost5GHz, highSpeed).build().toString();
    }

    /**
     * Sets t=1 and d=1, the only mode and role decodeReceiver accepts, and puts the passphrase in
     * ps as unwrapped padded Base64. Uri.Builder percent-encodes the values, which decode undoes
     * on parse. A 12-character passphrase fills four Base64 groups exactly, so ps is 16 characters
     * with no '='.
     */
    static Uri.Builder hostUrl(String ssid, String passphrase,
                               boolean canHost5GHz, boolean highSpeed) {
        return new Uri.Builder().scheme("http").authority("ushareit.com")
                .appendPath(canHost5GHz ? "1" : "0").appendQueryParameter("t", "1")
                .appendQueryParameter("d", "1").appendQueryParameter("sid", ssid)
                .appendQueryParameter("b", highSpeed ? "1" : "0")
                .appendQueryParameter("ps", Base64.encodeToString(
                        passphrase.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP));
    }

    /**
     * Collapses the unsupported-mode signal into null, so callers see one result for every
     * rejected payload.
     */
    @Nullable
    public static ShareitQr parse(@Nullable String text) {
        try {
            return decodeReceiver(text);
        } catch (UnsupportedFamilyException ignored) {
            return null;
        }
    }

    @Nullable
    static ShareitQr decodeReceiver(@Nullable String text)
            throws UnsupportedFamilyException {
        // Rejects null and texts over 8192 characters before any parsing.
        if (text == null || text.length() > 8192) {
            return null;
        }
        try {
            URI uri = new URI(text);
            if (!("http".equalsIgnoreCase(uri.getScheme())
                    || "https".equalsIgnoreCase(uri.getScheme()))
                    || (!"ushareit.com".equalsIgnoreCase(uri.getRawAuthority())
                    && !"www.ushareit.com".equalsIgnoreCase(uri.getRawAuthority()))
                    || uri.getRawFragment() != null || uri.getRawQuery() == null) {
                return null;
            }
            String path = uri.getRawPath();
            // Path /0 or /1 is a receiver payload. Paths under /device/ are read only for the
            // unsupported-mode signal and never yield an instance.
            boolean receiver = "/0".equals(path) || "/1".equals(path);
            boolean device = path.startsWith("/device/");
            if (!receiver && !device) {
                return null;
            }

            Map<String, String> query = new HashMap<>();
            // A limit of -1 keeps empty pieces, so a stray or trailing & gives a pair with no '='
            // and rejects the payload, as do an empty key and any repeated key.
            for (String pair : uri.getRawQuery().split("&", -1)) {
                int separator = pair.indexOf('=');
                if (separator <= 0) {
                    return null;
                }
                // Keys and values are percent-decoded after splitting, so an encoded & or = inside
                // a value stays part of it.
                String key = decode(pair.substring(0, separator));
                if (query.put(key, decode(pair.substring(separator + 1))) != null) {
                    return null;
                }
            }

            String mode = query.get("t");
            String role = query.get("d");
            String extension = query.get("sl");
            // A device path throws only for t=3 without sl and otherwise returns null. A receiver
            // path throws for t of 2, 6 or 7, or for t=1 with d=2, again only when sl is absent.
            if (!receiver) {
                if (extension == null && "3".equals(mode)) {
                    throw new UnsupportedFamilyException();
                }
                return null;
            } else if (extension == null && ("2".equals(mode)
                    || "6".equals(mode)
                    || "7".equals(mode)
                    || ("1".equals(mode) && "2".equals(role)))) {
                throw new UnsupportedFamilyException();
            }

            // t and d must each be absent or 1, so for example t=1&d=2 with sl present ends here
            // as null.
            if ((mode != null && !"1".equals(mode)) || role != null && !"1".equals(role)) {
                return null;
            }
            String ssid = query.get("sid");
            String encodedPassphrase = query.get("ps");
            // The name must contain no control characters and fit in 32 UTF-8 bytes. ps must be 11
            // to 84 Base64 characters plus up to two '='.
            if (ssid == null || ssid.chars().anyMatch(Character::isISOControl)
                    || ssid.getBytes(StandardCharsets.UTF_8).length > 32
                    || encodedPassphrase == null
                    || !encodedPassphrase.matches("[A-Za-z0-9+/]{11,84}={0,2}")) {
                return null;
            }

            Transport transport;
            // Any DIRECT- name with two alphanumerics next is Wi-Fi Direct whatever the mode. The
            // hotspot form also needs t=1, d=1 and no sl, so a payload that omits t or d works
            // only with DIRECT- names.
            if (ssid.matches("DIRECT-[a-zA-Z0-9]{2}.*")) {
                transport = Transport.WIFI_DIRECT;
            } else if (extension == null && "1".equals(mode) && "1".equals(role)
                    && ssid.matches("AndroidShare_[0-9]{4}")) {
                transport = Transport.LOCAL_ONLY_HOTSPOT;
            } else {
                return null;
            }
            // Invalid Base64 throws IllegalArgumentException, which the catch below turns into
            // null.
            byte[] secret = Base64.decode(encodedPassphrase, Base64.DEFAULT);
            // Re-encoding, padded only if the input was, must reproduce ps exactly, which rejects
            // non-canonical encodings. For example, 8 bytes encode to 11 characters unpadded or 12
            // with one '=', and both round-trip.
            int flags = encodedPassphrase.indexOf('=') >= 0
                    ? Base64.NO_WRAP : Base64.NO_PADDING | Base64.NO_WRAP;
            // The decoded passphrase must be 8 to 63 bytes, each printable ASCII from 0x20 to
            // 0x7e.
            if (secret.length < 8 || secret.length > 63
                    || !encodedPassphrase.equals(Base64.encodeToString(secret, flags))) {
                return null;
            }
            for (byte value : secret) {
                if (value < 0x20 || value > 0x7e) {
                    return null;
                }
            }
            String data = query.get("b");
            // With sl present, b must be exactly 0 or 1. Without sl any b passes, and highSpeed is
            // true only for 1.
            if (extension != null && !"0".equals(data) && !"1".equals(data)) {
                return null;
            }
            return new ShareitQr(transport, ssid,
                    new String(secret, StandardCharsets.US_ASCII),
                    "1".equals(data), extension);
        } catch (URISyntaxException | IllegalArgumentException
                 | CharacterCodingException ignored) {
            // URISyntaxException covers unparsable text, and CharacterCodingException covers
            // decoded bytes that are not valid UTF-8.
            return null;
        }
    }

    /**
     * Encodes the text to UTF-8 bytes, replaces each %XY with the byte it names, and decodes the
     * result as UTF-8; '+' stays a plus, not a space. The output buffer never grows, because each
     * three-byte escape becomes one byte.
     */
    private static String decode(String value) throws CharacterCodingException {
        ByteBuffer encoded = StandardCharsets.UTF_8.newEncoder()
                .encode(CharBuffer.wrap(value));
        ByteBuffer decoded = ByteBuffer.allocate(encoded.remaining());
        while (encoded.hasRemaining()) {
            byte next = encoded.get();
            if (next == '%') {
                decoded.put((byte) (Character.digit(encoded.get(), 16) * 0x10
                        + Character.digit(encoded.get(), 16)));
            } else {
                decoded.put(next);
            }
        }
        ((Buffer) decoded).flip();
        // A fresh decoder reports malformed input by throwing rather than substituting characters.
        return StandardCharsets.UTF_8.newDecoder().decode(decoded).toString();
    }

    public enum Transport {
        WIFI_DIRECT,
        LOCAL_ONLY_HOTSPOT
    }

    /**
     * Thrown only by decodeReceiver, through this private constructor, for a recognised mode it
     * cannot join.
     */
    public static final class UnsupportedFamilyException extends JSONException {
        private UnsupportedFamilyException() {
            super("Unsupported SHAREit connection mode");
        }
    }

    /**
     * Lacks i, l, o, 0 and 1.
     */
    private static final String PASSWORD_CHARACTERS = "abcdefghjkmnpqrstuvwxyz23456789";
    private static final String HEX_DIGITS = "0123456789abcdef";
    private static final SecureRandom RANDOM = new SecureRandom();
}
