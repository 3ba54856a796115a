/*
 * Turns a sender connection failure code into the string resource id of the message shown for it.
 * It is a single stateless lookup. The caller passes the code it received and gets back an
 * R.string id, and a generic unknown-failure message is the fallback.
 */
package com.share.anyshare.it.connection;

import com.share.anyshare.it.R;

public final class SenderFailureMessages {

    private SenderFailureMessages() {
    }

    /**
     * Returns a resource id, not text, so the caller must resolve it against a Context. A null
     * code returns the unknown-failure message instead of reaching the switch, which would throw
     * on a null enum.
     */
    public static int message(SenderConnectionFailure.Code code) {
        if (code == null) return R.string.connection_failure_unknown;
        // Each case maps one code to one message. SOCKET_FAILED and HANDSHAKE_FAILED give the
        // broader message for their group, while the other socket and handshake codes get their
        // own texts.
        switch (code) {
            case PERMISSION_REQUIRED:
                return R.string.connection_failure_permission;
            case WIFI_DISABLED:
                return R.string.connection_failure_wifi;
            case LOCATION_DISABLED:
                return R.string.connection_failure_location;
            case NETWORK_REQUIRED:
                return R.string.connection_failure_network_required;
            case UNSUPPORTED:
                return R.string.connection_failure_unsupported;
            case INVALID_DESCRIPTOR:
                return R.string.connection_failure_descriptor;
            case NETWORK_UNAVAILABLE:
                return R.string.connection_failure_network_unavailable;
            case JOIN_TIMEOUT:
                return R.string.connection_failure_join_timeout;
            case NETWORK_REQUEST_FAILED:
                return R.string.connection_failure_network_request;
            case LOCAL_STORAGE_UNAVAILABLE:
                return R.string.connection_failure_storage;
            case SOCKET_TIMEOUT:
                return R.string.connection_failure_socket_timeout;
            case SOCKET_REFUSED:
                return R.string.connection_failure_socket_refused;
            case SOCKET_NO_ROUTE:
                return R.string.connection_failure_socket_route;
            case SOCKET_FAILED:
                return R.string.connection_failure_socket;
            case HANDSHAKE_TIMEOUT:
                return R.string.connection_failure_handshake_timeout;
            case HANDSHAKE_PEER_MISMATCH:
                return R.string.connection_failure_peer;
            case HANDSHAKE_AUTH_REJECTED:
                return R.string.connection_failure_auth;
            case HANDSHAKE_PROTOCOL_INCOMPATIBLE:
                return R.string.connection_failure_version;
            case HANDSHAKE_FAILED:
                return R.string.connection_failure_handshake;
            case CONNECTION_CLOSED:
                return R.string.connection_failure_closed;
            case NETWORK_LOST:
                return R.string.connection_failure_lost;
            case PREVIOUS_CONNECTION_RELEASE_FAILED:
                return R.string.connection_failure_release;
            // Any code not listed above lands here, so a newly added code shows the
            // unknown-failure message until a case is written for it.
            default:
                return R.string.connection_failure_unknown;
        }
    }
}
