/*
 * Classifies why a sender failed to connect into a Code, each tied to one Stage, and keeps the
 * class name of the underlying cause for diagnostics. fromConnect maps a
 * TransferConnectException's stage and reason onto storage, socket or handshake codes. It maps an
 * IllegalArgumentException to an invalid descriptor and falls back to UNKNOWN otherwise.
 * diagnosticCode, also returned by toString, prefixes the code name with SENDER_.
 */
package com.share.anyshare.it.connection;

import com.share.anyshare.it.transfer.TransferConnectException;

import java.util.Objects;

public final class SenderConnectionFailure {
    public enum Stage {
        RELEASE, JOIN, STORAGE, SOCKET, HANDSHAKE, CONNECTION, UNKNOWN
    }

    public enum Code {
        PERMISSION_REQUIRED(Stage.JOIN),
        WIFI_DISABLED(Stage.JOIN),
        LOCATION_DISABLED(Stage.JOIN),
        NETWORK_REQUIRED(Stage.JOIN),
        UNSUPPORTED(Stage.JOIN),
        INVALID_DESCRIPTOR(Stage.JOIN),
        NETWORK_UNAVAILABLE(Stage.JOIN),
        JOIN_TIMEOUT(Stage.JOIN),
        NETWORK_REQUEST_FAILED(Stage.JOIN),
        LOCAL_STORAGE_UNAVAILABLE(Stage.STORAGE),
        SOCKET_TIMEOUT(Stage.SOCKET),
        SOCKET_REFUSED(Stage.SOCKET),
        SOCKET_NO_ROUTE(Stage.SOCKET),
        SOCKET_FAILED(Stage.SOCKET),
        HANDSHAKE_TIMEOUT(Stage.HANDSHAKE),
        HANDSHAKE_PEER_MISMATCH(Stage.HANDSHAKE),
        HANDSHAKE_AUTH_REJECTED(Stage.HANDSHAKE),
        HANDSHAKE_PROTOCOL_INCOMPATIBLE(Stage.HANDSHAKE),
        HANDSHAKE_FAILED(Stage.HANDSHAKE),
        CONNECTION_CLOSED(Stage.CONNECTION),
        NETWORK_LOST(Stage.CONNECTION),
        PREVIOUS_CONNECTION_RELEASE_FAILED(Stage.RELEASE),
        UNKNOWN(Stage.UNKNOWN);

        /**
         * Fixed per constant and read by stage(), so a failure's stage always follows from its
         * code.
         */
        private final Stage stage;
        Code(Stage stage) { this.stage = stage; }
    }

    private final Code code;
    private final String exceptionClass;

    /**
     * A null code throws NullPointerException; a null cause is stored as the string none.
     */
    private SenderConnectionFailure(Code code, Throwable cause) {
        this.code = Objects.requireNonNull(code, "Failure code required");
        // Stores the fully qualified class name, for example java.net.SocketTimeoutException, and
        // never the message.
        exceptionClass = cause == null ? "none" : cause.getClass().getName();
    }

    public static SenderConnectionFailure of(Code code) {
        return new SenderConnectionFailure(code, null);
    }

    public static SenderConnectionFailure of(Code code, Throwable cause) {
        return new SenderConnectionFailure(code, cause);
    }

    /**
     * Example: a TransferConnectException with stage HANDSHAKE, reason AUTH_REJECTED and a wrapped
     * cause yields HANDSHAKE_AUTH_REJECTED, diagnostic SENDER_HANDSHAKE_AUTH_REJECTED and the
     * wrapped cause's class. A null cause gives UNKNOWN with exceptionClass none.
     */
    public static SenderConnectionFailure fromConnect(Throwable cause) {
        Code code = Code.UNKNOWN;
        Throwable actual = cause;
        if (cause instanceof TransferConnectException) {
            TransferConnectException connect = (TransferConnectException) cause;
            // Reports the wrapped exception's class when there is one, otherwise the wrapper's
            // own.
            actual = connect.getCause() == null ? cause : connect.getCause();
            switch (connect.stage()) {
                case STORAGE:
                    code = Code.LOCAL_STORAGE_UNAVAILABLE;
                    break;
                case SOCKET:
                    // Socket reasons without a dedicated code become SOCKET_FAILED.
                    switch (connect.reason()) {
                        case TIMEOUT:
                            code = Code.SOCKET_TIMEOUT;
                            break;
                        case REFUSED:
                            code = Code.SOCKET_REFUSED;
                            break;
                        case NO_ROUTE:
                            code = Code.SOCKET_NO_ROUTE;
                            break;
                        default:
                            code = Code.SOCKET_FAILED;
                            break;
                    }
                    break;
                case HANDSHAKE:
                    switch (connect.reason()) {
                        case TIMEOUT:
                            code = Code.HANDSHAKE_TIMEOUT;
                            break;
                        case PEER_MISMATCH:
                            code = Code.HANDSHAKE_PEER_MISMATCH;
                            break;
                        case AUTH_REJECTED:
                            code = Code.HANDSHAKE_AUTH_REJECTED;
                            break;
                        case PROTOCOL_INCOMPATIBLE:
                            code = Code.HANDSHAKE_PROTOCOL_INCOMPATIBLE;
                            break;
                        default:
                            code = Code.HANDSHAKE_FAILED;
                            break;
                    }
                    break;
                // Any other stage keeps UNKNOWN, though the cause class is still recorded.
                default:
                    break;
            }
        } else if (cause instanceof IllegalArgumentException) {
            code = Code.INVALID_DESCRIPTOR;
        }
        return new SenderConnectionFailure(code, actual);
    }

    public Code code() { return code; }
    public Stage stage() { return code.stage; }
    public String diagnosticCode() { return "SENDER_" + code.name(); }
    public String exceptionClass() { return exceptionClass; }
    @Override public String toString() { return diagnosticCode(); }
}
