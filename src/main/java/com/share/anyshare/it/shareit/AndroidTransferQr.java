/*
 * Turns a connection descriptor into QR text and parses it back. There are two forms. One is a
 * host URL built by ShareitQr, with the session fields packed into its extension parameter. The
 * other is a standalone string under the native scheme that also packs the mode and network
 * credentials. Packing joins the fields with newlines and encodes them as UTF-8, then as unpadded
 * URL-safe Base64 behind a version prefix. Decoding reverses this and rejects text that does not
 * re-encode identically, has the wrong field count or spells the port non-canonically.
 */
package com.share.anyshare.it.shareit;

import android.util.Base64;

import com.share.anyshare.it.connection.ConnectionDescriptor;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

/** Compact QR codec for Android-to-Android SHAREit-compatible LAN transfer. */
public final class AndroidTransferQr {
    private static final String NATIVE_SCHEME = "sharelite:";
    static final String EXTENSION = "sl";
    private static final String VERSION = "1.";
    /**
     * Upper bound on the text that decode and unpack accept; longer input is rejected before any
     * Base64 work.
     */
    private static final int MAX_ENCODED_LENGTH = 2953;
    private static final int BASE64_FLAGS = android.util.Base64.NO_PADDING
            | android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;

    /** A decoded code fills exactly one of these; the other stays null. */
    public final ConnectionDescriptor nativePeer;
    public final ShareitQr shareitPeer;

    private AndroidTransferQr(ConnectionDescriptor nativePeer, ShareitQr shareitPeer) {
        this.nativePeer = nativePeer;
        this.shareitPeer = shareitPeer;
    }

    /**
     * Builds a SHAREit host URL for a Wi-Fi Direct peer and appends the packed session
     * fields as the {@code sl} parameter.
     */
    public static String encode(ConnectionDescriptor peer, boolean fiveGhzSupported) {
        // Only Wi-Fi Direct descriptors fit the host URL, whose own parameters carry the network
        // credentials, so only the five session fields get packed.
        if (peer.mode != ConnectionDescriptor.Mode.WIFI_DIRECT) {
            throw new IllegalArgumentException("Wi-Fi Direct required");
        }
        return ShareitQr.hostUrl(peer.networkName, peer.passphrase, fiveGhzSupported,
                peer.highSpeed).appendQueryParameter(EXTENSION, pack(sessionFields(peer)))
                .build().toString();
    }

    /** Native-only code carrying the session fields plus mode and network credentials. */
    public static String encodeNativeOnly(ConnectionDescriptor peer) {
        // Nine newline-separated fields in fixed order: host, port, token, peer id, display name,
        // mode, network name, passphrase and the high-speed flag as "1" or "0"; unpack depends on
        // this order and count.
        return NATIVE_SCHEME + pack(sessionFields(peer) + "\n" + peer.mode.wireValue
                + "\n" + peer.networkName + "\n" + peer.passphrase + "\n"
                + (peer.highSpeed ? "1" : "0"));
    }

    private static String sessionFields(ConnectionDescriptor peer) {
        return peer.host + "\n" + peer.port + "\n" + peer.token + "\n"
                + peer.peerId + "\n" + peer.displayName;
    }

    private static String pack(String value) {
        return VERSION + Base64.encodeToString(
                value.getBytes(StandardCharsets.UTF_8), BASE64_FLAGS);
    }

    public static AndroidTransferQr decode(String value) throws JSONException {
        if (value != null && value.startsWith(NATIVE_SCHEME)) {
            if (value.length() > MAX_ENCODED_LENGTH) throw invalid();
            return new AndroidTransferQr(unpack(
                    value.substring(NATIVE_SCHEME.length()), null), null);
        }
        // Text without the native scheme is tried as a host URL first; when that yields null, the
        // raw text goes to ConnectionDescriptor.fromQrPayload.
        ShareitQr qr = ShareitQr.decodeReceiver(value);
        if (qr == null) {
            return new AndroidTransferQr(ConnectionDescriptor.fromQrPayload(value), null);
        }
        // A host URL without the extension yields only shareitPeer; with it, the packed session
        // fields are merged with the URL's network name, passphrase and speed flag into a Wi-Fi
        // Direct descriptor.
        if (qr.nativeExtension == null) return new AndroidTransferQr(null, qr);
        return new AndroidTransferQr(unpack(qr.nativeExtension, qr), null);
    }

    private static ConnectionDescriptor unpack(String value, ShareitQr network)
            throws JSONException {
        if (value.length() > MAX_ENCODED_LENGTH || !value.startsWith(VERSION)) {
            throw invalid();
        }
        try {
            String encoded = value.substring(VERSION.length());
            byte[] bytes = Base64.decode(encoded, BASE64_FLAGS);
            // Re-encoding must reproduce the exact input, so only the one canonical encoding of
            // the decoded bytes is accepted.
            if (!Base64.encodeToString(bytes, BASE64_FLAGS).equals(encoded)) throw invalid();
            // The fresh decoder throws CharacterCodingException on invalid UTF-8 instead of
            // substituting characters, and the -1 limit keeps trailing empty fields so an empty
            // display name still counts.
            String[] fields = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(bytes)).toString().split("\n", -1);
            // Five session fields when the URL supplies the network, nine for the native form; a
            // field that itself contained a newline would shift the count and be rejected.
            int count = network == null ? 9 : 5;
            if (fields.length != count) throw invalid();
            int port = Integer.parseInt(fields[1]);
            // Rejects other spellings of the same number: "080" and "+80" both parse to 80, but 80
            // prints as "80".
            if (!Integer.toString(port).equals(fields[1])) throw invalid();
            if (network != null) {
                return new ConnectionDescriptor(fields[0], port, fields[2], network.ssid,
                        network.passphrase, fields[3], fields[4], network.highSpeed,
                        ConnectionDescriptor.Mode.WIFI_DIRECT);
            }
            ConnectionDescriptor.Mode mode;
            if (ConnectionDescriptor.Mode.WIFI_DIRECT.wireValue.equals(fields[5])) {
                mode = ConnectionDescriptor.Mode.WIFI_DIRECT;
            } else if (ConnectionDescriptor.Mode.LOCAL_HOTSPOT.wireValue.equals(fields[5])) {
                mode = ConnectionDescriptor.Mode.LOCAL_HOTSPOT;
            } else {
                throw invalid();
            }
            if (!"0".equals(fields[8]) && !"1".equals(fields[8])) throw invalid();
            return new ConnectionDescriptor(fields[0], port, fields[2], fields[6], fields[7],
                    fields[3], fields[4], "1".equals(fields[8]), mode);
        } catch (IllegalArgumentException | CharacterCodingException exception) {
            throw invalid();
        }
    }

    private static JSONException invalid() {
        return new JSONException("Invalid connection code");
    }
}
