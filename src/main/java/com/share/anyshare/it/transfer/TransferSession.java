/*
 * Runs one authenticated file-transfer session over a single socket. connect or accept performs
 * the handshake; start then schedules a watchdog and launches one reader thread, whose readLoop
 * decodes numbered frames into the receive-side handlers. Sends are queued on a one-thread sender
 * executor that streams offer, data and end frames. Receipts, group acknowledgments and
 * cancellation writes run on a second one-thread executor, so the reader never blocks on output.
 * Every socket write runs under writeLock, and shared bookkeeping is guarded by sendLock, with
 * writeLock taken first wherever both are held. Failures, timeouts and close all go through
 * terminate, whose compare-and-set lets exactly one caller shut everything down and deliver the
 * terminal callbacks.
 */
package com.share.anyshare.it.transfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;

/** One authenticated transfer session over one socket. */
public final class TransferSession implements Closeable {
    /** CONNECTED is the only live state; CLOSED and FAILED are terminal. */
    public enum State { CONNECTED, CLOSED, FAILED }
    /**
     * One bound of 32 is used for the queue of each executor, for the live outgoing items and for
     * the live incoming items. It plus one also bounds the queued cancellation control writes, so
     * 33 is the highest number accepted.
     */
    private static final int MAX_PENDING = 32;
    private final PeerIdentity localPeer, remotePeer;
    private final Socket socket;
    /**
     * Once the session has started, only the reader thread reads this stream; readLoop and the
     * receive handlers it dispatches to do all decoding.
     */
    private final DataInputStream input;
    /**
     * Buffered output shared by the sender worker, the control executor and the group calls. Each
     * write sequence runs under writeLock and ends in a flush, so frames from different threads
     * never interleave on the wire.
     */
    private final DataOutputStream output;
    private final OwnedStorage storage;
    /**
     * A single worker thread sends queued items strictly one after another. When 32 items are
     * already waiting, AbortPolicy throws RejectedExecutionException, which send turns into an
     * IOException. shutdownNow in terminate interrupts the worker, and checkActive then stops it.
     */
    private final ThreadPoolExecutor sender = new ThreadPoolExecutor(1, 1,
        0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(MAX_PENDING), Protocol.threads("sharein-send"),
        new ThreadPoolExecutor.AbortPolicy());
    /**
     * Single-threaded control executor for receipts, group receipts and cancellation frames.
     * Blocking writes and the wait for a cancelled worker run here, so they stay off the reader
     * thread.
     */
    private final ThreadPoolExecutor receipts = new ThreadPoolExecutor(1, 1,
        0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(MAX_PENDING),
        Protocol.threads("sharein-receipts"), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Runs checkStalledTransfers, which enforces the idle and cancellation deadlines.
     */
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(
        Protocol.threads("sharein-timeout"));
    /**
     * Fair lock, so waiting writers get it in arrival order. sendItem releases it after every data
     * chunk, which lets a queued cancellation or receipt go out between two chunks of a large
     * file.
     */
    private final ReentrantLock writeLock = new ReentrantLock(true);
    /**
     * Guards the three group fields, the BatchState counters, the outcome ledgers, the identity
     * ledger and the cancellation flags. It is held only briefly and never around a socket write.
     */
    private final Object sendLock = new Object();
    /**
     * Live sent items keyed by item id. An entry stays until the item's terminal outcome, so items
     * awaiting a receipt still count toward the limit of 32. The map is concurrent because the
     * watchdog and terminate iterate it from other threads.
     */
    private final Map<String, Outgoing> outgoing = new ConcurrentHashMap<>();
    /**
     * Live received items keyed by id. Only the reader thread adds entries; cancellation and
     * terminate also remove them.
     */
    private final Map<String, Incoming> incoming = new ConcurrentHashMap<>();
    // Terminal outcomes of items that have left the live maps, used to answer late cancellation frames.
    private final TerminalItemLedger sentOutcomes = new TerminalItemLedger();
    private final TerminalItemLedger receivedOutcomes = new TerminalItemLedger();
    /**
     * Each queued cancellation write has its own slot object, mapped to its System.nanoTime
     * enqueue time. The watchdog fails the session when any slot is older than 10 seconds.
     */
    private final Map<Object, java.lang.Long> cancellationWrites = new ConcurrentHashMap<>();
    /**
     * Records item and group identities accepted from the peer. receiveOffer checks each offered
     * id against it before adding the id, and terminate clears it.
     */
    private final ReceiveIdentityLedger receivedIdentities = new ReceiveIdentityLedger();
    private final AtomicReference<State> state = new AtomicReference<>(State.CONNECTED);
    /**
     * Created in start, but only started while the session is still CONNECTED after the CONNECTED
     * callback.
     */
    private volatile Thread reader;
    private volatile TransferListener listener;
    /**
     * The groups are read and written only under sendLock. outgoingBatch is our open send group.
     * incomingBatch is the peer's open group. incomingBatchAcknowledging is a peer group whose END
     * was accepted while its receipt is being written.
     */
    private BatchState outgoingBatch, incomingBatch, incomingBatchAcknowledging;
    /**
     * Runs last in terminate, after every item, group and state callback.
     */
    private volatile Runnable onClosed;

    /**
     * Built only by authenticate, after a successful handshake. A null listener is replaced with
     * NO_LISTENER, so the notify methods never need a null check.
     */
    private TransferSession(Socket socket, DataInputStream input, DataOutputStream output,
                            PeerIdentity local, PeerIdentity remote, OwnedStorage storage, TransferListener listener) {
        this.socket = socket;
        this.input = input;
        this.output = output;
        localPeer = local;
        remotePeer = remote;
        this.storage = storage;
        this.listener = listener == null ? Protocol.NO_LISTENER : listener;
    }

    /**
     * Connects through the platform's default socket factory and accepts any authenticated remote
     * identity.
     */
    public static TransferSession connect(InetSocketAddress peer, PeerIdentity local, String token,
                                          java.io.File receiveDirectory, TransferListener listener) throws IOException {
        return connect(peer, local, token, receiveDirectory, listener, SocketFactory.getDefault());
    }

    public static TransferSession connect(InetSocketAddress peer, PeerIdentity local, String token,
                                          java.io.File receiveDirectory, TransferListener listener,
                                          SocketFactory socketFactory) throws IOException {
        return connectInternal(peer, local, token, receiveDirectory, listener, socketFactory, null);
    }

    /** Requires the authenticated remote peer to have the expected identity. */
    public static TransferSession connect(InetSocketAddress peer, PeerIdentity local, String token,
                                          java.io.File receiveDirectory, TransferListener listener,
                                          SocketFactory socketFactory, String expectedRemotePeerId)
            throws IOException {
        // The expected identity must be non-empty text of at most 256 characters before any socket
        // is opened.
        Protocol.requireText(expectedRemotePeerId, 256, "Expected peer identity");
        return connectInternal(peer, local, token, receiveDirectory, listener, socketFactory,
                expectedRemotePeerId);
    }

    /**
     * Runs the steps in a fixed order: storage, then socket, then handshake. Each failure is
     * wrapped with its stage. A handshake rejected as protocol-incompatible while version 5 was
     * preferred gets exactly one fresh connection at version 4. The token bytes are zeroed on
     * every success and failure path.
     */
    private static TransferSession connectInternal(InetSocketAddress peer, PeerIdentity local, String token,
            java.io.File receiveDirectory, TransferListener listener, SocketFactory socketFactory,
            String expectedRemotePeerId) throws IOException {
        // An unresolved address is refused here, so connect never performs name resolution itself.
        if (peer == null || peer.isUnresolved() || local == null || socketFactory == null) {
            throw new IllegalArgumentException("Resolved peer address, local identity and socket factory required");
        }
        // Converts the token to a byte array so it can be wiped. s stays outside the try so the
        // outer catch can close whatever socket is current.
        byte[] secretToken = Protocol.tokenBytes(token); Socket s = null;
        try {
            OwnedStorage store;
            try { store = new OwnedStorage(receiveDirectory); }
            catch (IOException | RuntimeException storageError) {
                throw TransferConnectException.at(TransferConnectException.Stage.STORAGE, storageError);
            }
            try {
                s = socketFactory.createSocket();
                // The factory must hand back a fresh socket. A null, already connected or closed
                // socket is reported as a SOCKET-stage failure.
                if (s == null || s.isConnected() || s.isClosed()) {
                    throw new IOException("Socket factory must return an open unconnected socket");
                }
                // Gives up after 10 seconds if the connection is not established.
                s.connect(peer, 10_000);
            } catch (IOException | RuntimeException socketError) {
                throw TransferConnectException.at(TransferConnectException.Stage.SOCKET, socketError);
            }
            try {
                // A local peer without an app identity uses protocol version 4; others prefer version 5.
                TransferSession session = authenticate(s, local, secretToken, store, listener, true,
                    expectedRemotePeerId, "unknown".equals(local.getAppId()) ? 4 : 5);
                // start runs before the session is returned. If a listener closes the session from
                // its CONNECTED callback, the caller receives a session that is already terminal.
                session.start();
                Arrays.fill(secretToken, (byte) 0);
                return session;
            } catch (IOException | RuntimeException handshakeError) {
                TransferConnectException failure =
                    TransferConnectException.at(TransferConnectException.Stage.HANDSHAKE, handshakeError);
                // Only a version-5 preference can fall back. A local peer with app id unknown
                // already tried version 4, so a retry would repeat the same attempt.
                if (failure.reason() != TransferConnectException.Reason.PROTOCOL_INCOMPATIBLE
                        || "unknown".equals(local.getAppId())) {
                    throw failure;
                }
                // The rejected socket is closed and cleared, so the outer catch cannot close it a
                // second time if the reconnect fails.
                closeSocket(s); s = null;
                // One reconnect retries with version 4 when the peer rejects version 5.
                try {
                    s = socketFactory.createSocket();
                    if (s == null || s.isConnected() || s.isClosed()) {
                        throw new IOException("Socket factory must return an open unconnected socket");
                    }
                    s.connect(peer, 10_000);
                } catch (IOException | RuntimeException socketError) {
                    throw TransferConnectException.at(TransferConnectException.Stage.SOCKET, socketError);
                }
                TransferSession legacy;
                try {
                    // The legacy attempt forces version 4 and keeps the same identity check. Any
                    // failure here ends the connect with no further retry.
                    legacy = authenticate(s, local, secretToken, store, listener, true,
                        expectedRemotePeerId, 4);
                    legacy.start();
                } catch (IOException | RuntimeException legacyError) {
                    throw TransferConnectException.at(TransferConnectException.Stage.HANDSHAKE, legacyError);
                }
                Arrays.fill(secretToken, (byte) 0);
                return legacy;
            }
        } catch (Throwable failure) {
            // Catches everything, including Errors. It wipes the token and closes the current
            // socket, then rethrows the original failure unchanged.
            Arrays.fill(secretToken, (byte) 0);
            if (s != null) closeSocket(s); throw failure;
        }
    }

    /**
     * Server-side counterpart of connect. It passes side false, no listener and no identity check,
     * and it does not call start. The caller must set a listener and onClosed as needed and then
     * call start, otherwise no frames are read.
     */
    static TransferSession accept(Socket s, PeerIdentity local, byte[] token, OwnedStorage store) throws IOException {
        int preferred = "unknown".equals(local.getAppId()) ? 4 : 5;
        return authenticate(s, local, token, store, null, false, null, preferred);
    }

    /**
     * side is true for the connecting end and false for the accepting end. The 10-second read
     * timeout covers only the handshake and is reset to 0 afterwards. After that, reads block
     * without limit, and stalls are caught only by the watchdog's per-item, per-group and
     * cancellation checks.
     */
    private static TransferSession authenticate(Socket s, PeerIdentity local, byte[] token, OwnedStorage store,
                                                TransferListener listener, boolean side,
                                                String expectedRemotePeerId, int preferredVersion)
            throws IOException {
        // Nagle's algorithm is disabled because every frame is flushed on its own. Keepalive lets
        // the operating system detect a silently dropped peer.
        s.setTcpNoDelay(true); s.setKeepAlive(true); s.setSoTimeout(10_000);
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        PeerIdentity remote = Protocol.handshake(in, out, local, token, side, preferredVersion);
        // The identity is checked only after the handshake succeeds. A mismatch is a
        // HANDSHAKE-stage failure with reason PEER_MISMATCH.
        if (expectedRemotePeerId != null && !expectedRemotePeerId.equals(remote.getId())) {
            throw new TransferConnectException(TransferConnectException.Stage.HANDSHAKE,
                TransferConnectException.Reason.PEER_MISMATCH);
        }
        s.setSoTimeout(0);
        return new TransferSession(s, in, out, local, remote, store, listener);
    }

    void setOnClosed(Runnable closedListener) { onClosed = closedListener; }

    /**
     * Does nothing unless the session is CONNECTED. If terminate has already shut the watchdog
     * down, scheduling is rejected and start returns before any reader thread exists.
     */
    void start() {
        if (getState() != State.CONNECTED) return;
        // First check after one second, then one second after each check ends.
        try { watchdog.scheduleWithFixedDelay(this::checkStalledTransfers, 1, 1, TimeUnit.SECONDS); }
        catch (RejectedExecutionException stopped) { return; }
        reader = Protocol.threads("sharein-receive").newThread(this::readLoop);
        // A synchronous listener may close the session; never open a live reader for a terminal session.
        notifyState(State.CONNECTED);
        // The reader starts only if the CONNECTED callback left the session open. Otherwise the
        // thread object is never started.
        if (getState() == State.CONNECTED) reader.start();
    }

    public PeerIdentity getLocalPeer() { return localPeer; }
    public PeerIdentity getRemotePeer() { return remotePeer; }
    public State getState() { return state.get(); }
    /**
     * Replaces the listener for all later callbacks; null restores the no-op listener.
     */
    public void setListener(TransferListener newListener) {
        listener = newListener == null ? Protocol.NO_LISTENER : newListener;
    }

    /** Starts a mutually-ended file group; every submitted item must reach one terminal receiver outcome. */
    public TransferBatch beginBatch(int expectedItems) throws IOException {
        if (expectedItems < 1 || expectedItems > 10000) {
            throw new IllegalArgumentException("Batch count is outside its bounded range");
        }
        // Each group gets a random UUID string as its id.
        BatchState state = new BatchState(
                new TransferBatch(UUID.randomUUID().toString(), TransferItem.Direction.SEND, expectedItems));
        boolean started = false;
        writeLock.lock();
        try {
            synchronized (sendLock) {
                requireConnected();
                if (outgoingBatch != null || !outgoing.isEmpty()) {
                    throw new IOException("A send group or standalone send is already active");
                }
                outgoingBatch = state;
            }
            // From here on outgoingBatch is set, so a failed write must fail the session. A
            // failure in requireConnected or the overlap check happens earlier and leaves nothing
            // to undo.
            started = true;
            output.writeByte(5); Protocol.writeString(output, state.metadata.getId());
            // Opening the group restarts its 120-second idle clock.
            output.writeInt(expectedItems); output.flush(); state.touch();
        } catch (IOException failed) {
            // Only the write failure terminates. A refusal before the group was registered is
            // simply rethrown.
            if (started) terminate(State.FAILED, failed, null, false); throw failed;
        } finally { writeLock.unlock(); }
        // The listener is called after writeLock is released, so a slow listener does not hold up
        // other writers.
        notifyBatchStarted(state.metadata);
        return state.metadata;
    }

    /** Sends END only after every declared file has an acknowledged outcome. */
    public void endBatch() throws IOException {
        BatchState state; boolean sent = false;
        writeLock.lock();
        try {
            synchronized (sendLock) {
                requireConnected(); state = outgoingBatch;
                if (state == null || state.ending) throw new IOException("No open send group");
                if (state.submitted != state.metadata.getExpectedCount()
                        || state.completed + state.cancelled != state.metadata.getExpectedCount()) {
                    throw new IOException("Every declared file must have an acknowledged outcome before group END");
                }
                sent = true; state.ending = true;
            }
            // Frame 6 layout: group id, declared count, completed count, cancelled count.
            output.writeByte(6); Protocol.writeString(output, state.metadata.getId());
            output.writeInt(state.metadata.getExpectedCount()); output.writeInt(state.completed);
            output.writeInt(state.cancelled); output.flush(); state.touch();
        } catch (IOException failed) {
            if (sent) terminate(State.FAILED, failed, null, false); throw failed;
        } finally { writeLock.unlock(); }
    }

    /**
     * Sends with an empty app package.
     */
    public TransferHandle send(java.io.File source, String preparedRelativePath) throws IOException {
        return send(source, preparedRelativePath, "");
    }

    /**
     * Only validates and queues, then returns the handle right away. The bytes are streamed later
     * by sendItem on the sender thread, and the outcome arrives through the handle and the
     * listener. The path sent to the peer is preparedRelativePath, checked by
     * validateRelativePath.
     */
    public TransferHandle send(java.io.File source, String preparedRelativePath,
                               String preparedAppPackage) throws IOException {
        if (source == null || !source.isFile() || !source.canRead()) {
            throw new IOException("Source is not a readable owned regular file");
        }
        OwnedStorage.validateRelativePath(preparedRelativePath);
        // The source is resolved to its canonical path without following links.
        java.io.File canonical = SendSelectionPreflight.canonicalWithoutLink(source);
        String id = UUID.randomUUID().toString(); Outgoing item;
        synchronized (sendLock) {
            requireConnected();
            // Items awaiting a receipt still count here. A 33rd live item is refused even if
            // earlier items have finished streaming.
            if (outgoing.size() >= MAX_PENDING) throw new IOException("Send queue is full");
            BatchState batch = outgoingBatch;
            // Inside a group, submissions stop at the declared count. With 2 declared, the third
            // send throws, as does any send after endBatch.
            if (batch != null && (batch.ending || batch.submitted >= batch.metadata.getExpectedCount())) {
                throw new IOException("Send group is ending or its declared file count is full");
            }
            // The Outgoing records the file length now. sendItem later refuses the file unless it
            // still has exactly this length.
            item = new Outgoing(this, id, canonical, preparedRelativePath, batch, preparedAppPackage);
            if (batch != null) { batch.submitted++; batch.touch(); }
            outgoing.put(id, item);
            // The item is registered before it is queued, so a cancellation can find it even
            // before the worker runs.
            try { sender.execute(() -> sendItem(item)); }
            catch (RejectedExecutionException rejected) {
                // Undoes the registration and the group count, so a rejected send leaves no trace.
                outgoing.remove(id); if (batch != null) batch.submitted--;
                throw new IOException("Session is closed or its send queue is full", rejected);
            }
        }
        return item.handle;
    }

    public TransferHandle send(SendSelectionPreflight.Source source) throws IOException {
        return send(source, "");
    }

    /**
     * A prepared source is accepted only while its stored file still equals its canonical form.
     */
    public TransferHandle send(SendSelectionPreflight.Source source, String preparedAppPackage)
            throws IOException {
        // A prepared source whose path no longer resolves to itself is rejected.
        if (source == null || !source.file.equals(source.file.getCanonicalFile())) {
            throw new IOException("Prepared source path changed");
        }
        return send(source.file, source.relativePath, preparedAppPackage);
    }

    /**
     * Shorthand that cancels an item in the SEND direction.
     */
    void cancel(String itemId) { cancel(itemId, TransferItem.Direction.SEND); }

    /** Cancels the item with the given identity in the given direction. */
    public void cancel(String itemId, TransferItem.Direction direction) {
        // The id limit of 64 characters matches what the reader accepts in every frame.
        Protocol.requireText(itemId, 64, "Item identity");
        if (direction == null) throw new IllegalArgumentException("Item direction required");
        if (getState() != State.CONNECTED) return;
        if (direction == TransferItem.Direction.SEND) {
            Outgoing item = outgoing.get(itemId);
            if (item != null) requestOutgoingCancellation(item, false);
            return;
        }
        Incoming item = incoming.get(itemId); if (item == null) return;
        synchronized (sendLock) {
            // Returns if the item has ended, a local cancellation is already queued, or END has
            // already claimed the item through disposition 2.
            if (item.terminal.get() || item.localCancelQueued || !item.disposition.compareAndSet(0, 1)) return;
            // cancelAt starts the 10-second limit that the watchdog enforces for this item.
            item.localCancelQueued = true; item.cancelAt = System.nanoTime();
        }
        cancelControl(() -> {
            // Returns without writing if the item became terminal first. It throws if the partial
            // file cannot be removed, and cancelControl then fails the session.
            if (!item.acceptCancellation()) return;
            item.progress.cancelling(() -> notifyCancelling(item.item));
            writeLock.lock();
            try {
                requireConnected();
                // Skips the request when the item ended while this task waited for the lock.
                if (!item.terminal.get()) {
                    item.localRequestSent = true;
                    writeCancellation((byte) 8, (byte) 1, itemId, (byte) 1);
                }
            } finally { writeLock.unlock(); }
        });
    }

    /**
     * Handles both a local request (remote false) and a peer request (remote true). Under sendLock
     * it records the request and stops a worker that has not started yet. On the control executor
     * it waits for the worker to stop, offers the item if needed, and writes a frame. A peer
     * request gets reply 9 and finishes the item here. A local request sends frame 8 and waits for
     * the peer's reply.
     */
    private void requestOutgoingCancellation(Outgoing item, boolean remote) {
        synchronized (sendLock) {
            if (item.terminal.get()) {
                // A peer request for an item that has already ended is answered from the ledger: 2
                // if committed, 1 if cancelled, otherwise 3.
                if (remote) replyCancellation((byte) 2, item.item.getId(),
                        outcomeCode(sentOutcomes.get(item.item.getId())));
                return;
            }
            // Separate local and remote flags mean each side's request is queued at most once. A
            // local request and a peer request can both be queued for the same item.
            if (remote ? item.remoteCancelQueued : item.localCancelQueued) return;
            if (remote) item.remoteCancelQueued = true; else item.localCancelQueued = true;
            // The first request fixes cancelAt; later requests keep the original deadline.
            if (item.cancelAt == 0L) item.cancelAt = System.nanoTime();
            // The handle is told that the item is being cancelled before any frame is written.
            item.handle.cancelling();
            // A worker that has not started yet stops here; a running worker stops at its next check.
            if (item.workerState.compareAndSet(Outgoing.ITEM_UNSTARTED, Outgoing.ITEM_STOPPED)) {
                item.workerStopped.countDown();
            }
        }
        // Only the blocking worker join runs on the control executor; the I/O reader remains free.
        cancelControl(() -> {
            item.progress.cancelling(() -> notifyCancelling(item.item));
            // Wait for the send worker to stop before writing the cancellation.
            long remaining = TimeUnit.MILLISECONDS.toNanos(10000L)
                - (System.nanoTime() - item.cancelAt);
            try {
                if (remaining <= 0L || !item.workerStopped.await(remaining, TimeUnit.NANOSECONDS)) {
                    throw new IOException("Item worker did not reach its stop barrier");
                }
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag that shutdownNow set, then reports the stop as an
                // I/O interruption.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Cancellation worker interrupted");
            }

            writeLock.lock();
            boolean finishLocal = false;
            try {
                requireConnected();
                // Non-null only when the item reached an outcome while this task waited for the
                // worker and the lock.
                Byte terminal = null;
                synchronized (sendLock) {
                    if (item.terminal.get()) {
                        terminal = outcomeCode(sentOutcomes.get(item.item.getId()));
                    }
                }
                if (terminal != null) {
                    // A peer request gets the recorded outcome. A local request needs no frame,
                    // because the outcome is already settled.
                    if (remote) writeCancellation((byte) 9, (byte) 2, item.item.getId(), terminal);
                    return;
                }
                if (!item.offered) {
                    // An item cancelled before its offer is still offered so the peer can match the cancellation.
                    output.writeByte(1); Protocol.writeString(output, item.item.getId());
                    Protocol.writeString(output, item.item.getRelativePath()); output.writeLong(item.item.getSize());
                    item.offered = true;
                }
                if (remote) {
                    synchronized (sendLock) {
                        requireConnected();
                        // Checked again because the reader can complete the item from a receipt
                        // while the offer is being written. receiveReceipt does not take
                        // writeLock, only sendLock.
                        if (item.terminal.get()) terminal = outcomeCode(sentOutcomes.get(item.item.getId()));
                        else terminal = (byte) 1;
                        // Decided under the send lock so that a later receipt sees the accepted cancellation.
                        if (terminal == 1) item.cancelDecision = true;
                    }
                    // Reply frame 9 names the peer's receive side (target 2) and carries 1 or the
                    // recorded outcome.
                    writeCancellation((byte) 9, (byte) 2, item.item.getId(), terminal);
                    // The item is finished locally only when this reply accepted the cancellation.
                    finishLocal = terminal == 1;
                } else {
                    // Marks that a reply from the peer is expected. receiveCancellation rejects
                    // any reply for an item without this flag.
                    item.localRequestSent = true;
                    writeCancellation((byte) 8, (byte) 2, item.item.getId(), (byte) 1);
                }
            } finally { writeLock.unlock(); }
            // Called after writeLock is released. If a receipt committed the item first, it
            // throws, and cancelControl fails the session.
            if (finishLocal) finishOutgoingCancellation(item);
        });
    }

    /**
     * Lets a queued control task throw IOException.
     */
    private interface CancelWrite { void run() throws IOException; }

    /** Queues a cancellation control write; failing to queue it fails the session. */
    private void cancelControl(CancelWrite command) {
        Object slot = new Object(); Exception failure = null;
        try {
            synchronized (sendLock) {
                requireConnected();
                // With MAX_PENDING at 32, a 34th outstanding control write fails the session.
                if (cancellationWrites.size() >= MAX_PENDING + 1) {
                    throw new IOException("Cancellation control queue is full");
                }
                cancellationWrites.put(slot, System.nanoTime());
            }
            receipts.execute(() -> {
                try { command.run(); }
                catch (IOException | RuntimeException writeFailure) {
                    terminate(State.FAILED, new IOException("Cancellation control failed",
                        writeFailure), null, false);
                } finally { cancellationWrites.remove(slot); }
            });
            return;
        } catch (IOException refused) { failure = refused; }
        catch (RejectedExecutionException stopped) { failure = stopped; }
        cancellationWrites.remove(slot);
        terminate(State.FAILED, new IOException("Cancellation control unavailable", failure), null, false);
    }

    /**
     * Frame layout: type (8 for a request, 9 for a reply), target side, item id, outcome byte. It
     * is flushed at once.
     */
    private void writeCancellation(byte frame, byte target, String itemId, byte outcome)
            throws IOException {
        output.writeByte(frame);
        // The target names the peer's side of the item: 1 its send, 2 its receive.
        output.writeByte(target); Protocol.writeString(output, itemId);
        output.writeByte(outcome); output.flush();
    }

    // Outcome codes: 1 cancelled, 2 committed, 3 unknown.
    private static byte outcomeCode(TerminalItemLedger.Outcome outcome) {
        // Null, meaning the ledger holds no entry for the id, maps to 3 along with any other
        // outcome. So a reply for an unknown id carries 3.
        return outcome == TerminalItemLedger.Outcome.COMMITTED
                ? (byte) 2
                : (outcome == TerminalItemLedger.Outcome.CANCELLED
                ? (byte) 1
                : (byte) 3);
    }

    /**
     * Replies always use frame 9 and go through the control executor, so the reader never writes
     * to the socket itself.
     */
    private void replyCancellation(byte target, String itemId, byte outcome) {
        cancelControl(() -> {
            writeLock.lock();
            try { requireConnected(); writeCancellation((byte) 9, target, itemId, outcome); }
            finally { writeLock.unlock(); }
        });
    }

    /**
     * Validates the whole frame before acting on it. A request must carry outcome 1; a reply may
     * carry 1, 2 or 3. From this side, target 1 means our send and target 2 means our receive,
     * because the peer names its counterpart's side.
     */
    private void receiveCancellation(boolean reply) throws IOException {
        int target = input.readUnsignedByte(); String id = Protocol.readString(input, 64);
        int outcome = input.readUnsignedByte();
        if ((target != 1 && target != 2)
                || (!reply && outcome != 1)
                || (reply && outcome != 1 && outcome != 2 && outcome != 3)) {
            throw new IOException("Invalid cancellation frame");
        }
        if (target == 1) {
            Outgoing item = outgoing.get(id);
            // An id that is no longer or never was live is answered from, or checked against, the
            // sent-outcome ledger.
            if (item == null) {
                terminalCancellation(reply, (byte) 2, id, outcome, sentOutcomes);
                return;
            }
            // A peer request for a live send goes through the same path as a local cancel, with
            // remote set.
            if (!reply) { requestOutgoingCancellation(item, true); return; }
            // A reply that answers no request of ours is a protocol violation and fails the
            // session.
            if (!item.localRequestSent) throw new IOException("Unrequested cancellation acknowledgment");
            // A committed reply is only valid once END was sent; the receipt then completes the item.
            if (outcome == 1) { finishOutgoingCancellation(item); return; }
            // Outcome 2 is accepted only while the item awaits its receipt. The item then stays
            // live until the receipt frame completes it. Outcome 2 before END, or outcome 3, for a
            // live send fails the session.
            if (outcome == 2 && item.awaitingReceipt) return;
            throw new IOException("Cancellation outcome disagrees with active send");
        }
        Incoming item = incoming.get(id);
        if (item == null) {
            terminalCancellation(reply, (byte) 1, id, outcome, receivedOutcomes);
            return;
        }
        // A peer request for a live receive is accepted unless END has already claimed the item.
        // An accepted request deletes the partial file, finishes the item and replies 1. A claimed
        // item gets reply 2.
        if (!reply) {
            if (item.acceptCancellation()) {
                item.progress.cancelling(() -> notifyCancelling(item.item));
                finishIncomingCancellation(item);
                replyCancellation((byte) 1, id, (byte) 1);
            }
            else replyCancellation((byte) 1, id, (byte) 2);
            return;
        }
        // For a live receive, the only valid reply is 1, answering our own request.
        if (!item.localRequestSent || outcome != 1) {
            throw new IOException("Cancellation outcome disagrees with active receive");
        }
        finishIncomingCancellation(item);
    }

    /**
     * Handles frames for ids that are no longer live. A request is answered with the ledger's
     * outcome, or 3 if the id is unknown. A reply is only checked for contradiction: COMMITTED
     * with reply 1, or CANCELLED with reply 2, fails the session, while an unknown id is accepted
     * silently.
     */
    private void terminalCancellation(boolean reply, byte target, String id, int outcome,
                                      TerminalItemLedger ledger)
            throws IOException {
        TerminalItemLedger.Outcome terminal;
        synchronized (sendLock) { terminal = ledger.get(id); }
        if (!reply) { replyCancellation(target, id, outcomeCode(terminal)); return; }
        if ((terminal == TerminalItemLedger.Outcome.COMMITTED && outcome == 1)
                || (terminal == TerminalItemLedger.Outcome.CANCELLED && outcome == 2)) {
            throw new IOException("Conflicting terminal cancellation outcome");
        }
    }

    /**
     * Whichever path first sets terminal decides the item. The winner removes the item, records
     * CANCELLED, counts it in its group and fails the handle as cancelled. Losing to a committed
     * receipt is a conflict. Losing to another cancellation or to terminate just returns.
     */
    private void finishOutgoingCancellation(Outgoing item) throws IOException {
        synchronized (sendLock) {
            requireConnected();
            if (!item.terminal.compareAndSet(false, true)) {
                // A late cancellation cannot override a send that was already committed.
                if (sentOutcomes.get(item.item.getId()) == TerminalItemLedger.Outcome.COMMITTED) {
                    throw new IOException("Cancellation conflicts with committed send");
                }
                return;
            }
            outgoing.remove(item.item.getId());
            sentOutcomes.put(item.item.getId(), TerminalItemLedger.Outcome.CANCELLED);
            if (item.batch != null) { item.batch.cancelled++; item.batch.touch(); }
            item.handle.failed(new InterruptedIOException("Item cancelled"), true);
        }
        // Progress and cancelled callbacks run after sendLock is released.
        item.progress.finish(item.sent, sent -> notifyProgress(item.item, sent),
            () -> notifyCancelled(item.item));
    }

    /**
     * Finishing requires that acceptCancellation has already closed the stream and deleted the
     * partial file. The terminal flag makes a second finish for the same item return quietly.
     */
    private void finishIncomingCancellation(Incoming item) throws IOException {
        synchronized (sendLock) {
            requireConnected();
            synchronized (item) {
                // This impossible ordering must not consume the notification and hide the protocol violation.
                if (!item.cancelling || !item.closed) {
                    throw new IOException("Receive cancellation has no cleanup barrier");
                }
                if (!item.terminal.compareAndSet(false, true)) return;
            }
            incoming.remove(item.item.getId());
            receivedOutcomes.put(item.item.getId(), TerminalItemLedger.Outcome.CANCELLED);
            if (item.batch != null) { item.batch.cancelled++; item.batch.touch(); }
        }
        item.progress.finish(item.received, received -> notifyProgress(item.item, received),
            () -> notifyCancelled(item.item));
    }

    /**
     * Closing passes terminalOnly as true, so every live item and group is reported as cancelled
     * rather than failed. The session ends as CLOSED.
     */
    @Override public void close() {
        terminate(State.CLOSED, new InterruptedIOException("Session closed"), null, true);
    }

    /**
     * Streams one queued item. It opens the file and checks it, writes the offer, then sends data
     * chunks of up to 64 KiB while hashing. It checks the file again and ends with an END frame
     * carrying the total length and the digest. The item completes later, when the peer's receipt
     * arrives in receiveReceipt. A cancellation before the worker starts makes the compare-and-set
     * fail, and the worker returns without touching the stop barrier.
     */
    private void sendItem(Outgoing item) {
        // The single queued worker owns the one descriptor and forward-only send stream.
        if (!item.workerState.compareAndSet(Outgoing.ITEM_UNSTARTED, Outgoing.ITEM_STARTED)) return;
        try {
            try {
                item.touch();
                // The expected size is the length captured in send. The modification time is
                // captured here, before the file is opened.
                long expected = item.item.getSize(); long expectedModified = item.source.lastModified(); byte[] buffer = new byte[65536];
                checkActive(item);
                try (FileInputStream rawFile = new FileInputStream(item.source)) {
                    // The open descriptor must match the path, size and modification time before
                    // anything reaches the wire.
                    checkSource(item, rawFile, expected, expectedModified);
                    notifyStarted(item.item);
                    writeLock.lock();
                    try {
                        // Checked again under the lock, because a cancellation may have arrived
                        // while this thread waited.
                        checkActive(item);
                        // Offer frame layout: id, relative path, declared size. offered tells the
                        // cancellation path that the peer already knows the item.
                        output.writeByte(1); Protocol.writeString(output, item.item.getId());
                        Protocol.writeString(output, item.item.getRelativePath());
                        output.writeLong(expected); item.offered = true; output.flush(); item.touch();
                    } finally { writeLock.unlock(); }
                    java.security.MessageDigest digest = Protocol.digest(); long actual = 0;
                    for (int n; (n = rawFile.read(buffer)) != -1; ) {
                        // Rejects a read that would pass the declared size. With 100000 bytes
                        // expected and 65536 already sent, a read of 65536 exceeds the remaining
                        // 34464 and fails.
                        checkActive(item); if (n > expected - actual) throw new IOException("Source grew during send");
                        // The lock is held for one chunk only, so control frames can go out
                        // between chunks.
                        writeLock.lock();
                        try {
                            checkActive(item);
                            output.writeByte(2); Protocol.writeString(output, item.item.getId());
                            // Data frame layout: id, chunk length, chunk bytes. The reader accepts
                            // lengths from 1 to 65536.
                            output.writeInt(n); output.write(buffer, 0, n); output.flush(); item.touch();
                        } finally { writeLock.unlock(); }
                        digest.update(buffer, 0, n); actual += n; item.sent = actual; item.progress.sample(actual,
                            sent -> notifyProgress(item.item, sent));
                    }
                    // A file that shrank gives a short total and fails here.
                    checkActive(item); if (actual != expected) throw new IOException("Source changed during send");
                    // A second source check catches content rewritten in place at the same length,
                    // because its modification time changes.
                    checkSource(item, rawFile, expected, expectedModified);
                    item.hash = digest.digest();
                    // The item is rebuilt with the hex digest, so listeners and the receipt see
                    // the hashed version.
                    item.item = new TransferItem(item.item.getId(), item.item.getRelativePath(), expected,
                        Protocol.hex(item.hash), TransferItem.Direction.SEND, item.item.getBatchId(),
                        item.item.getAppPackageName());
                    writeLock.lock();
                    try {
                        // awaitingReceipt is set before END is written. The peer can only send a
                        // receipt after reading END, so the receipt always finds the flag set.
                        checkActive(item); item.awaitingReceipt = true;
                        // END frame layout: id, total length, 32-byte digest.
                        output.writeByte(3); Protocol.writeString(output, item.item.getId());
                        output.writeLong(actual); output.write(item.hash); output.flush(); item.touch();
                    } finally { writeLock.unlock(); }
                }
            }
            catch (ItemCancellation cancelled) { /* The cancellation control path finishes this item. */ }
            catch (IOException failed) {
                // Any I/O failure of a still-live item fails the whole session. Once the item is
                // terminal, for example after terminate, the failure is ignored.
                if (!item.terminal.get()) terminate(State.FAILED, failed, null, false);
            }
            catch (RuntimeException failed) {
                terminate(State.FAILED, new IOException("Send worker failed", failed), null, false);
            }
        } finally {
            // Release the stop barrier that cancellation waits on.
            item.workerState.set(Outgoing.ITEM_STOPPED);
            item.workerStopped.countDown();
        }
    }

    /**
     * All five conditions must hold. The path must still be a regular file of the expected size
     * and modification time. The open channel must be exactly that size. The path must still equal
     * its canonical form, which rejects a file swapped for a link or moved elsewhere.
     */
    private static void checkSource(Outgoing item, FileInputStream file, long expectedSize,
                                    long expectedModified) throws IOException {
        java.io.File source = item.source;
        // The same descriptor must still be the declared file and canonical path after grow/replace.
        boolean unchanged = source.isFile() && source.length() == expectedSize
                && source.lastModified() == expectedModified && file.getChannel().size() == expectedSize
                && source.equals(source.getCanonicalFile());
        if (!unchanged) throw new IOException("Source changed during send");
    }

    /**
     * Decodes frames until the state leaves CONNECTED, and ends the session as FAILED on any
     * error. When terminate closes the socket first, the resulting read error reaches terminate
     * again, and its compare-and-set makes that second call do nothing.
     */
    private void readLoop() {
        // The buffer is reused for every data frame; its 64 KiB size matches the largest chunk
        // receiveData accepts.
        byte[] buffer = new byte[65536]; EOFException truncated = null;
        try {
            while (getState() == State.CONNECTED) {
                // End of stream at a frame boundary throws whatever Protocol.disconnected returns.
                int type = input.read(); if (type == -1) throw Protocol.disconnected();
                // Frame types: 1 offer, 2 data, 3 end, 4 receipt, 5 group start, 6 group end,
                // 7 group receipt, 8 cancellation request, 9 cancellation reply.
                switch (type) {
                    case 1: receiveOffer(); break;
                    case 2: receiveData(buffer); break;
                    case 3: receiveEnd(); break;
                    case 4: receiveReceipt(); break;
                    case 5: receiveBatchStart(); break;
                    case 6: receiveBatchEnd(); break;
                    case 7: receiveBatchReceipt(); break;
                    case 8: receiveCancellation(false); break;
                    case 9: receiveCancellation(true); break;
                    default: throw new IOException("Unsupported ShareIn frame type");
                }
            }
        } catch (EOFException eof) {
            truncated = eof;
        } catch (IOException failed) { terminate(State.FAILED, failed, null, false); }
        // A malformed peer length or state violation is an ordinary terminal transfer failure.
        catch (RuntimeException malformed) {
            terminate(State.FAILED, new IOException("Receive worker failed", malformed), null, false);
        }
        // An EOFException during a frame means the peer closed the connection in the middle of a
        // frame, and it is reported as a disconnect or truncation.
        if (truncated != null) terminate(State.FAILED, new IOException(
            "Peer disconnected or truncated a transfer", truncated), null, false);
    }

    /**
     * Offer frame: id up to 64 characters, path up to 4096 characters, declared size. Any
     * rejection aborts a partial file that was already created, reports the item as failed and
     * rethrows, which fails the session. The id, the capacity check and the publish happen under
     * sendLock, so terminate cannot interleave with them.
     */
    private void receiveOffer() throws IOException {
        String id = Protocol.readString(input, 64);
        String path = Protocol.readString(input, 4096); long size = input.readLong();
        Incoming partial = null; BatchState batch;
        synchronized (sendLock) {
            requireConnected(); batch = incomingBatch;
            // Validate the item identity against those already received in this session.
            receivedIdentities.checkItem(id);
            // Within a group, offers stop at the declared count and after the group's END.
            if (batch != null && (batch.ending || batch.submitted >= batch.metadata.getExpectedCount())) {
                throw new IOException("Receive group exceeds its declared file count or has ended");
            }
        }
        // The hash stays empty until END verifies the received bytes.
        TransferItem item = new TransferItem(id, path, size, "", TransferItem.Direction.RECEIVE,
                batch == null ? "" : batch.metadata.getId());
        try {
            // A negative size, an invalid path, or a 33rd live receive rejects the offer.
            OwnedStorage.validateRelativePath(path); if (size < 0 || incoming.size() >= MAX_PENDING) throw new IOException("Invalid receive offer");
            synchronized (sendLock) {
                requireConnected();
                // The reader is the only receive mutator; keep the capacity, identity, and publish steps atomic.
                receivedIdentities.addItem(id);
                // The partial file is created under sendLock and published to the map in the same
                // step.
                partial = new Incoming(item, storage.createPartial(), batch); incoming.put(id, partial);
                if (batch != null) { batch.submitted++; batch.touch(); }
            }
        } catch (IOException rejected) { if (partial != null) partial.abort(); notifyFailed(item, rejected); throw rejected; }
        notifyStarted(item);
    }

    /**
     * Data frame: id, then a length from 1 to 65536, then that many bytes. An unknown id fails the
     * session. append returns -1 for bytes drained from a cancelled item, so no progress is
     * reported for them.
     */
    private void receiveData(byte[] buffer) throws IOException {
        String id = Protocol.readString(input, 64); int n = input.readInt();
        Incoming item = incoming.get(id); if (item == null || n <= 0 || n > 65536) throw new IOException("Invalid receive data frame");
        // The bytes are always read in full, even for a drained item, so the stream stays aligned
        // on frame boundaries.
        input.readFully(buffer, 0, n); long total = item.append(buffer, n);
        if (total >= 0) item.progress.sample(total, received -> notifyProgress(item.item, received));
    }

    /**
     * END frame: id, declared length, 32-byte digest. finish verifies the bytes and commits the
     * file. The item is then recorded as COMMITTED, counted in its group and acknowledged from the
     * control executor. The finally block reports completion even if the receipt cannot be queued,
     * because the file is already committed.
     */
    private void receiveEnd() throws IOException {
        String id = Protocol.readString(input, 64); long size = input.readLong();
        byte[] hash = new byte[32]; input.readFully(hash);
        Incoming item = incoming.get(id); if (item == null) throw new IOException("End frame has no receive offer");
        // File I/O stays on the reader. A drained, cancelled item returns no file and gets no receipt.
        java.io.File file = item.finish(size, hash); if (file == null) return;
        String displayPath = storage.relativePath(file);
        TransferReceipt committed = new TransferReceipt(item.item, file, displayPath);
        try {
            // Removing the entry here means a later cancellation request for this id is answered
            // from the ledger with 2.
            incoming.remove(id);
            synchronized (sendLock) {
                requireConnected();
                receivedOutcomes.put(id, TerminalItemLedger.Outcome.COMMITTED);
                if (item.batch != null) { item.batch.completed++; item.batch.touch(); }
            }
            // Keep blocking writes out of the single reader.
            receipts.execute(() -> sendReceipt(item, displayPath));
        }
        catch (RejectedExecutionException rejected) {
            throw new IOException("Cannot queue receiver acknowledgment", rejected);
        } finally {
            item.progress.finish(item.received, finished -> notifyProgress(item.item, finished),
                () -> notifyCompleted(committed));
        }
    }

    /**
     * Receipt frame 4: id, size, digest, display path. A write failure fails the session.
     */
    private void sendReceipt(Incoming item, String displayPath) {
        try {
            writeLock.lock();
            try {
                requireConnected();
                output.writeByte(4); Protocol.writeString(output, item.item.getId());
                output.writeLong(item.item.getSize()); output.write(item.hash);
                Protocol.writeString(output, displayPath); output.flush();
                if (item.batch != null) item.batch.touch();
            } finally { writeLock.unlock(); }
        } catch (IOException failed) { terminate(State.FAILED, failed, null, false); }
    }

    /**
     * Accepts a receipt only for a live item that has sent END, with matching size and digest. The
     * digests are compared with MessageDigest.isEqual. The display path must pass the same
     * relative-path validation as offered paths.
     */
    private void receiveReceipt() throws IOException {
        String id = Protocol.readString(input, 64); long size = input.readLong();
        byte[] hash = new byte[32]; input.readFully(hash);
        String displayPath = Protocol.readString(input, 4096);
        OwnedStorage.validateRelativePath(displayPath);
        Outgoing item = outgoing.get(id);
        if (item == null || !item.awaitingReceipt || size != item.item.getSize()
                || !MessageDigest.isEqual(hash, item.hash)) throw new IOException("Invalid receiver persistence acknowledgment");
        TransferReceipt committed = new TransferReceipt(item.item, item.source, displayPath); boolean completed;
        synchronized (sendLock) {
            requireConnected();
            // A receipt after this side accepted a peer's cancellation contradicts that acceptance
            // and fails the session.
            if (item.cancelDecision) throw new IOException("Receipt conflicts with accepted cancellation");
            // A receipt that loses to a cancellation finish records nothing; the cancellation
            // stands.
            completed = item.terminal.compareAndSet(false, true);
            if (completed) {
                outgoing.remove(id); sentOutcomes.put(id, TerminalItemLedger.Outcome.COMMITTED);
                if (item.batch != null) { item.batch.completed++; item.batch.touch(); }
                item.handle.completed(committed);
            }
        }
        if (completed) item.progress.finish(item.item.getSize(), sent -> notifyProgress(item.item, sent),
            () -> notifyCompleted(committed));
    }

    /**
     * Group start frame 5: id and count, with the same 1 to 10000 bound as beginBatch. It is
     * refused while a peer group is open or any receive is live, so every later offer belongs to
     * this group.
     */
    private void receiveBatchStart() throws IOException {
        String id = Protocol.readString(input, 64); int count = input.readInt();
        if (count < 1 || count > 10000) throw new IOException("Invalid receive group count");
        BatchState batch = new BatchState(
                new TransferBatch(id, TransferItem.Direction.RECEIVE, count));
        synchronized (sendLock) {
            requireConnected();
            if (incomingBatch != null || !incoming.isEmpty()) {
                throw new IOException("Receive group overlaps an active receive");
            }
            // The reader remains the single decoder, but the active map and ledger mutate together.
            receivedIdentities.addBatch(id);
            incomingBatch = batch;
        }
        notifyBatchStarted(batch.metadata);
    }

    /**
     * Group END frame 6 must match the local tallies exactly. With 3 declared, 3 offers, 2
     * committed and 1 cancelled, only 3, 2, 1 is accepted. The sum is computed as a long, so huge
     * peer values cannot wrap around to the declared count.
     */
    private void receiveBatchEnd() throws IOException {
        String id = Protocol.readString(input, 64); int expected = input.readInt();
        int completed = input.readInt(), cancelled = input.readInt();
        BatchState batch;
        synchronized (sendLock) {
            requireConnected(); batch = incomingBatch;
            // A group may end only when the reader has already accepted every declared offer and outcome.
            if (batch == null || batch.ending || !batch.metadata.getId().equals(id)
                    || expected != batch.metadata.getExpectedCount() || batch.submitted != expected
                    || batch.completed != completed || batch.cancelled != cancelled
                    || completed < 0 || cancelled < 0 || (long) completed + cancelled != expected) {
                throw new IOException("Group END lacks every declared terminal outcome");
            }
            // Setting ending refuses any further offer for this group.
            batch.ending = true; batch.touch();
        }
        // The group receipt is written from the control executor, so the reader does not block.
        try { receipts.execute(() -> sendBatchReceipt(batch)); }
        catch (RejectedExecutionException rejected) {
            throw new IOException("Cannot queue receiver group acknowledgment", rejected);
        }
    }

    /**
     * Moves the group from incomingBatch to incomingBatchAcknowledging under sendLock, writes
     * frame 7 with the tallies, and clears the field once the write succeeds. writeLock is held
     * for the whole sequence. The completed-group callback runs only after the receipt has been
     * flushed.
     */
    private void sendBatchReceipt(BatchState batch) {
        try {
            writeLock.lock();
            try {
                synchronized (sendLock) {
                    requireConnected();
                    // The group stays tracked as acknowledging until its receipt is written.
                    if (incomingBatch != batch || incomingBatchAcknowledging != null) {
                        throw new IOException("Receive group is no longer active");
                    }
                    incomingBatch = null; incomingBatchAcknowledging = batch;
                }
                output.writeByte(7); Protocol.writeString(output, batch.metadata.getId());
                output.writeInt(batch.metadata.getExpectedCount()); output.writeInt(batch.completed);
                output.writeInt(batch.cancelled); output.flush();
                synchronized (sendLock) {
                    requireConnected();
                    if (incomingBatchAcknowledging != batch) {
                        throw new IOException("Receive group acknowledgment is no longer active");
                    }
                    incomingBatchAcknowledging = null;
                }
            } finally { writeLock.unlock(); }
            notifyBatchCompleted(batch.metadata.finished(batch.completed, batch.cancelled));
        } catch (IOException failed) { terminate(State.FAILED, failed, null, false); }
    }

    /**
     * Group receipt frame 7 must match the ending group's id and tallies. Clearing outgoingBatch
     * lets beginBatch open a new group.
     */
    private void receiveBatchReceipt() throws IOException {
        String id = Protocol.readString(input, 64); int expected = input.readInt();
        int completed = input.readInt(), cancelled = input.readInt();
        BatchState batch;
        synchronized (sendLock) {
            requireConnected(); batch = outgoingBatch;
            if (batch == null || !batch.ending || !batch.metadata.getId().equals(id)
                    || expected != batch.metadata.getExpectedCount() || batch.submitted != expected
                    || batch.completed != completed || batch.cancelled != cancelled
                    || completed < 0 || cancelled < 0 || (long) completed + cancelled != expected) {
                throw new IOException("Invalid receiver group acknowledgment");
            }
            outgoingBatch = null;
        }
        notifyBatchCompleted(batch.metadata.finished(batch.completed, batch.cancelled));
    }

    /**
     * Limits are 120 seconds of inactivity and 10 seconds for cancellation. The first violation
     * found fails the session and stops the scan. A sent item is timed only after it has started,
     * so items queued behind others are not. Its activity is touched only by its own writes, so an
     * item still awaiting a receipt 120 seconds after its END fails the session.
     */
    private void checkStalledTransfers() {
        if (getState() != State.CONNECTED) return;
        long now = System.nanoTime(), idle = TimeUnit.MILLISECONDS.toNanos(120000L),
            cancel = TimeUnit.MILLISECONDS.toNanos(10000L);
        for (Long write : cancellationWrites.values()) {
            if (now - write > cancel) {
                terminate(State.FAILED, new IOException("Cancellation control write timed out"), null, false);
                return;
            }
        }
        for (Outgoing item : outgoing.values()) {
            // cancelAt stays set until the item leaves the map. An outgoing cancellation not
            // settled within 10 seconds therefore fails the session.
            if (item.cancelAt != 0L && now - item.cancelAt > cancel) {
                terminate(State.FAILED, new IOException("Cancellation acknowledgment timed out"), null, false);
                return;
            }
            if (item.started && now - item.lastActivity > idle) {
                terminate(State.FAILED, new IOException("Send or receiver acknowledgment timed out"), null, false);
                return;
            }
        }
        for (Incoming item : incoming.values()) {
            if (item.cancelAt != 0L && now - item.cancelAt > cancel) {
                terminate(State.FAILED, new IOException("Cancellation stop barrier timed out"), null, false);
                return;
            }
            // A receive is timed from its offer. Only appended data and commit progress renew its
            // clock.
            if (now - item.lastActivity > idle) {
                terminate(State.FAILED, new IOException("Receive timed out"), null, false);
                return;
            }
        }
        BatchState outgoingOpen, incomingOpen, incomingClosing;
        // The group fields are not volatile, so they are read under sendLock. lastActivity is
        // volatile and can be read after the lock is released.
        synchronized (sendLock) {
            outgoingOpen = outgoingBatch; incomingOpen = incomingBatch;
            incomingClosing = incomingBatchAcknowledging;
        }
        if ((outgoingOpen != null && now - outgoingOpen.lastActivity > idle)
                || (incomingOpen != null && now - incomingOpen.lastActivity > idle)
                || (incomingClosing != null && now - incomingClosing.lastActivity > idle)) {
            terminate(State.FAILED, new IOException("Transfer group or group acknowledgment timed out"), null, false);
        }
    }

    private void requireConnected() throws IOException {
        if (getState() != State.CONNECTED) {
            throw new IOException("Session is not connected");
        }
    }
    /**
     * A pending cancellation throws ItemCancellation, which sendItem swallows so the cancellation
     * path can finish the item. A terminal item or an interrupted thread throws a plain
     * InterruptedIOException.
     */
    private void checkActive(Outgoing item) throws IOException {
        requireConnected(); if (item.cancelAt != 0L) throw new ItemCancellation();
        if (item.terminal.get() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Transfer is no longer active");
        }
    }

    /**
     * A separate type lets sendItem tell a cancellation stop apart from other interruptions.
     */
    private static final class ItemCancellation extends InterruptedIOException {}

    /**
     * Only the caller that moves the state away from CONNECTED does any work. Items are reported
     * cancelled when terminalOnly is true or their id equals itemId, and failed otherwise.
     * Callbacks are collected under sendLock and run after it is released: items first, then
     * interrupted groups, then the state change, then onClosed.
     */
    private void terminate(State failure, IOException cause, String itemId, boolean terminalOnly) {
        // The first CAS owns all local terminal callbacks, resource cleanup, and state observation.
        if (!state.compareAndSet(State.CONNECTED, failure)) return;
        // Closing the socket first unblocks the reader and any blocked write. shutdownNow
        // interrupts the sender and control threads and drops their queued tasks.
        closeSocket(socket); sender.shutdownNow(); receipts.shutdownNow(); watchdog.shutdownNow(); List<Runnable> callbacks = new ArrayList<>();
        List<TransferBatch> finishedBatches = new ArrayList<>();
        synchronized (sendLock) {
            for (Outgoing item : outgoing.values()) {
                if (item.terminal.compareAndSet(false, true)) {
                    boolean cancelled = terminalOnly || item.item.getId().equals(itemId);
                    item.handle.failed(cause, cancelled); callbacks.add(() -> item.progress.finish(
                        item.sent, progress -> notifyProgress(item.item, progress),
                        () -> { if (cancelled) notifyCancelled(item.item); else notifyFailed(item.item, cause); }));
                }
            }
            outgoing.clear();
            if (outgoingBatch != null) finishedBatches.add(outgoingBatch.metadata);
            if (incomingBatch != null) finishedBatches.add(incomingBatch.metadata);
            if (incomingBatchAcknowledging != null) finishedBatches.add(incomingBatchAcknowledging.metadata);
            outgoingBatch = null; incomingBatch = null; incomingBatchAcknowledging = null;
            // The ledgers can be dropped because no further frames arrive once the socket is
            // closed.
            receivedIdentities.clear();
            sentOutcomes.clear(); receivedOutcomes.clear(); cancellationWrites.clear();
        }
        // Aborting closes each partial stream and deletes its file. Committed receives have
        // already left the map, so their files are untouched.
        for (Incoming item : incoming.values()) {
            item.abort();
            if (item.terminal.compareAndSet(false, true)) {
                callbacks.add(() -> item.progress.finish(item.received, received ->
                        notifyProgress(item.item, received), () -> {
                    if (terminalOnly) notifyCancelled(item.item);
                    else notifyFailed(item.item, cause); }));
            }
        }
        incoming.clear();
        for (Runnable complete : callbacks) complete.run();
        for (TransferBatch interrupted : finishedBatches) notifyBatchFailed(interrupted, cause);
        notifyState(failure);
        Runnable closed = onClosed;
        // An exception from onClosed is ignored, so it cannot disturb shutdown.
        if (closed != null) try { closed.run(); } catch (RuntimeException ignored) { }
    }

    /**
     * Close errors are ignored; the socket is unusable either way.
     */
    static void closeSocket(Socket socket) { try { socket.close(); } catch (IOException ignored) { } }

    // Listener failures are ignored so they cannot alter transfer, cleanup, or shutdown.
    private void notifyState(State value) {
        try { listener.onStateChanged(this, value); } catch (RuntimeException ignored) { }
    }
    private void notifyStarted(TransferItem value) {
        try { listener.onStarted(this, value); } catch (RuntimeException ignored) { }
    }
    private void notifyProgress(TransferItem value, long transferred) {
        try { listener.onProgress(this, value, transferred); } catch (RuntimeException ignored) { }
    }
    private void notifyCompleted(TransferReceipt value) {
        try { listener.onCompleted(this, value); } catch (RuntimeException ignored) { }
    }
    private void notifyFailed(TransferItem value, IOException cause) {
        try { listener.onFailed(this, value, cause); } catch (RuntimeException ignored) { }
    }
    private void notifyCancelled(TransferItem value) {
        try { listener.onCancelled(this, value); } catch (RuntimeException ignored) { }
    }
    private void notifyCancelling(TransferItem value) {
        try { listener.onCancelling(this, value); } catch (RuntimeException ignored) { }
    }
    private void notifyBatchStarted(TransferBatch value) {
        try { listener.onBatchStarted(this, value); } catch (RuntimeException ignored) { }
    }
    private void notifyBatchCompleted(TransferBatch value) {
        try { listener.onBatchCompleted(this, value); } catch (RuntimeException ignored) { }
    }
    private void notifyBatchFailed(TransferBatch value, IOException cause) {
        try { listener.onBatchFailed(this, value, cause); } catch (RuntimeException ignored) { }
    }

    /**
     * Per-item send state shared by the sender worker, the control executor and the reader.
     * workerState moves from UNSTARTED to STARTED when the worker begins, or to STOPPED if a
     * cancellation comes first, and ends at STOPPED when the worker finishes. Only one of those
     * paths counts the latch down, and the cancellation path waits on it before writing.
     */
    private static final class Outgoing {
        static final int ITEM_UNSTARTED = 0, ITEM_STARTED = 1, ITEM_STOPPED = 2;
        final File source; final TransferHandle handle; final BatchState batch;
        final AtomicInteger workerState = new AtomicInteger(ITEM_UNSTARTED);
        final CountDownLatch workerStopped = new CountDownLatch(1);
        /**
         * localRequestSent allows the peer's reply. The two queued flags stop duplicate requests.
         * cancelDecision records that a peer's cancellation was accepted.
         */
        volatile boolean localRequestSent, remoteCancelQueued, localCancelQueued, cancelDecision;
        final AtomicBoolean terminal = new AtomicBoolean();
        final ProgressThrottle progress = new ProgressThrottle();
        /**
         * item is replaced by its hashed version after END. sent is the count of bytes written.
         * cancelAt is the nanoTime of the first cancellation request, or 0 if there has been none.
         */
        volatile TransferItem item; volatile byte[] hash; volatile long sent, cancelAt;
        /**
         * started is set by the first touch, which makes the watchdog's idle check apply to the
         * item.
         */
        volatile boolean started, offered, awaitingReceipt; volatile long lastActivity = System.nanoTime();
        Outgoing(TransferSession session, String id, File source, String canonicalPath,
                 BatchState batch, String appPackage) {
            this.source = source; this.batch = batch;
            handle = new TransferHandle(session, id, canonicalPath,
                    batch == null ? "" : batch.metadata.getId());
            item = new TransferItem(id, canonicalPath, source.length(), "", TransferItem.Direction.SEND,
                    batch == null ? "" : batch.metadata.getId(), appPackage);
        }
        /**
         * Marks the item as started and renews both its idle clock and its group's.
         */
        void touch() {
            started = true;
            lastActivity = System.nanoTime();
            if (batch != null) batch.touch();
        }
    }
    /**
     * The counters and ending are changed only under sendLock. lastActivity is volatile because
     * the watchdog reads it outside the lock.
     */
    private static final class BatchState {
        final TransferBatch metadata; int submitted, completed, cancelled; boolean ending;
        volatile long lastActivity = System.nanoTime();
        BatchState(TransferBatch metadata) { this.metadata = metadata; }
        void touch() { lastActivity = System.nanoTime(); }
    }
    /**
     * Per-item receive state. disposition is 0 while open, 1 once cancelled and 2 once END has
     * claimed the item. closed, cancelling, wireReceived and localCancelQueued are guarded by the
     * item's own monitor or by sendLock. It is an inner class because it uses the session's
     * storage and requireConnected.
     */
    private final class Incoming {
        final File partial;
        final BatchState batch;
        final FileOutputStream stream;
        final AtomicInteger disposition = new AtomicInteger();
        final MessageDigest digest = Protocol.digest();
        final AtomicBoolean terminal = new AtomicBoolean();
        final ProgressThrottle progress = new ProgressThrottle();
        boolean closed;
        boolean cancelling;
        volatile boolean localRequestSent;
        boolean localCancelQueued;
        volatile long cancelAt;
        long wireReceived;
        volatile long received;
        volatile long lastActivity = System.nanoTime();
        volatile TransferItem item;
        volatile byte[] hash;
        /**
         * The partial file already exists when this constructor runs; any failure to open it
         * deletes it.
         */
        Incoming(TransferItem item, File partialFile, BatchState batch) throws IOException {
            this.item = item;
            partial = partialFile;
            this.batch = batch;
            try { stream = new FileOutputStream(partialFile); }
            catch (IOException streamFailure) {
                // FileOutputStream may fail after creating its file but before assigning this instance.
                storage.deleteCreatedFile(partialFile); throw streamFailure;
            }
        }
        // Bytes on the wire are counted even when cancellation discards their content.
        long append(byte[] data, int length) throws IOException {
            synchronized (this) {
                // Data beyond the declared length fails even while a cancelled item is being drained.
                requireConnected(); long next = length; long limit = item.getSize() - wireReceived;
                if (next > limit) throw new IOException("Receive exceeds its declared length");
                wireReceived += next;
                if (disposition.get() == 1) return -1;
                // An open disposition with a closed stream means the order of events is
                // impossible, so the frame is refused.
                if (closed) throw new IOException("Receive stream is closed");
                stream.write(data, 0, length); digest.update(data, 0, length); received += next;
                lastActivity = System.nanoTime(); if (batch != null) batch.touch();
            }
            return received;
        }
        /** Verifies END and commits the received file; returns null for a drained, cancelled item. */
        File finish(long expectedSize, byte[] expectedHash) throws IOException {
            synchronized (this) {
                // END must be protocol-valid even if a user cancellation won the in-memory byte race.
                requireConnected(); if (disposition.compareAndSet(0, 2)) {
                    if (closed || received != item.getSize() || expectedSize != received
                            || !MessageDigest.isEqual(expectedHash, digest.digest())) {
                        throw new IOException("Receive length or SHA256 did not match its END");
                    }
                    hash = expectedHash;
                    item = new TransferItem(item.getId(), item.getRelativePath(), received,
                        Protocol.hex(hash), item.getDirection(), item.getBatchId());
                    stream.close(); closed = true;
                    File committed = storage.commit(partial, item.getRelativePath(), hash, () -> {
                        requireConnected();
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException("Receive persistence cancelled");
                        }
                        lastActivity = System.nanoTime();
                        // A long commit keeps the item and its group from timing out.
                        if (batch != null) batch.touch();
                    });
                    // The item is terminal once committed.
                    terminal.set(true);
                    // Returns the file storage committed, which receiveEnd turns into the
                    // receipt's display path.
                    return committed;
                }
                // A disposition of 2 seen here means a second END for an item already committed.
                if (disposition.get() != 1) throw new IOException("Repeated END frame");
                // A drained END must still declare exactly the offered size, and every one of
                // those bytes must have arrived. With 100000 offered and only 65536 on the wire,
                // the frame fails.
                if (expectedSize != wireReceived || expectedSize != item.getSize()) {
                    throw new IOException("Invalid drained END size");
                }
            }
            return null;
        }
        /** Deletes the partial file before the cancellation can be acknowledged; END can only drain afterwards. */
        boolean acceptCancellation() throws IOException {
            // Proceeds if this call moves 0 to 1 or the disposition is already 1; a disposition of
            // 2 means END won.
            if (!disposition.compareAndSet(0, 1) && disposition.get() != 1) return false;
            synchronized (this) {
                if (terminal.get()) return false;
                // A second caller, such as the peer's request after a local cancel, gets true
                // without deleting again.
                if (cancelling) return true;
                cancelling = true; if (cancelAt == 0L) cancelAt = System.nanoTime();
                if (!closed) { stream.close(); closed = true; }
                storage.deleteCreatedFile(partial);
                if (partial.exists() || !partial.getAbsoluteFile().equals(partial.getCanonicalFile())) {
                    throw new IOException("Cancelled partial could not be safely removed");
                }
                return true;
            }
        }
        /**
         * Used by terminate and by a rejected offer. It closes the stream quietly and deletes the
         * partial file, whatever the disposition.
         */
        synchronized void abort() {
            if (!closed) { try { stream.close(); } catch (IOException ignored) { } closed = true; }
            storage.deleteCreatedFile(partial);
        }
    }
}
