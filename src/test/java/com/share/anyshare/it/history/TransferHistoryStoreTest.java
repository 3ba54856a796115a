/*
 * Sends one 2048-byte photo over loopback between a TransferServer and a TransferSession that both
 * report to the same TransferHistoryStore. It then reads the store through its LiveData and checks
 * the batch and file records on both sides. The static await helper, also used by the other
 * history tests, observes a LiveData forever and runs the main looper between short sleeps. It
 * stops once the latest value passes a predicate or ten seconds pass, and always removes its
 * observer.
 */
package com.share.anyshare.it.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.share.anyshare.it.transfer.PeerIdentity;
import com.share.anyshare.it.transfer.TransferListener;
import com.share.anyshare.it.transfer.TransferServer;
import com.share.anyshare.it.transfer.TransferSession;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransferHistoryStoreTest {
    private static final String TOKEN =
            "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    /**
     * Passed as the third PeerIdentity argument on both sides.
     */
    private static final String APP = "com.anyshare.share.lite";

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void sentGroupIsRecordedOnBothSidesAndReadBackByObservers() throws Exception {
        TransferHistoryStore history =
                TransferHistoryStore.getInstance(RuntimeEnvironment.getApplication());
        // Both sides wrap their callbacks the way ConnectionRuntime does.
        TransferListener runtime = new TransferListener() { };
        File received = temp.newFolder("received");
        TransferServer receiver = new TransferServer(
                new PeerIdentity("tablet-1", "Bob's tablet", APP), TOKEN, received, new TransferServer.Listener() {
                    @Override public void onStateChanged(TransferServer s, TransferServer.State st) { }
                    // Each session the server accepts gets the store's listener before true is
                    // returned.
                    @Override public boolean onSession(TransferServer s, TransferSession session) {
                        session.setListener(history.listener(runtime));
                        return true;
                    }
                    @Override public void onSessionClosed(TransferServer s, TransferSession session) { }
                    @Override public void onFailure(TransferServer s, IOException failure) { }
                });
        // Port 0 picks a free port, which the client reads back with getPort.
        receiver.start(InetAddress.getLoopbackAddress(), 0);
        File photo = temp.newFile("photo.jpg");
        Files.write(photo.toPath(), new byte[2048]);
        try (TransferSession phone = TransferSession.connect(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), receiver.getPort()),
                new PeerIdentity("phone-1", "Alice's phone", APP), TOKEN, temp.newFolder("own"),
                history.listener(runtime))) {
            phone.beginBatch(1);
            phone.send(photo, "photo.jpg").awaitTerminal(10, TimeUnit.SECONDS);
            phone.endBatch();

            // Two batch rows are expected, one recorded by each side.
            List<TransferBatchRecord> batches = await(history.observeBatches(),
                    rows -> rows.size() == 2 && rows.stream().allMatch(
                            row -> TransferBatchRecord.COMPLETED.equals(row.status)));
            List<TransferRecord> records = await(history.observeAll(), rows -> rows.size() == 2
                    && rows.stream().allMatch(row -> TransferRecord.COMPLETED.equals(row.status)));

            // Both sides' batch rows carry the same batchId, and every file record points to it.
            assertEquals(batches.get(0).batchId, batches.get(1).batchId);
            List<String> directions = new ArrayList<>();
            for (TransferRecord record : records) {
                // Each side records the peer on the other end, so the sender's row names the
                // tablet and the receiver's row names the phone.
                directions.add(record.direction + " " + record.remotePeerName);
                assertEquals("photo.jpg", record.relativePath);
                assertEquals(2048, record.transferredBytes);
                assertEquals(batches.get(0).batchId, record.batchId);
            }
            // Sorting removes any dependence on the order in which the store returns rows.
            Collections.sort(directions);
            assertEquals("[RECEIVE Alice's phone, SEND Bob's tablet]", directions.toString());
            // The receiving record's actualPath is the canonical path of the file in the received
            // folder.
            assertEquals(new File(received, "photo.jpg").getCanonicalPath(),
                    records.stream().filter(r -> r.direction.equals("RECEIVE"))
                            .findFirst().get().actualPath);
        } finally {
            receiver.close();
        }
    }

    /** Observes the LiveData as a screen would, until its value satisfies done. */
    public static <T> T await(LiveData<T> data, Predicate<T> done) throws InterruptedException {
        // The observer stores each delivered value here; null means nothing has been delivered
        // yet.
        AtomicReference<T> latest = new AtomicReference<>();
        Observer<T> observer = latest::set;
        // observeForever needs no lifecycle owner, so the observer must be removed in finally.
        data.observeForever(observer);
        long deadline = System.currentTimeMillis() + 10_000;
        try {
            while (latest.get() == null || !done.test(latest.get())) {
                assertTrue("timed out waiting for history", System.currentTimeMillis() < deadline);
                // The short sleep lets other threads progress, and idling the main looper delivers
                // posted LiveData values to the observer.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return latest.get();
        } finally {
            data.removeObserver(observer);
        }
    }
}
