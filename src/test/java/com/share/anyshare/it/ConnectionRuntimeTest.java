/*
 * Exercises ConnectionRuntime end to end against a TransferServer or TransferSession running in
 * the same JVM on wlan0's IPv4 address. setUp resets process-wide state, has Robolectric report
 * Wi-Fi, Wi-Fi Direct and location as available, and adds an observer that keeps the descriptor
 * published on READY. The receiving tests wait for that descriptor and let the other phone send
 * one file. The sending test connects to a local server and checks the files arrive in its inbox.
 * The failure test walks through permission, disabled Wi-Fi and wrong-token failures on one
 * runtime, and tearDown stops receiving before closing any server a test started.
 */
package com.share.anyshare.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.share.anyshare.it.Phones.await;
import static com.share.anyshare.it.Phones.idle;
import static com.share.anyshare.it.Phones.wlanAddress;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.share.anyshare.it.connection.ConnectionDescriptor;
import com.share.anyshare.it.connection.ReceiveController;
import com.share.anyshare.it.connection.SenderConnectionFailure;
import com.share.anyshare.it.connection.SenderFailureMessages;
import com.share.anyshare.it.history.TransferHistoryStore;
import com.share.anyshare.it.history.TransferRecord;
import com.share.anyshare.it.transfer.PeerIdentity;
import com.share.anyshare.it.transfer.TransferServer;
import com.share.anyshare.it.transfer.TransferSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javax.net.SocketFactory;

/**
 * Phone to phone through ConnectionRuntime as WaitingActivity and SendConnectionActivity drive it.
 * The other phone is played by the transfer engine itself, on wlan0's address in the test JVM's
 * network namespace.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRuntimeTest {
    /**
     * A 64-character token shared by the local receiver server and the descriptors built for it;
     * the wrong-token case derives a mismatch from it.
     */
    private static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * Holds the other phone's files: the inbox the local server writes to, the sender's own
     * folder, and the source files made by file().
     */
    @Rule public final TemporaryFolder otherPhone = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ConnectionRuntime runtime;
    /**
     * Set by the observer only on READY; the receiving tests poll it with await, so it stays null
     * until receiving has published a descriptor.
     */
    private ConnectionDescriptor published;
    /**
     * Set only by receiverDescriptor; it stays null in tests that never start a local server,
     * which tearDown checks.
     */
    private TransferServer receiverPhone;

    @Before
    public void setUp() throws Exception {
        // Both are process-wide; each test starts a fresh app.
        Singletons.reset();
        // Features and location are set before the runtime is obtained; the failure cases change
        // only permissions and Wi-Fi state.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // The phone's shared storage, which Environment.isExternalStorageManager reads.
        ShadowEnvironment.addExternalDir("emulated");
        // One observer per test run; failure() adds a second one when it needs the reported
        // failure.
        runtime = ConnectionRuntime.get(app);
        runtime.addObserver((state, descriptor, failure) -> {
            if (state == ConnectionRuntime.State.READY) published = descriptor;
        });
    }

    @After
    public void tearDown() {
        // Stops receiving and idles the main looper so the posted shutdown work runs before the
        // local server is closed.
        runtime.stopReceiving();
        idle();
        if (receiverPhone != null) receiverPhone.close();
    }

    @Test
    public void receivesInLocalHotspotMode() throws Exception {
        grantNearbyPermissions();
        // Local hotspot is chosen explicitly; the Wi-Fi Direct test stores no mode and expects
        // WIFI_DIRECT.
        ReceiveModePreferences.setMode(app, ConnectionDescriptor.Mode.LOCAL_HOTSPOT);
        runtime.startReceiving(false);
        await(() -> published != null);

        assertEquals(ConnectionDescriptor.Mode.LOCAL_HOTSPOT, published.mode);
        otherPhoneSends(published);
    }

    @Test
    public void receivesInWifiDirectMode() throws Exception {
        grantNearbyPermissions();
        runtime.startReceiving(false);
        await(() -> published != null);

        assertEquals(ConnectionDescriptor.Mode.WIFI_DIRECT, published.mode);
        // The Wi-Fi Direct group name is expected to carry the DIRECT- prefix.
        assertTrue(published.networkName.startsWith("DIRECT-"));
        otherPhoneSends(published);
    }

    @Test
    public void sendsTheSelectionToAScannedReceiver() throws Exception {
        grantNearbyPermissions();
        File inbox = otherPhone.newFolder("inbox");
        // Here this phone sends: the local server plays a receiver whose code was scanned, and the
        // runtime must reach CONNECTED before files are selected.
        runtime.connectTo(receiverDescriptor(inbox, TOKEN));
        await(() -> runtime.state() == ConnectionRuntime.State.CONNECTED);

        File notes = file("notes.txt", "meeting at nine");
        File song = file("song.mp3", "la la la");
        runtime.setSelected(List.of(notes, song));
        runtime.sendSelected();
        // song.mp3 is the second file, so its arrival together with the batch ending means both
        // were handled; only notes.txt is compared byte for byte.
        await(() -> new File(inbox, "song.mp3").isFile() && !runtime.isSendingBatch());

        assertNull(runtime.getBatchFailure());
        assertArrayEquals(Files.readAllBytes(notes.toPath()),
                Files.readAllBytes(new File(inbox, "notes.txt").toPath()));
    }

    @Test
    public void failuresTheScreensShow() throws Exception {
        // No nearby-devices permission: receiving fails before any group is made.
        runtime.startReceiving(false);
        // Without the grant the runtime must reach FAILED, and the failure it reports is read back
        // through a fresh observer.
        await(() -> runtime.state() == ConnectionRuntime.State.FAILED);
        assertEquals(ReceiveController.Failure.PERMISSION, failure());

        grantNearbyPermissions();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // With permissions granted but Wi-Fi off, connecting to an otherwise valid receiver must
        // fail with WIFI_DISABLED.
        wifi.setWifiEnabled(false);
        ConnectionDescriptor receiver = receiverDescriptor(otherPhone.newFolder("inbox"), TOKEN);
        runtime.connectTo(receiver);
        await(() -> runtime.state() == ConnectionRuntime.State.FAILED);
        assertEquals(SenderConnectionFailure.Code.WIFI_DISABLED, runtime.senderFailure().code());

        // A code whose token the receiver does not hold is refused at the handshake.
        wifi.setWifiEnabled(true);
        // Replacing every '0' with 'f' keeps the token's length but makes it differ from the
        // server's; every other field is copied, so only the token is wrong.
        runtime.connectTo(new ConnectionDescriptor(receiver.host, receiver.port,
                TOKEN.replace('0', 'f'), receiver.networkName, receiver.passphrase,
                receiver.peerId, receiver.displayName, false, receiver.mode));
        await(() -> runtime.state() == ConnectionRuntime.State.FAILED);
        // Checks the user-facing string the failure code maps to, not just the code.
        assertEquals("The receiver did not accept this code.",
                app.getString(SenderFailureMessages.message(runtime.senderFailure().code())));
    }

    /** The other phone joins with the descriptor and sends one file. */
    private void otherPhoneSends(ConnectionDescriptor receiver) throws Exception {
        // The runtime must publish wlan0's address, since that is where the sender below connects.
        assertEquals(wlanAddress().getHostAddress(), receiver.host);
        File photo = file("photo.jpg", "jpeg bytes");
        // The sender uses the published token and peer id, so a descriptor carrying wrong values
        // fails this handshake.
        TransferSession sender = TransferSession.connect(
                new InetSocketAddress(receiver.host, receiver.port),
                new PeerIdentity("sender-phone", "Sender"), receiver.token,
                otherPhone.newFolder("sender-inbox"), null, SocketFactory.getDefault(),
                receiver.peerId);
        // awaitTerminal blocks, so sending runs on its own thread while the test thread stays free
        // to run await below.
        new Thread(() -> {
            try {
                sender.beginBatch(1);
                sender.send(photo, "photo.jpg").awaitTerminal();
                sender.endBatch();
            } catch (IOException | InterruptedException ignored) {
                // The assertions below report a send that did not arrive.
            }
        }).start();
        File received = new File(runtime.receiveDirectory(), "photo.jpg");
        // Waits for both the file and a completed receive record, so the history write has
        // happened before state and content are checked.
        await(() -> received.isFile() && completedInHistory("photo.jpg"));

        assertEquals(ConnectionRuntime.State.CONNECTED, runtime.state());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(received.toPath()));
        sender.close();
    }

    /**
     * True when any record from statisticsCandidates is a COMPLETED RECEIVE of the given relative
     * path; join blocks until the background query returns.
     */
    private boolean completedInHistory(String relativePath) {
        // Room refuses queries on the main thread.
        List<TransferRecord> records = CompletableFuture.supplyAsync(
                TransferHistoryStore.getInstance(app)::statisticsCandidates).join();
        for (TransferRecord record : records) {
            if (relativePath.equals(record.relativePath) && TransferRecord.RECEIVE.equals(record.direction)
                    && TransferRecord.COMPLETED.equals(record.status)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a TransferServer on wlan0 at port 0, so the OS picks a free port, then builds a
     * LOCAL_HOTSPOT descriptor pointing at that address and port with fixed network name and
     * passphrase. The listener accepts every session and ignores the other events.
     */
    private ConnectionDescriptor receiverDescriptor(File inbox, String token) throws Exception {
        receiverPhone = new TransferServer(new PeerIdentity("receiver-phone", "Receiver"), token,
                inbox, new TransferServer.Listener() {
            @Override public void onStateChanged(TransferServer server, TransferServer.State state) { }
            @Override public boolean onSession(TransferServer server, TransferSession session) { return true; }
            @Override public void onSessionClosed(TransferServer server, TransferSession session) { }
            @Override public void onFailure(TransferServer server, IOException failure) { }
        });
        receiverPhone.start(wlanAddress(), 0);
        return new ConnectionDescriptor(wlanAddress().getHostAddress(), receiverPhone.getPort(),
                token, "AndroidShare_1234", "hotspot-pass", "receiver-phone", "Receiver", false,
                ConnectionDescriptor.Mode.LOCAL_HOTSPOT);
    }

    /**
     * Relies on the new observer being called with the current failure by the time idle returns;
     * if it is not called, null comes back.
     */
    private ReceiveController.Failure failure() {
        ReceiveController.Failure[] seen = new ReceiveController.Failure[1];
        runtime.addObserver((state, descriptor, failure) -> seen[0] = failure);
        idle();
        return seen[0];
    }

    private void grantNearbyPermissions() {
        // Grants the whole set in one call; failuresTheScreensShow calls this only after checking
        // the ungranted case.
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.INTERNET);
    }

    /**
     * Creates the file in the temporary folder; newFile throws on a name already used in the same
     * test.
     */
    private File file(String name, String text) throws IOException {
        File file = otherPhone.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
