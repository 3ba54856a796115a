/*
 * Tests the receiving side from this phone's point of view. Before each test, Phones.ready
 * prepares the app. The receiving screen's QR image is then decoded with QrImages and
 * AndroidTransferQr to get the connection descriptor it advertises. Acting as the other phone, the
 * test connects a TransferSession to that descriptor and sends files from a temporary folder. The
 * tests check four things: a file received over Wi-Fi Direct arrives byte for byte; switching to
 * the local hotspot mode fails while tethering is on and succeeds on retry; a received song is
 * handed to the media scanner; and a second sender cannot replace one already admitted.
 */
package com.share.anyshare.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.share.anyshare.it.connection.ConnectionDescriptor;
import com.share.anyshare.it.shadows.ShadowLocalOnlyHotspot;
import com.share.anyshare.it.shareit.AndroidTransferQr;
import com.share.anyshare.it.transfer.TransferSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;

/**
 * D2 and D7: receiving from Home, the other phone reading this screen's QR code and sending with
 * the transfer engine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiveScreensTest {
    /**
     * Stands for the other phone's storage, the sender's inbox and the files it sends; JUnit
     * deletes it after each test.
     */
    @Rule public final TemporaryFolder otherPhone = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Phones.ready(app);
    }

    @Test
    public void receivesFromHomeOverWifiDirect() throws Exception {
        // Follows the user's path: Home's receive button, the Android choice in the channel
        // dialog, then the preparation and waiting screens in the order the app opens them.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.sl_home_receive).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sl_conn_receive_channel_android).performClick();
        SendPreparationActivity readiness = Phones.next(home, SendPreparationActivity.class);
        WaitingActivity waiting = Phones.next(readiness, WaitingActivity.class);
        ImageView qr = waiting.findViewById(R.id.sl_conn_receive_qr);
        // The QR image is set after the connection is prepared, so the test waits for the drawable
        // before decoding it.
        Phones.await(() -> qr.getDrawable() != null);

        ConnectionDescriptor shown = AndroidTransferQr.decode(QrImages.decode(qr)).nativePeer;
        assertEquals(ConnectionDescriptor.Mode.WIFI_DIRECT, shown.mode);
        // The hotspot name and password shown as text must match what the QR code carries, so
        // someone typing them joins the same network.
        assertEquals(shown.networkName, text(waiting, R.id.sl_conn_receive_hotspot));
        assertEquals(shown.passphrase, text(waiting, R.id.sl_conn_receive_password));
        TransferSession sender = Phones.connect(shown, otherPhone.newFolder("sender-inbox"));
        File photo = Phones.write(otherPhone.getRoot(), "photo.jpg", "jpeg bytes");
        Phones.sendLater(sender, photo);

        // The waiting screen opens the transfer screen once a sender is connected, so the test
        // waits until a screen has been started.
        Phones.await(() -> shadowOf(waiting).peekNextStartedActivity() != null);
        TransferActivity transfer = Phones.next(waiting, TransferActivity.class);
        File received = new File(ConnectionRuntime.get(app).receiveDirectory(), "photo.jpg");
        // Waits for both the file on disk and its row on the transfer screen, so the byte
        // comparison never reads a partly written file.
        Phones.await(() -> received.isFile() && Phones.withText(root(transfer), "photo.jpg") != null);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(received.toPath()));
        sender.close();
    }

    @Test
    public void modeChipSwitchesToHotspotRetriesAFailureAndScansReceivedMedia() throws Exception {
        // Builds the waiting screen directly, skipping Home, because this test is only about its
        // mode, error and retry handling.
        WaitingActivity waiting = Robolectric.buildActivity(WaitingActivity.class).setup().get();
        ImageView qr = waiting.findViewById(R.id.sl_conn_receive_qr);
        Phones.await(() -> qr.getDrawable() != null);
        // The user's own hotspot is on, so a local-only one cannot start.
        ShadowLocalOnlyHotspot wifi = Shadow.extract(app.getSystemService(WifiManager.class));
        wifi.setTetheredHotspotEnabled(true);

        waiting.findViewById(R.id.sl_conn_receive_mode_chip).performClick();
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        modes.findViewById(R.id.hotspot_item).performClick();
        // The mode chooses the hotspot row and confirms; the choice must be stored in
        // ReceiveModePreferences, as checked after the looper runs.
        modes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phones.idle();
        assertEquals(ConnectionDescriptor.Mode.LOCAL_HOTSPOT, ReceiveModePreferences.mode(app));
        View failure = waiting.findViewById(R.id.sl_conn_receive_error_pane);
        // The hotspot fails to start asynchronously, so the test polls until the error pane
        // becomes visible.
        Phones.await(() -> failure.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.sl_conn_hotspot_creation_failed),
                text(waiting, R.id.sl_conn_receive_error_message));

        // With tethering turned off, retrying lets the local hotspot start and a new QR image
        // appears.
        wifi.setTetheredHotspotEnabled(false);
        waiting.findViewById(R.id.sl_conn_receive_retry).performClick();
        Phones.await(() -> qr.getDrawable() != null);
        // The mode label changes to the hotspot, and the decoded QR now advertises LOCAL_HOTSPOT.
        assertEquals(app.getString(R.string.sl_conn_hotspot), text(waiting, R.id.sl_conn_receive_mode_text));
        ConnectionDescriptor shown = AndroidTransferQr.decode(QrImages.decode(qr)).nativePeer;
        assertEquals(ConnectionDescriptor.Mode.LOCAL_HOTSPOT, shown.mode);
        TransferSession sender = Phones.connect(shown, otherPhone.newFolder("sender-inbox"));
        Phones.sendLater(sender, Phones.write(otherPhone.getRoot(), "song.mp3", "la la la"));

        // D7: the received song is handed to the media scanner.
        String received = new File(ConnectionRuntime.get(app).receiveDirectory(), "song.mp3")
                .getAbsolutePath();
        // The path given to the media scanner is the absolute path inside the app's receive
        // directory.
        Phones.await(() -> ShadowMediaScannerConnection.getSavedPaths().contains(received));
        sender.close();
    }

    @Test
    public void refusesASecondSenderWhileOneIsAdmitted() throws Exception {
        WaitingActivity waiting = Robolectric.buildActivity(WaitingActivity.class).setup().get();
        ImageView qr = waiting.findViewById(R.id.sl_conn_receive_qr);
        Phones.await(() -> qr.getDrawable() != null);
        ConnectionDescriptor shown = AndroidTransferQr.decode(QrImages.decode(qr)).nativePeer;
        TransferSession first = Phones.connect(shown, otherPhone.newFolder("first"));
        // The first sender counts as admitted only once the runtime holds a session.
        Phones.await(() -> ConnectionRuntime.get(app).session() != null);

        TransferSession second = Phones.connect(shown, otherPhone.newFolder("second"));
        // Waits until the second session leaves the CONNECTED state.
        Phones.await(() -> second.getState() != TransferSession.State.CONNECTED);
        assertEquals(TransferSession.State.CONNECTED, first.getState());
        // The runtime's session still belongs to the first sender: its remote peer id is the first
        // session's local peer id.
        assertEquals(first.getLocalPeer().getId(),
                ConnectionRuntime.get(app).session().getRemotePeer().getId());
        first.close();
    }

    private static String text(WaitingActivity screen, int id) {
        // Reads the text shown in a TextView on the waiting screen.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View root(android.app.Activity activity) {
        // Returns the decor view, so Phones.withText searches the whole window of the screen.
        return activity.getWindow().getDecorView();
    }
}
