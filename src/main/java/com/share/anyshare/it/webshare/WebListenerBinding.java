/*
 * Opens a server socket on one explicit local address, trying a primary port first and then a
 * fallback port. It exposes the bound socket, the port actually bound and whether the fallback was
 * used. When both binds fail, the fallback's exception is thrown with the primary failure attached
 * as suppressed. close shuts the socket at most once.
 */
package com.share.anyshare.it.webshare;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;

/** Owns a bound listener socket and keeps the primary bind failure as a suppressed exception. */
public final class WebListenerBinding implements Closeable {
    /**
     * Length of the queue of pending connections passed to bind.
     */
    private static final int BACKLOG = 16;

    private final ServerSocket server;
    private final int port;
    private final boolean usedFallback;
    private final AtomicBoolean closed = new AtomicBoolean();

    private WebListenerBinding(ServerSocket server, boolean usedFallback) {
        this.server = server;
        // Read after binding, so a requested port of 0 is replaced by the port the system
        // assigned.
        port = server.getLocalPort();
        this.usedFallback = usedFallback;
    }

    /**
     * Binds {@code primaryPort}; if it fails, tries {@code fallbackPort}.
     * Passing 0 for a value asks the operating system for an unused port.
     */
    public static WebListenerBinding bind(InetAddress explicitAddress,
            int primaryPort, int fallbackPort) throws IOException {
        // Rejecting null prevents InetSocketAddress from binding the wildcard address.
        if (explicitAddress == null) {
            throw new IllegalArgumentException("explicitAddress is required");
        }
        // Both ports are validated before any bind, so an invalid fallback fails even when the
        // primary port would bind.
        validatePort(primaryPort, "primaryPort");
        validatePort(fallbackPort, "fallbackPort");

        try {
            return new WebListenerBinding(bindAt(explicitAddress, primaryPort), false);
        } catch (IOException primaryFailure) {
            try {
                return new WebListenerBinding(bindAt(explicitAddress, fallbackPort), true);
            } catch (IOException fallbackFailure) {
                // The socket from the primary attempt has already been closed by bindAt, so only
                // its exception is kept.
                fallbackFailure.addSuppressed(primaryFailure);
                throw fallbackFailure;
            }
        }
    }

    public ServerSocket serverSocket() {
        return server;
    }

    public int port() {
        return port;
    }

    public boolean usedFallback() {
        return usedFallback;
    }

    @Override public void close() throws IOException {
        // compareAndSet lets only the first caller close the socket, even when several threads
        // close at once.
        if (closed.compareAndSet(false, true)) server.close();
    }

    private static ServerSocket bindAt(InetAddress address, int port)
            throws IOException {
        ServerSocket listener = new ServerSocket();
        try {
            // Reuse must be enabled before bind to take effect; it allows rebinding a port that
            // still has connections in TIME_WAIT.
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(address, port), BACKLOG);
            return listener;
        } catch (RuntimeException | IOException failure) {
            // Closes the unbound socket so that a failed attempt keeps no descriptor open; a
            // failure while closing is attached to the original exception.
            closeAfterFailure(listener, failure);
            throw failure;
        }
    }

    private static void closeAfterFailure(ServerSocket listener, Throwable failure) {
        try {
            listener.close();
        } catch (IOException closeFailure) {
            failure.addSuppressed(closeFailure);
        }
    }

    private static void validatePort(int port, String name) {
        // Accepts 0, which asks for an ephemeral port, up to 65535, the largest TCP port number.
        if (port < 0 || port > 65_535) {
            throw new IllegalArgumentException(name + " must be between 0 and 65535");
        }
    }
}
