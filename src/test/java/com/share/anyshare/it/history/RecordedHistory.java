/*
 * Fills the History store the way a real transfer would. A TransferServer on a loopback port
 * picked by the system receives into the app's receive folder, and a TransferSession connects to
 * it and sends each named file as one batch, with both sides using the store's listener. It
 * returns only once the store holds two more rows per file and every row is completed, and it
 * closes the server whatever happens.
 */
package com.share.anyshare.it.history;

import android.app.Application;

import com.share.anyshare.it.ConnectionRuntime;
import com.share.anyshare.it.transfer.PeerIdentity;
import com.share.anyshare.it.transfer.TransferListener;
import com.share.anyshare.it.transfer.TransferServer;
import com.share.anyshare.it.transfer.TransferSession;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * History as the app records it: a loopback transfer into the app's receive folder, both sides
 * reporting through TransferHistoryStore.listener the way ConnectionRuntime wires its sessions.
 */
public final class RecordedHistory {
    /**
     * Both the server and the connecting session are given this same token.
     */
    private static final String TOKEN =
            "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private RecordedHistory() {
    }

    /** Sends the named contents from outbox to this phone's receive folder, as one batch. */
    public static void transfer(Application app, File outbox, Map<String, byte[]> files)
            throws Exception {
        TransferHistoryStore history = TransferHistoryStore.getInstance(app);
        TransferListener runtime = new TransferListener() { };
        // The row count before sending is taken so the wait below counts only this batch's rows.
        int before = TransferHistoryStoreTest.await(history.observeAll(), rows -> true).size();
        TransferServer receiver = new TransferServer(new PeerIdentity("tablet-1", "Bob's tablet"),
                TOKEN, ConnectionRuntime.get(app).receiveDirectory(), new TransferServer.Listener() {
                    @Override public void onStateChanged(TransferServer s, TransferServer.State st) { }
                    @Override public boolean onSession(TransferServer s, TransferSession session) {
                        session.setListener(history.listener(runtime));
                        return true;
                    }
                    @Override public void onSessionClosed(TransferServer s, TransferSession session) { }
                    @Override public void onFailure(TransferServer s, IOException failure) { }
                });
        // Port 0 lets the system pick a free port, which is read back through getPort when
        // connecting.
        receiver.start(InetAddress.getLoopbackAddress(), 0);
        new File(outbox, "inbox").mkdirs();
        try (TransferSession phone = TransferSession.connect(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), receiver.getPort()),
                new PeerIdentity("phone-1", "Alice's phone"), TOKEN, new File(outbox, "inbox"),
                history.listener(runtime))) {
            phone.beginBatch(files.size());
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                File source = new File(outbox, file.getKey());
                Files.write(source.toPath(), file.getValue());
                // Each file is written to outbox first, then sent and awaited for up to ten
                // seconds before the next one.
                phone.send(source, file.getKey()).awaitTerminal(10, TimeUnit.SECONDS);
            }
            phone.endBatch();
            // Each file yields a SEND row and a RECEIVE row, hence two per file; every row, old
            // ones included, must be completed.
            TransferHistoryStoreTest.await(history.observeAll(), rows -> rows.size()
                    == before + 2 * files.size() && rows.stream().allMatch(
                            row -> TransferRecord.COMPLETED.equals(row.status)));
        } finally {
            receiver.close();
        }
    }
}
