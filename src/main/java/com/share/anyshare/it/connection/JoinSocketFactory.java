/*
 * Wraps the selected route's socket factory and records every unconnected socket it creates in an
 * identity set. Closing the wrapper closes those sockets and makes further creation throw
 * SocketException. The connected-socket overloads always throw, so callers must create a socket
 * and then connect it, which keeps every socket tracked. JoinController builds one per published
 * network and closes it on release.
 */
package com.share.anyshare.it.connection;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.net.SocketFactory;

/**
 * A sender socket factory that becomes unusable once closed, closing every socket it handed out.
 * It exposes only unconnected outbound sockets to transfer logic.
 */
public final class JoinSocketFactory extends SocketFactory implements Closeable {
    private final SocketFactory delegate;
    private final Object lifecycle = new Object();
    /**
     * Identity-based, so sockets are tracked by reference rather than by equals.
     */
    private final Set<Socket> sockets = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean closed;

    public JoinSocketFactory(SocketFactory delegate) {
        if (delegate == null) throw new IllegalArgumentException("Selected route factory required");
        this.delegate = delegate;
    }

    /**
     * Open is checked twice: before calling the delegate, and again after, to catch a close that
     * lands in between. In that case the new socket is closed and SocketException propagates, so
     * no untracked socket escapes.
     */
    @Override
    public Socket createSocket() throws IOException {
        synchronized (lifecycle) {
            requireOpen();
        }
        Socket socket = delegate.createSocket();
        if (socket == null) throw new SocketException("Selected route returned no socket");
        boolean disposeFactoryProduct = true;
        try {
            synchronized (lifecycle) {
                requireOpen();
                sockets.add(socket);
            }
            disposeFactoryProduct = false;
            return socket;
        } finally {
            if (disposeFactoryProduct) closeSocket(socket);
        }
    }

    private void requireOpen() throws SocketException {
        if (closed) throw new SocketException("Join socket factory is closed");
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        throw connectedSocketUnsupported();
    }

    @Override
    public Socket createSocket(String host, int port,
                               InetAddress originAddress, int originPort) throws IOException {
        throw connectedSocketUnsupported();
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        throw connectedSocketUnsupported();
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress originAddress, int originPort) throws IOException {
        throw connectedSocketUnsupported();
    }

    /** Only unconnected sockets are offered; the connected forms are rejected. */
    private static SocketException connectedSocketUnsupported() {
        return new SocketException("Create an unconnected join socket before connecting");
    }

    /**
     * A second call returns immediately. Sockets are snapshotted under the lock and then closed
     * outside it.
     */
    @Override
    public void close() {
        List<Socket> snapshot;
        synchronized (lifecycle) {
            if (closed) return;
            closed = true;
            snapshot = new ArrayList<>(sockets);
            sockets.clear();
        }
        for (Socket socket : snapshot) closeSocket(socket);
    }

    private static void closeSocket(Socket socket) {
        // A failure to close one socket does not stop the rest from being closed.
        try { socket.close(); } catch (IOException ignored) { }
    }
}
