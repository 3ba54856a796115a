package com.share.anyshare.it.transfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wire helpers shared by sessions, the server and storage: the authenticated handshake, length
 * prefixed UTF-8 strings, the session token and SHA-256.
 */
final class Protocol {
    static final TransferListener NO_LISTENER = new TransferListener() { };
    /** "SHIN" opens every connector hello. */
    private static final int MAGIC = 0x5348494E;
    /** Handshake status bytes: accepted, version refused, authentication refused. */
    private static final int ACCEPT = 0, REJECT_VERSION = 1, REJECT_AUTH = 2;
    /** Proof roles, so one side's proof can never be replayed as the other's. */
    private static final byte CONNECTOR = 'C', ACCEPTOR = 'A';
    private static final SecureRandom RANDOM = new SecureRandom();

    private Protocol() { }

    /** Daemon threads, so a session left open never keeps the process alive. */
    static ThreadFactory threads(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Non-empty text of at most maxBytes UTF-8 bytes, without control characters or broken pairs. */
    static void requireText(String value, int maxBytes, String label) {
        if (value == null || value.isEmpty()
                || value.getBytes(StandardCharsets.UTF_8).length > maxBytes) {
            throw new IllegalArgumentException(label + " is missing or too long");
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            boolean pairedHigh = Character.isHighSurrogate(character) && index + 1 < value.length()
                    && Character.isLowSurrogate(value.charAt(index + 1));
            if (Character.isISOControl(character) || Character.isLowSurrogate(character)
                    || (Character.isHighSurrogate(character) && !pairedHigh)) {
                throw new IllegalArgumentException(label + " holds invalid characters");
            }
            // Skips the low half of a valid surrogate pair.
            if (pairedHigh) index++;
        }
    }

    /**
     * Dot-separated segments that each start with an ASCII letter, then letters, digits or "_".
     * "unknown", the identity of a peer without a package, is one such segment.
     */
    static void requirePackageName(String value) {
        if (value == null || value.isEmpty() || value.length() > 255) {
            throw new IllegalArgumentException("Invalid app package name");
        }
        for (String segment : value.split("\\.", -1)) {
            if (segment.isEmpty()) throw new IllegalArgumentException("Invalid app package name");
            for (int index = 0; index < segment.length(); index++) {
                char c = segment.charAt(index);
                boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
                if (!letter && (index == 0 || !((c >= '0' && c <= '9') || c == '_'))) {
                    throw new IllegalArgumentException("Invalid app package name");
                }
            }
        }
    }

    /** The 32 secret bytes of a session token written as 64 lowercase hex digits. */
    static byte[] tokenBytes(String token) {
        if (token == null || !token.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Session token must be 64 lowercase hex digits");
        }
        byte[] bytes = new byte[32];
        for (int index = 0; index < bytes.length; index++) {
            bytes[index] = (byte) Integer.parseInt(token.substring(index * 2, index * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Mutual proof of the shared token, then the identity exchange. The connector offers its
     * version and a nonce; the acceptor takes any version from 4 up to its own and answers with
     * its nonce and proof; the connector checks that proof and sends its own with its identity;
     * the acceptor checks it and answers with its identity. Version 5 identities carry the app
     * package, version 4 ones do not and read as "unknown". Neither token nor proof key ever
     * crosses the wire.
     */
    static PeerIdentity handshake(DataInputStream in, DataOutputStream out, PeerIdentity local,
                                  byte[] token, boolean connector, int version) throws IOException {
        if (local == null || token == null || token.length != 32 || (version != 4 && version != 5)) {
            throw new IllegalArgumentException("Local identity, 32-byte token and version 4 or 5 required");
        }
        byte[] own = new byte[32];
        RANDOM.nextBytes(own);
        if (connector) {
            out.writeInt(MAGIC); out.writeByte(version); out.write(own); out.flush();
            int status = in.readUnsignedByte();
            if (status == REJECT_VERSION) throw refused(TransferConnectException.Reason.PROTOCOL_INCOMPATIBLE);
            if (status != ACCEPT) throw new IOException("Invalid handshake reply");
            byte[] peer = new byte[32], peerProof = new byte[32];
            in.readFully(peer); in.readFully(peerProof);
            if (!MessageDigest.isEqual(peerProof, proof(token, ACCEPTOR, version, own, peer))) {
                out.writeByte(REJECT_AUTH); out.flush();
                throw refused(TransferConnectException.Reason.AUTH_REJECTED);
            }
            out.writeByte(ACCEPT); out.write(proof(token, CONNECTOR, version, own, peer));
            writeIdentity(out, local, version); out.flush();
            status = in.readUnsignedByte();
            if (status == REJECT_AUTH) throw refused(TransferConnectException.Reason.AUTH_REJECTED);
            if (status != ACCEPT) throw new IOException("Invalid handshake reply");
            return readIdentity(in, version);
        }
        if (in.readInt() != MAGIC) throw new IOException("Not a ShareIn handshake");
        int offered = in.readUnsignedByte();
        byte[] peer = new byte[32];
        in.readFully(peer);
        // A connector offering a newer version than this side speaks retries with version 4.
        if (offered < 4 || offered > version) {
            out.writeByte(REJECT_VERSION); out.flush();
            throw refused(TransferConnectException.Reason.PROTOCOL_INCOMPATIBLE);
        }
        out.writeByte(ACCEPT); out.write(own); out.write(proof(token, ACCEPTOR, offered, peer, own));
        out.flush();
        int status = in.readUnsignedByte();
        if (status == REJECT_AUTH) throw refused(TransferConnectException.Reason.AUTH_REJECTED);
        if (status != ACCEPT) throw new IOException("Invalid handshake reply");
        byte[] peerProof = new byte[32];
        in.readFully(peerProof);
        if (!MessageDigest.isEqual(peerProof, proof(token, CONNECTOR, offered, peer, own))) {
            out.writeByte(REJECT_AUTH); out.flush();
            throw refused(TransferConnectException.Reason.AUTH_REJECTED);
        }
        PeerIdentity remote = readIdentity(in, offered);
        out.writeByte(ACCEPT); writeIdentity(out, local, offered); out.flush();
        return remote;
    }

    private static TransferConnectException refused(TransferConnectException.Reason reason) {
        return new TransferConnectException(TransferConnectException.Stage.HANDSHAKE, reason);
    }

    /** HMAC-SHA256 keyed by the token over role, version and both nonces, connector's first. */
    private static byte[] proof(byte[] token, byte role, int version, byte[] connectorNonce,
                                byte[] acceptorNonce) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(token, "HmacSHA256"));
            mac.update(role); mac.update((byte) version);
            mac.update(connectorNonce); mac.update(acceptorNonce);
            return mac.doFinal();
        } catch (GeneralSecurityException unavailable) {
            throw new IllegalStateException("HmacSHA256 unavailable", unavailable);
        }
    }

    private static void writeIdentity(DataOutputStream out, PeerIdentity identity, int version)
            throws IOException {
        writeString(out, identity.getId()); writeString(out, identity.getDisplayName());
        if (version >= 5) writeString(out, identity.getAppId());
    }

    private static PeerIdentity readIdentity(DataInputStream in, int version) throws IOException {
        String id = readString(in, 256), name = readString(in, 1024);
        String appId = version >= 5 ? readString(in, 255) : "unknown";
        try { return new PeerIdentity(id, name, appId); }
        catch (IllegalArgumentException invalid) { throw new IOException("Invalid peer identity", invalid); }
    }

    /** An int byte count, then the UTF-8 bytes. */
    static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length); out.write(bytes);
    }

    /** Fails on a negative or oversized count, a short stream or bytes that are not UTF-8. */
    static String readString(DataInputStream in, int maxBytes) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > maxBytes) throw new IOException("Invalid string length");
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        // newDecoder reports malformed input as a CharacterCodingException instead of replacing it.
        return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
    }

    static MessageDigest digest() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException unavailable) { throw new IllegalStateException("SHA-256 unavailable", unavailable); }
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            hex.append(Character.forDigit((value >> 4) & 0xf, 16)).append(Character.forDigit(value & 0xf, 16));
        }
        return hex.toString();
    }

    /** End of stream between frames; the reader reports it as a disconnect. */
    static EOFException disconnected() {
        return new EOFException("Peer disconnected");
    }
}
