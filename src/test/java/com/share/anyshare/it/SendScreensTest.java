/*
 * Runs the sending side against a receiver that the Phones helpers build on a temporary folder
 * playing the other phone. Phones.cameraSees chooses the QR payload the scanner will read, and
 * Phones.scan starts the scan on a connection screen. One test follows Home, the picker, the
 * readiness check and the connection screen to a finished transfer, then compares bytes received.
 * Another checks that a code carrying this phone's own id and a truncated code are both refused
 * without leaving IDLE. The last starts with the receiver closed so the join fails, then retries
 * against a new server on the same port.
 */
package com.share.anyshare.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.king.zxing.CaptureHelper;
import com.share.anyshare.it.connection.ConnectionDescriptor;
import com.share.anyshare.it.shareit.AndroidTransferQr;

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
import java.nio.file.Files;

/**
 * D3: sending the picker's selection to a receiver whose QR code the camera reads, and the
 * scanner's refusals and join failure.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendScreensTest {
    /**
     * Each test gets a fresh directory for the receiver's inbox and the camera frames, removed
     * afterwards.
     */
    @Rule public final TemporaryFolder otherPhone = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Phones.ready(app);
    }

    @After
    public void tearDown() {
        // The frame path is a JVM system property, so without clearing it the next test's scanner
        // could read this test's frame.
        System.clearProperty(CaptureHelper.FRAME_PROPERTY);
    }

    @Test
    public void sendsThePickedFilesByScanningTheReceiversCode() throws Exception {
        Phones.Receiver receiver = new Phones.Receiver(otherPhone.newFolder("inbox"));
        // encodeNativeOnly turns the receiver's descriptor into the payload the scanner is shown.
        Phones.cameraSees(AndroidTransferQr.encodeNativeOnly(receiver.descriptor()), otherPhone.getRoot());
        File notes = Phones.write(Environment.getExternalStorageDirectory(), "notes.txt", "meeting at nine");
        Phones.write(Environment.getExternalStorageDirectory(), "song.mp3", "la la la");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.sl_home_send).performClick();
        // The phone button of Home's send dialog starts the picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.sl_home_send_btn_phone).performClick();
        FilePickerActivity picker = Phones.next(home, FilePickerActivity.class);
        Phones.pick(picker, "notes.txt", "song.mp3");
        picker.findViewById(R.id.sl_picker_send).performClick();
        SendPreparationActivity readiness = Phones.next(picker, SendPreparationActivity.class);
        // Phones.next takes the activity its argument started; scan then reads the receiver's code
        // on the connection screen.
        SendConnectionActivity connection = Phones.scan(Phones.next(readiness, SendConnectionActivity.class));

        Phones.await(connection::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(connection).getResultCode());
        // The connection screen answers the picker directly (FLAG_ACTIVITY_FORWARD_RESULT).
        shadowOf(picker).receiveResult(readiness.getIntent(), Activity.RESULT_OK, null);
        // The picker starts the transfer screen only once it gets the result for its readiness
        // request.
        TransferActivity transfer = Phones.next(picker, TransferActivity.class);
        View screen = transfer.getWindow().getDecorView();
        // Both rows at 100 % means both files finished; only notes.txt is then compared byte for
        // byte.
        Phones.await(() -> "100 %".equals(Phones.percent(screen, "notes.txt"))
                && "100 %".equals(Phones.percent(screen, "song.mp3")));
        assertArrayEquals(Files.readAllBytes(notes.toPath()),
                Files.readAllBytes(new File(receiver.inbox, "notes.txt").toPath()));
        receiver.server.close();
    }

    @Test
    public void refusesACodeWithThisPhonesOwnIdAndAMalformedOne() throws Exception {
        ConnectionDescriptor receiver = new Phones.Receiver(otherPhone.newFolder("inbox")).descriptor();
        String ownId = ConnectionRuntime.get(app).identity().getId();
        // Every field comes from the real receiver except the peer id, which is this phone's own,
        // so only that field makes the code unacceptable.
        Phones.cameraSees(AndroidTransferQr.encodeNativeOnly(new ConnectionDescriptor(receiver.host,
                receiver.port, receiver.token, receiver.networkName, receiver.passphrase, ownId,
                "Me", false, receiver.mode)), otherPhone.getRoot());
        SendConnectionActivity connection =
                Phones.scan(Robolectric.buildActivity(SendConnectionActivity.class).setup().get());
        TextView message = connection.findViewById(R.id.scanner_status);
        View panel = connection.findViewById(R.id.scanner_permission_panel);
        String refused = app.getString(R.string.sl_conn_scan_invalid_qr);
        // A refusal shows the permission panel with the invalid QR message.
        Phones.await(() -> panel.isShown() && refused.equals(message.getText().toString()));

        // A ShareLite code whose payload is cut short.
        Phones.cameraSees("sharelite:1.abc", otherPhone.getRoot());
        // The panel's action hides the panel and scans again, this time reading the truncated
        // code.
        connection.findViewById(R.id.scanner_permission_action).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        Phones.await(() -> panel.isShown() && refused.equals(message.getText().toString()));
        // Neither refusal starts a connection, so the runtime stays IDLE.
        assertEquals(ConnectionRuntime.State.IDLE, ConnectionRuntime.get(app).state());
    }

    @Test
    public void aJoinFailureShowsItsPageAndItsRetryConnects() throws Exception {
        File inbox = otherPhone.newFolder("inbox");
        Phones.Receiver notYet = new Phones.Receiver(inbox);
        ConnectionDescriptor receiver = notYet.descriptor();
        // The receiver exists only to yield a descriptor with a real port; closing it leaves
        // nothing listening there when the scan joins.
        notYet.server.close();
        Phones.cameraSees(AndroidTransferQr.encodeNativeOnly(receiver), otherPhone.getRoot());
        SendConnectionActivity connection =
                Phones.scan(Robolectric.buildActivity(SendConnectionActivity.class).setup().get());
        View retry = connection.findViewById(R.id.sl_conn_failure_retry);
        Phones.await(retry::isShown);
        assertEquals(app.getString(R.string.connection_failure_socket_refused),
                ((TextView) connection.findViewById(R.id.sl_conn_failure_reason)).getText().toString());

        // Listening again on the same port lets the retry succeed with the unchanged descriptor.
        Phones.Receiver listening = new Phones.Receiver(inbox, receiver.port);
        retry.performClick();
        Phones.await(connection::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(connection).getResultCode());
        // A single session shows the retry connected once.
        assertEquals(1, listening.sessions.size());
        listening.server.close();
    }
}
