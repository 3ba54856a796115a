/*
 * Runs a real TransferServer and TransferSession over loopback sockets, using temporary folders.
 * The tests cover a file sent each way on one session, a refused token, the fallback to protocol
 * version 4, a batch in which one file is cancelled, a repeated item id written over a raw socket,
 * and send preflight. Callbacks arrive on session threads and are passed to the test thread
 * through blocking queues, each read with a 10-second timeout. Everything opened is added to open
 * and closed after each test.
 */
package com.share.anyshare.it.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.share.anyshare.it.media.AndroidMediaScanAdapter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TransferSessionTest {
    /**
     * Both sides share this token; the wrong-token case below builds a different one from it.
     */
    private static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    /**
     * Both identities carry an app id; the legacy receiver below is built without one.
     */
    private static final PeerIdentity PHONE = new PeerIdentity("phone-1", "Alice's phone", "com.anyshare.share.lite");
    private static final PeerIdentity TABLET = new PeerIdentity("tablet-1", "Bob's tablet", "com.anyshare.share.lite");

    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final List<Closeable> open = new ArrayList<>();

    /** What one side's session reports, in the way ConnectionRuntime's listener takes it. */
    private static final class Events implements TransferListener {
        final BlockingQueue<TransferReceipt> received = new LinkedBlockingQueue<>();
        final BlockingQueue<TransferBatch> batches = new LinkedBlockingQueue<>();
        final BlockingQueue<TransferSession.State> states = new LinkedBlockingQueue<>();
        volatile String cancelOnStart;

        /**
         * When a received item whose relative path equals cancelOnStart starts, it is cancelled on
         * that session. A null cancelOnStart matches nothing.
         */
        @Override public void onStarted(TransferSession session, TransferItem item) {
            if (item.getDirection() == TransferItem.Direction.RECEIVE && item.getRelativePath().equals(cancelOnStart)) {
                session.cancel(item.getId(), TransferItem.Direction.RECEIVE);
            }
        }

        @Override public void onCompleted(TransferSession session, TransferReceipt receipt) {
            // Every completion goes through the media scan adapter, sent or received; the first
            // test checks that only received paths reach the scanner.
            AndroidMediaScanAdapter.onCompleted(RuntimeEnvironment.getApplication(), receipt);
            if (receipt.getItem().getDirection() == TransferItem.Direction.RECEIVE) received.add(receipt);
        }

        @Override public void onBatchCompleted(TransferSession session, TransferBatch batch) { batches.add(batch); }

        @Override public void onStateChanged(TransferSession session, TransferSession.State state) { states.add(state); }
    }

    /** A receive server and the sessions it was offered. */
    private final class Receiver {
        final File folder;
        final Events events = new Events();
        final BlockingQueue<TransferSession> sessions = new LinkedBlockingQueue<>();
        final BlockingQueue<IOException> failures = new LinkedBlockingQueue<>();
        final TransferServer server;

        /**
         * Each identity gets its own folder, received-<id>, under the canonical temp root. Port 0
         * lets the system pick a free port, which getPort reads back.
         */
        Receiver(PeerIdentity identity) throws IOException {
            folder = new File(root(), "received-" + identity.getId());
            server = new TransferServer(identity, TOKEN, folder, new TransferServer.Listener() {
                @Override public void onStateChanged(TransferServer owner, TransferServer.State state) { }
                // Each accepted session gets this side's Events, is registered for closing and is
                // queued for the test to take.
                @Override public boolean onSession(TransferServer owner, TransferSession session) {
                    session.setListener(events); open.add(session); sessions.add(session);
                    return true;
                }
                @Override public void onSessionClosed(TransferServer owner, TransferSession session) { }
                @Override public void onFailure(TransferServer owner, IOException failure) { failures.add(failure); }
            });
            open.add(server);
            server.start(InetAddress.getLoopbackAddress(), 0);
        }

        /**
         * The connecting side stores its received files in its own received-<id> folder, so files
         * the tablet sends back land in received-phone-1.
         */
        TransferSession connect(PeerIdentity identity, String token, TransferListener listener) throws IOException {
            TransferSession session = TransferSession.connect(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getPort()),
                    identity, token, new File(root(), "received-" + identity.getId()), listener);
            open.add(session);
            return session;
        }
    }

    /**
     * Closes sessions, servers and sockets in the order they were opened.
     */
    @After public void closeAll() throws IOException {
        for (Closeable closeable : open) closeable.close();
    }

    @Test public void fileGoesEachWayOnOneSession() throws Exception {
        Receiver receiver = new Receiver(TABLET);
        Events phoneEvents = new Events();
        TransferSession phone = receiver.connect(PHONE, TOKEN, phoneEvents);
        TransferSession tablet = await(receiver.sessions);
        // 150,000 random bytes from seed 7, so the content is the same on every run.
        byte[] photo = new byte[150_000];
        new Random(7).nextBytes(photo);

        // The second argument is the path on the receiving side, so the source DCIM/photo.jpg
        // arrives as Camera/photo.jpg. awaitTerminal waits up to 10 seconds.
        TransferReceipt sent = phone.send(write("DCIM/photo.jpg", photo), "Camera/photo.jpg")
                .awaitTerminal(10, TimeUnit.SECONDS);
        TransferReceipt stored = await(receiver.events.received);
        tablet.send(write("note.txt", "thanks".getBytes(StandardCharsets.UTF_8)), "note.txt")
                .awaitTerminal(10, TimeUnit.SECONDS);
        TransferReceipt back = await(phoneEvents.received);

        assertEquals("Camera/photo.jpg", sent.getReceiverRelativePath());
        assertEquals(new File(receiver.folder, "Camera/photo.jpg").getCanonicalFile(), stored.getFile());
        assertEquals(sha256(photo), stored.getSha256());
        // The receipt's hash must match both the bytes sent and the bytes written to disk.
        assertEquals(sha256(Files.readAllBytes(stored.getFile().toPath())), stored.getSha256());
        assertEquals("thanks", new String(Files.readAllBytes(back.getFile().toPath()), StandardCharsets.UTF_8));
        assertEquals(new File(root(), "received-phone-1/note.txt").getCanonicalFile(), back.getFile());
        assertEquals("com.anyshare.share.lite", tablet.getRemotePeer().getAppId());
        // Only received files reach the media scanner, not the sent sources.
        assertEquals(new HashSet<>(Arrays.asList(stored.getFile().getAbsolutePath(), back.getFile().getAbsolutePath())),
                ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test public void handshakeRefusesAWrongTokenAndFallsBackToVersion4() throws Exception {
        Receiver receiver = new Receiver(TABLET);
        // Every '0' in the token becomes 'f', so the client is refused during the handshake with
        // AUTH_REJECTED.
        TransferConnectException refused = assertThrows(TransferConnectException.class,
                () -> receiver.connect(PHONE, TOKEN.replace('0', 'f'), null));
        assertEquals(TransferConnectException.Stage.HANDSHAKE, refused.stage());
        assertEquals(TransferConnectException.Reason.AUTH_REJECTED, refused.reason());
        // The server reports the same rejection through onFailure and keeps listening.
        assertEquals(TransferConnectException.Reason.AUTH_REJECTED,
                ((TransferConnectException) await(receiver.failures)).reason());
        assertEquals(TransferServer.State.LISTENING, receiver.server.getState());

        // A receiver without an app identity speaks only version 4: the version 5 offer is
        // refused, and the one retry at version 4 connects without app identities.
        Receiver legacy = new Receiver(new PeerIdentity("legacy-1", "Old phone"));
        TransferSession session = legacy.connect(PHONE, TOKEN, null);
        assertEquals(TransferConnectException.Reason.PROTOCOL_INCOMPATIBLE,
                ((TransferConnectException) await(legacy.failures)).reason());
        // The fallback session has no app identities, so both sides report "unknown".
        assertEquals("unknown", session.getRemotePeer().getAppId());
        assertEquals("unknown", await(legacy.sessions).getRemotePeer().getAppId());
        assertEquals("Alice's phone", session.getLocalPeer().getDisplayName());
    }

    @Test public void groupWithOneCancelledFileEndsPartiallyCancelledOnBothSides() throws Exception {
        Receiver receiver = new Receiver(TABLET);
        // The receiver cancels b.txt as soon as it starts arriving; a.txt and c.txt go through.
        receiver.events.cancelOnStart = "b.txt";
        Events phoneEvents = new Events();
        TransferSession phone = receiver.connect(PHONE, TOKEN, phoneEvents);
        List<TransferHandle.TerminalStatus> statuses = new ArrayList<>();

        // A batch of three is announced before the sends and closed by endBatch after them.
        TransferBatch group = phone.beginBatch(3);
        for (String name : Arrays.asList("a.txt", "b.txt", "c.txt")) {
            TransferHandle handle = phone.send(write(name, new byte[70_000]), name);
            // A cancelled item makes awaitTerminal throw, so the exception is caught and the
            // handle's status is read instead.
            try { handle.awaitTerminal(10, TimeUnit.SECONDS); } catch (IOException cancelled) { }
            statuses.add(handle.getTerminalStatus());
        }
        phone.endBatch();
        // Each side reports its finished batch through the listener; both carry the id of the
        // group begun here.
        TransferBatch sent = await(phoneEvents.batches), received = await(receiver.events.batches);

        assertEquals(Arrays.asList(TransferHandle.TerminalStatus.COMPLETED, TransferHandle.TerminalStatus.CANCELLED,
                TransferHandle.TerminalStatus.COMPLETED), statuses);
        for (TransferBatch done : Arrays.asList(sent, received)) {
            assertEquals(group.getId(), done.getId());
            // Two committed and one cancelled make PARTIAL_CANCELLED on both sides.
            assertEquals(TransferBatch.Outcome.PARTIAL_CANCELLED, done.getOutcome());
            assertEquals(2, done.getCommittedCount());
            assertEquals(1, done.getCancelledCount());
        }
        // The local group object stays PENDING; the finished state arrives only in the batches
        // delivered to the listeners.
        assertEquals(TransferBatch.Outcome.PENDING, group.getOutcome());
        assertEquals(TransferItem.Direction.RECEIVE, received.getDirection());
        // The cancelled b.txt leaves nothing behind: only a.txt, c.txt and an empty partials
        // folder remain.
        assertEquals(Arrays.asList(".sharein-partials", "a.txt", "c.txt"), sorted(receiver.folder.list()));
        assertEquals(0, new File(receiver.folder, ".sharein-partials").list().length);
    }

    @Test public void repeatedItemIdentityFailsTheReceivingSession() throws Exception {
        Receiver receiver = new Receiver(TABLET);
        // A raw socket writes frames by hand, so it can send an item id twice in a way a
        // TransferSession would not.
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), receiver.server.getPort());
        open.add(socket);
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        // Handshakes as PHONE with the shared token at version 5.
        Protocol.handshake(in, out, PHONE, Protocol.tokenBytes(TOKEN), true, 5);
        // Offer and END of an empty file, twice under the same item identity.
        for (int round = 0; round < 2; round++) {
            out.writeByte(1); Protocol.writeString(out, "item-1"); Protocol.writeString(out, "empty.txt");
            out.writeLong(0);
            out.writeByte(3); Protocol.writeString(out, "item-1"); out.writeLong(0);
            // A digest over no input is the hash of zero bytes, which matches the empty file.
            out.write(Protocol.digest().digest());
        }
        out.flush();

        // The first round is stored normally; the repeated id must then fail the session.
        assertEquals("empty.txt", await(receiver.events.received).getReceiverRelativePath());
        TransferSession.State last;
        // CONNECTED states are skipped until another state arrives, and that state must be FAILED.
        do { last = await(receiver.events.states); } while (last == TransferSession.State.CONNECTED);
        assertEquals(TransferSession.State.FAILED, last);
        // Only one empty.txt exists, so the second round wrote nothing.
        assertEquals(Arrays.asList(".sharein-partials", "empty.txt"), sorted(receiver.folder.list()));
    }

    @Test public void preflightExpandsFoldersAndRefusesEmptySelectionsAndLinks() throws Exception {
        // Sets up a single file, a folder with files two levels deep and an empty folder.
        File note = write("note.txt", new byte[1]);
        write("Trip/b.jpg", new byte[2]);
        write("Trip/day 1/a.jpg", new byte[3]);
        File trip = new File(root(), "Trip"), empty = new File(root(), "Empty");
        assertTrue(empty.mkdir());

        List<String> paths = new ArrayList<>();
        for (SendSelectionPreflight.Source source
                : SendSelectionPreflight.prepare(Arrays.asList(note, trip, empty), () -> { })) {
            paths.add(source.relativePath);
            assertEquals(source.file.getCanonicalFile(), source.file);
        }
        assertEquals(Arrays.asList("note.txt", "Trip/b.jpg", "Trip/day 1/a.jpg"), paths);

        // An empty list and a list holding only an empty folder both fail with EMPTY_SELECTION.
        assertEquals(SendSelectionPreflight.FailureCode.EMPTY_SELECTION, assertThrows(SendSelectionPreflight.Failure.class,
                () -> SendSelectionPreflight.prepare(Collections.emptyList(), () -> { })).code);
        assertEquals(SendSelectionPreflight.FailureCode.EMPTY_SELECTION, assertThrows(SendSelectionPreflight.Failure.class,
                () -> SendSelectionPreflight.prepare(Collections.singletonList(empty), () -> { })).code);
        // A symbolic link inside Trip points back to the root, and preflight must refuse it as
        // INVALID_FOLDER, naming the link by its relative path.
        Files.createSymbolicLink(new File(trip, "elsewhere").toPath(), root().toPath());
        SendSelectionPreflight.Failure link = assertThrows(SendSelectionPreflight.Failure.class,
                () -> SendSelectionPreflight.prepare(Collections.singletonList(trip), () -> { }));
        assertEquals(SendSelectionPreflight.FailureCode.INVALID_FOLDER, link.code);
        assertEquals("Trip/elsewhere", link.relativePath);
    }

    /**
     * The root is canonical, so paths built from it compare equal to the canonical files in
     * receipts.
     */
    private File root() throws IOException { return temp.getRoot().getCanonicalFile(); }

    /**
     * Creates the parent folders first, so nested paths such as Trip/day 1/a.jpg can be written.
     */
    private File write(String path, byte[] content) throws IOException {
        File file = new File(root(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * Polls for up to 10 seconds; a null result means the event never came, and the assertion
     * fails with this message.
     */
    private static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
        T value = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull("Timed out waiting for a transfer event", value);
        return value;
    }

    /**
     * Hex SHA-256 through Protocol, in the same form as the receipt's getSha256.
     */
    private static String sha256(byte[] content) { return Protocol.hex(Protocol.digest().digest(content)); }

    /**
     * File.list gives no fixed order, so names are copied and sorted before comparing.
     */
    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }
}
