/*
 * Pairs this app with a second phone, simulated by Phones, whose files sit in a temporary folder.
 * receive() opens the waiting screen, decodes its QR code to find this phone, connects the other
 * phone's session into the sender field, queues files whose handles go into sent, and returns the
 * transfer screen that follows. The tests then poll the views until rows and percentages reach a
 * state, click an action, confirm its dialog and follow the activity it starts. In the retry test
 * the roles swap: a Phones.Receiver takes the files and this app sends them. tearDown closes the
 * sender session and clears the camera frame property so that neither reaches the next test.
 */
package com.share.anyshare.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.king.zxing.CaptureHelper;
import com.share.anyshare.it.connection.ConnectionDescriptor;
import com.share.anyshare.it.shareit.AndroidTransferQr;
import com.share.anyshare.it.transfer.TransferHandle;
import com.share.anyshare.it.transfer.TransferItem;
import com.share.anyshare.it.transfer.TransferListener;
import com.share.anyshare.it.transfer.TransferSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

/**
 * D5 and D6: the transfer screen's actions (send more, cancel, disconnect, retry) and the summary
 * it exits to when complete.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransferScreensTest {
    /**
     * The rule makes a new folder for each test and deletes it afterwards, so no files carry over
     * from one test to the next.
     */
    @Rule public final TemporaryFolder otherPhone = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File senderInbox;
    private TransferSession sender;
    private List<TransferHandle> sent;

    @Before
    public void setUp() throws Exception {
        Phones.ready(app);
        senderInbox = otherPhone.newFolder("sender-inbox");
    }

    @After
    public void tearDown() {
        // The retry test never calls receive(), so sender is null there.
        if (sender != null) sender.close();
        // System properties last for the whole process, so a camera frame set by one test would
        // otherwise reach the next one.
        System.clearProperty(CaptureHelper.FRAME_PROPERTY);
    }

    @Test
    public void sendsMoreIntoTheSessionFromTheTransferScreen() throws Exception {
        TransferActivity transfer = receive(SocketFactory.getDefault(), file("photo.jpg", 10));
        View screen = transfer.getWindow().getDecorView();
        View sendMore = transfer.findViewById(R.id.sl_transfer_send_more);
        // Send more is only clicked once the first file is at 100 % and the button is enabled.
        Phones.await(() -> "100 %".equals(Phones.percent(screen, "photo.jpg")) && sendMore.isEnabled());

        sendMore.performClick();
        FilePickerActivity picker = Phones.next(transfer, FilePickerActivity.class);
        Phones.write(Environment.getExternalStorageDirectory(), "notes.txt", "meeting at nine");
        Phones.pick(picker, "notes.txt");
        picker.findViewById(R.id.sl_picker_send).performClick();
        // The picker may start the next screen after a delay, so the test peeks until an intent is
        // queued and only then removes it.
        Phones.await(() -> shadowOf(picker).peekNextStartedActivity() != null);
        assertEquals(TransferActivity.class.getName(),
                shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        Phones.await(() -> "100 %".equals(Phones.percent(screen, "notes.txt")));
        // The added file reaches the other phone's inbox, so it went through the same session.
        assertTrue(new File(senderInbox, "notes.txt").isFile());
    }

    @Test
    public void cancellingAnItemTellsTheOtherPhoneAndLeavesNoPartialFile() throws Exception {
        // A slow link and 1 << 20 = 1,048,576 bytes keep the file in transfer long enough for its
        // cancel button to be clicked.
        TransferActivity transfer = receive(Phones.slowLink(), file("big.bin", 1 << 20));
        View screen = transfer.getWindow().getDecorView();
        // The row is looked up twice because it is null until the file shows on screen.
        Phones.await(() -> Phones.row(screen, "big.bin") != null
                && Phones.row(screen, "big.bin").findViewById(R.id.sl_transfer_cancel).isShown());

        Phones.row(screen, "big.bin").findViewById(R.id.sl_transfer_cancel).performClick();
        // The cancel shows on the other phone's handle, so the cancel was passed to that phone.
        Phones.await(() -> sent.get(0).isDone());
        assertEquals(TransferHandle.TerminalStatus.CANCELLED, sent.get(0).getTerminalStatus());
        File folder = ConnectionRuntime.get(app).receiveDirectory();
        File partials = new File(folder, ".sharein-partials");
        // list() returns null when the partials folder does not exist, so a missing folder and an
        // empty one both count as no partial file left.
        Phones.await(() -> partials.list() == null || partials.list().length == 0);
        assertFalse(new File(folder, "big.bin").exists());
    }

    @Test
    public void disconnectingDuringATransferAsksAndClosesTheSession() throws Exception {
        TransferActivity transfer = receive(Phones.slowLink(), file("big.bin", 1 << 20));
        View screen = transfer.getWindow().getDecorView();
        TextView finish = transfer.findViewById(R.id.sl_transfer_finish);
        Phones.await(() -> Phones.row(screen, "big.bin") != null);
        // The finish button reads Disconnect while the transfer is still running.
        assertEquals(app.getString(R.string.transfer_disconnect), finish.getText().toString());

        // The click opens a confirmation dialog; its positive button makes the screen finish and
        // closes the link.
        finish.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phones.idle();
        assertTrue(transfer.isFinishing());
        Phones.await(() -> sender.getState() != TransferSession.State.CONNECTED);
    }

    @Test
    public void retrySendsAFailedFileAgainOnANewConnection() throws Exception {
        Phones.Receiver receiver = new Phones.Receiver(otherPhone.newFolder("inbox"));
        // The first connection is dropped, so the send fails and the retry button appears.
        receiver.dropFirstSender = true;
        // The camera is given this receiver's QR code, so the later scan on the connection screen
        // finds the same receiver.
        Phones.cameraSees(AndroidTransferQr.encodeNativeOnly(receiver.descriptor()), otherPhone.getRoot());
        ConnectionRuntime runtime = ConnectionRuntime.get(app);
        runtime.connectTo(receiver.descriptor());
        Phones.await(() -> runtime.state() == ConnectionRuntime.State.CONNECTED);
        // 16 << 20 = 16,777,216 bytes, the length the receiver must hold at the end.
        runtime.setSelected(List.of(file("big.bin", 16 << 20)));
        runtime.sendSelected();
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class,
                TransferActivity.forSession(app, runtime.session())).setup().get();
        View retry = transfer.findViewById(R.id.sl_transfer_retry);
        Phones.await(retry::isShown);

        retry.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phones.idle();
        // Retry leads through the send preparation screen and then the connection screen, which is
        // scanned and finishes once it has connected.
        SendPreparationActivity readiness = Phones.next(transfer, SendPreparationActivity.class);
        SendConnectionActivity connection = Phones.scan(Phones.next(readiness, SendConnectionActivity.class));
        Phones.await(connection::isFinishing);
        // Robolectric does not return results on its own, so the test hands RESULT_OK for the
        // preparation request back to the transfer screen by hand.
        shadowOf(transfer).receiveResult(readiness.getIntent(), Activity.RESULT_OK, null);
        File received = new File(receiver.inbox, "big.bin");
        View screen = transfer.getWindow().getDecorView();
        Phones.await(() -> "100 %".equals(Phones.percent(screen, "big.bin")));
        assertEquals(16 << 20, received.length());
        // The receiver's server is closed by the test itself.
        receiver.server.close();
    }

    @Test
    public void summaryOfACompletedTransferOpensSharesAndLeads() throws Exception {
        // The history stamps each event with the millisecond it happens in. The sender holds
        // photo.jpg's end frame until this phone has started the file and 50 ms have passed, so
        // the max speed has a pair of samples whatever the machine's pace.
        CountDownLatch held = new CountDownLatch(1);
        // The listener runs on the other phone's side and blocks its progress on photo.jpg for at
        // most 10 s, until the latch is counted down.
        TransferActivity transfer = receive(SocketFactory.getDefault(), new TransferListener() {
            @Override public void onProgress(TransferSession session, TransferItem item, long bytes) {
                try {
                    if ("photo.jpg".equals(item.getRelativePath())) held.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException stopped) {
                    Thread.currentThread().interrupt();
                }
            }
        }, file("photo.jpg", 2048), file("app.apk", 4096));
        View receiving = transfer.getWindow().getDecorView();
        Phones.await(() -> Phones.row(receiving, "photo.jpg") != null);
        Thread.sleep(50);
        held.countDown();
        TextView finish = transfer.findViewById(R.id.sl_transfer_finish);
        String complete = app.getString(R.string.complete);
        Phones.await(() -> complete.equals(finish.getText().toString()));
        finish.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phones.idle();
        CompletedTransferActivity summary = Phones.next(transfer, CompletedTransferActivity.class);
        View screen = summary.getWindow().getDecorView();
        Phones.await(() -> Phones.row(screen, "app.apk") != null);
        // 2048 + 4096 = 6144 bytes, shown as "6 KB" for two files.
        assertEquals(app.getString(R.string._files_total, 2, "6 KB"),
                text(summary, R.id.sl_transfer_complete_group_info));
        assertEquals("6 KB", text(summary, R.id.transfer_complete_total_size));
        assertTrue(text(summary, R.id.transfer_complete_max_speed).endsWith("/s"));

        // Opening the photo gives a VIEW intent whose content URI uses the app's FileProvider
        // authority.
        Phones.row(screen, "photo.jpg").findViewById(R.id.transfer_complete_file_open).performClick();
        Intent view = shadowOf(summary).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.anyshare.share.lite.share", view.getData().getAuthority());
        // The APK row opens a chooser that wraps a SEND intent.
        Phones.row(screen, "app.apk").findViewById(R.id.transfer_complete_file_open).performClick();
        Intent apk = shadowOf(summary).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, apk.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) apk.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        summary.findViewById(R.id.transfer_complete_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(summary).getNextStartedActivity().getAction());
        summary.findViewById(R.id.transfer_complete_close).performClick();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(summary).getNextStartedActivity().getComponent().getClassName());

        // A new summary built from the same intent loads the record again, and its More link leads
        // to the history screen.
        CompletedTransferActivity again =
                Robolectric.buildActivity(CompletedTransferActivity.class, summary.getIntent()).setup().get();
        Phones.await(() -> again.findViewById(R.id.sl_transfer_complete_group_more) != null);
        again.findViewById(R.id.sl_transfer_complete_group_more).performClick();
        assertEquals(HistoryActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the receive screen, the other phone joins by its QR code and sends; the transfer screen follows. */
    private TransferActivity receive(SocketFactory link, File... files) throws Exception {
        // Without a listener the other phone sends without holding back any file.
        return receive(link, null, files);
    }

    private TransferActivity receive(SocketFactory link, TransferListener senderListener, File... files)
            throws Exception {
        WaitingActivity waiting = Robolectric.buildActivity(WaitingActivity.class).setup().get();
        ImageView qr = waiting.findViewById(R.id.sl_conn_receive_qr);
        // The QR image is drawn after a delay, so the test waits for the drawable before decoding
        // it.
        Phones.await(() -> qr.getDrawable() != null);
        ConnectionDescriptor shown = AndroidTransferQr.decode(QrImages.decode(qr)).nativePeer;
        sender = Phones.connect(shown, senderInbox, link, senderListener);
        sent = Phones.sendLater(sender, files);
        return Phones.next(waiting, TransferActivity.class);
    }

    /** A file of the other phone; its bytes are zeros. */
    private File file(String name, int size) throws Exception {
        File file = new File(otherPhone.getRoot(), name);
        // setLength gives the new file its size without a write loop, which keeps even the 16 MiB
        // file cheap to create.
        try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
            sparse.setLength(size);
        }
        return file;
    }
}
