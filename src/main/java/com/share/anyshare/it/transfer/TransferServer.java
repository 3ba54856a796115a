package com.share.anyshare.it.transfer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Receive listener: one accept thread hands each socket to a small handshake pool, and every
 * authenticated session is offered to the listener, which may refuse it. Single use: once
 * CLOSED it stays closed. Accepted sessions belong to the listener and outlive close().
 */
public final class TransferServer implements Closeable {
    public enum State { NEW, LISTENING, CLOSED }

    public interface Listener {
        void onStateChanged(TransferServer server, State state);

        /** Returns whether the session is taken; a refused session is closed and never started. */
        boolean onSession(TransferServer server, TransferSession session);

        /** Called once for every authenticated session when it closes, refused ones included. */
        void onSessionClosed(TransferServer server, TransferSession session);

        /** A handshake failure while listening, or the accept failure that closed the server. */
        void onFailure(TransferServer server, IOException failure);

        /** Whether one rebind on the same address and port may replace a failed listening socket. */
        default boolean shouldRecoverAcceptFailure(TransferServer server, IOException failure) { return false; }

        default void onListenerRecovered(TransferServer server) {}
    }

    private final PeerIdentity local;
    private final byte[] token;
    private final OwnedStorage storage;
    private final Listener listener;
    /** Sockets still in their handshake, so close() can end them. */
    private final Set<Socket> handshaking = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Two handshakes at a time and eight waiting; a further socket is closed at once. */
    private final ThreadPoolExecutor handshakes = new ThreadPoolExecutor(2, 2, 10L, TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(8), Protocol.threads("sharein-handshake"), new ThreadPoolExecutor.AbortPolicy());
    private volatile State state = State.NEW;
    private ServerSocket socket;
    private InetAddress address;

    public TransferServer(PeerIdentity local, String token, File receiveDirectory, Listener listener)
            throws IOException {
        if (local == null || listener == null) throw new IllegalArgumentException("Local identity and listener required");
        this.token = Protocol.tokenBytes(token);
        this.local = local;
        this.listener = listener;
        storage = new OwnedStorage(receiveDirectory);
    }

    public void start(InetAddress bindAddress, int port) throws IOException {
        synchronized (this) {
            if (state != State.NEW) throw new IllegalStateException("Server is single-use");
        }
        ServerSocket bound;
        try { bound = bind(bindAddress, port); }
        catch (IOException failed) { close(); throw failed; }
        synchronized (this) {
            // close() may have run during the bind.
            if (state != State.NEW) { bound.close(); throw new IOException("Server closed before it could listen"); }
            socket = bound; address = bindAddress; state = State.LISTENING;
        }
        notifyState(State.LISTENING);
        Protocol.threads("sharein-listen").newThread(this::acceptLoop).start();
    }

    /** The bound port, or -1 before start. */
    public synchronized int getPort() { return socket == null ? -1 : socket.getLocalPort(); }

    public State getState() { return state; }

    @Override public void close() {
        ServerSocket listening;
        synchronized (this) {
            if (state == State.CLOSED) return;
            state = State.CLOSED; listening = socket;
        }
        if (listening != null) try { listening.close(); } catch (IOException ignored) { }
        handshakes.shutdownNow();
        for (Socket pending : handshaking) TransferSession.closeSocket(pending);
        notifyState(State.CLOSED);
    }

    private static ServerSocket bind(InetAddress bindAddress, int port) throws IOException {
        ServerSocket server = new ServerSocket();
        try {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(bindAddress, port));
            return server;
        } catch (IOException | RuntimeException failed) {
            server.close(); throw failed;
        }
    }

    private void acceptLoop() {
        while (state == State.LISTENING) {
            ServerSocket listening;
            synchronized (this) { listening = socket; }
            Socket accepted;
            try { accepted = listening.accept(); }
            catch (IOException failed) {
                // close() itself ends accept(); only a failure of a live listener is reported.
                if (state != State.LISTENING || recover(listening, failed)) continue;
                close(); notifyFailure(failed);
                return;
            }
            handshaking.add(accepted);
            // A socket accepted while close() ran is not missed by its sweep.
            if (state != State.LISTENING) { handshaking.remove(accepted); TransferSession.closeSocket(accepted); return; }
            try { handshakes.execute(() -> serve(accepted)); }
            catch (RejectedExecutionException busy) {
                handshaking.remove(accepted); TransferSession.closeSocket(accepted);
            }
        }
    }

    /** One rebind on the failed socket's address and port, when the listener allows it. */
    private boolean recover(ServerSocket failedSocket, IOException failure) {
        boolean allowed;
        try { allowed = listener.shouldRecoverAcceptFailure(this, failure); }
        catch (RuntimeException ignored) { allowed = false; }
        if (!allowed) return false;
        int port = failedSocket.getLocalPort();
        try { failedSocket.close(); } catch (IOException ignored) { }
        ServerSocket replacement;
        try { replacement = bind(address, port); } catch (IOException rebindFailed) { return false; }
        synchronized (this) {
            if (state != State.LISTENING) {
                try { replacement.close(); } catch (IOException ignored) { }
                return true;
            }
            socket = replacement;
        }
        try { listener.onListenerRecovered(this); } catch (RuntimeException ignored) { }
        return true;
    }

    private void serve(Socket accepted) {
        TransferSession session;
        try { session = TransferSession.accept(accepted, local, token, storage); }
        catch (IOException | RuntimeException failed) {
            TransferSession.closeSocket(accepted);
            if (state == State.LISTENING) {
                notifyFailure(failed instanceof IOException ? (IOException) failed
                    : new IOException("Handshake failed", failed));
            }
            return;
        } finally { handshaking.remove(accepted); }
        session.setOnClosed(() -> listener.onSessionClosed(this, session));
        boolean taken = false;
        try { taken = state == State.LISTENING && listener.onSession(this, session); }
        catch (RuntimeException ignored) { }
        // The session starts its reader only once the listener took it and set its listener.
        if (taken) session.start(); else session.close();
    }

    // Listener failures are ignored so they cannot stop the accept loop or a handshake worker.
    private void notifyState(State value) {
        try { listener.onStateChanged(this, value); } catch (RuntimeException ignored) { }
    }

    private void notifyFailure(IOException failure) {
        try { listener.onFailure(this, failure); } catch (RuntimeException ignored) { }
    }
}
