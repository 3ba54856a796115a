package com.share.anyshare.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.share.anyshare.it.Phones.idle;
import static com.share.anyshare.it.Phones.wlanAddress;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.king.zxing.CaptureHelper;
import com.share.anyshare.it.connection.ConnectionDescriptor;
import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.files.SenderSelectionTicket;
import com.share.anyshare.it.history.TransferHistoryStore;
import com.share.anyshare.it.history.TransferRecord;
import com.share.anyshare.it.shadows.ShadowWifiDirectGroup;
import com.share.anyshare.it.shareit.AndroidTransferQr;
import com.share.anyshare.it.shareit.ShareitHostReceiver;
import com.share.anyshare.it.shareit.ShareitQr;
import com.share.anyshare.it.shareit.ShareitSession;
import com.share.anyshare.it.shareme.ShareMeQr;
import com.share.anyshare.it.transfer.PeerIdentity;
import com.share.anyshare.it.transfer.TransferServer;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javax.net.SocketFactory;

/**
 * Other apps' QR codes (JOBS G1-G3) through the screens that meet them. The other phone is played
 * by the project's own ShareitHostReceiver / ShareitSession in the test JVM's network namespace:
 * as a group owner on wlan0's address, or as a client of the app's group on the address after it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareitQrJobsTest {
    private static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    @Rule public final TemporaryFolder otherPhone = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ShareitHostReceiver receiver;
    private TransferServer otherCopy;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.INTERNET);
    }

    @After
    public void tearDown() {
        System.clearProperty(CaptureHelper.FRAME_PROPERTY);
        if (receiver != null) receiver.close();
        if (otherCopy != null) otherCopy.close();
        ConnectionRuntime.get(app).stopReceiving();
        // The Wi-Fi Direct join of the other protocol is process-wide: its group cleanup must end
        // before the next test joins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    }

    /** G1: picker, Send, and a scanned receiver code of the other protocol: the files go to that phone. */
    @Test
    public void sendsToAReceiverOfTheOtherProtocol() throws Exception {
        File inbox = otherPhoneReceives();
        File notes = file("notes.txt", "meeting at nine");
        SendConnectionActivity scanner = scan(receiverCode(), notes, file("list.csv", "a,b"));

        await(() -> app.getString(R.string.sl_shareit_completed)
                .equals(text(scanner, R.id.sl_transfer_toolbar_title)));
        for (int row = 1; row <= 2; row++) {
            assertEquals(View.VISIBLE, row(scanner, row).findViewById(R.id.sl_transfer_done).getVisibility());
        }
        assertArrayEquals(Files.readAllBytes(notes.toPath()),
                Files.readAllBytes(new File(inbox, "notes.txt").toPath()));
        assertTrue(new File(inbox, "list.csv").isFile());
    }

    /** G2: the receive screen's code admits a sender of the other protocol; its files land and are recorded. */
    @Test
    public void receivesFromASenderOfTheOtherProtocol() throws Exception {
        WaitingActivity waiting = Robolectric.buildActivity(WaitingActivity.class).setup().get();
        String code = shownCode(waiting);
        assertEquals(text(waiting, R.id.sl_conn_receive_hotspot), ShareitQr.parse(code).ssid);
        assertNotNull(Uri.parse(code).getQueryParameter("sl"));

        File notes = file("notes.txt", "meeting at nine");
        otherPhoneSends(List.of(file("list.csv", "a,b"), notes), (sender, name, id) -> { });
        await(() -> app.getString(R.string.sl_shareit_completed)
                .equals(text(waiting, R.id.sl_transfer_toolbar_title)));

        File received = new File(ConnectionRuntime.get(app).receiveDirectory(), "notes.txt");
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(received.toPath()));
        await(() -> inHistory("list.csv") && inHistory("notes.txt"));
    }

    /** G3: a ShareMe receiver code is explained and joins nothing; a code of an unsupported family has its own message. */
    @Test
    public void explainsCodesItCannotFollow() throws Exception {
        String shareMe = ShareMeQr.forLocalHotspot("Receiver", "device-1", 1, "AndroidShare_1234",
                "hotspot-pass", wlanAddress().getHostAddress(), 8181).toQrPayload();
        SendConnectionActivity scanner = scan(shareMe, file("notes.txt", "meeting at nine"));
        await(() -> app.getString(R.string.sl_conn_scan_shareme_receiver)
                .equals(text(scanner, R.id.scanner_status)));
        assertEquals(ConnectionRuntime.State.IDLE, ConnectionRuntime.get(app).state());

        showToCamera("http://ushareit.com/0?t=2&sid=DIRECT-2a-B3f9-U0w&ps=cGFzczIzNDV3b3Jk");
        scanner.findViewById(R.id.scanner_permission_action).performClick();
        await(() -> app.getString(R.string.sl_conn_scan_shareit_mode)
                .equals(text(scanner, R.id.scanner_status)));
        assertEquals(ConnectionRuntime.State.IDLE, ConnectionRuntime.get(app).state());
    }

    /** G1: a folder is refused once the network is joined, more than 128 files before joining. */
    @Test
    public void refusesSelectionsTheProtocolCannotCarry() throws Exception {
        SendConnectionActivity folder = scan(receiverCode(), otherPhone.newFolder("album"));
        await(() -> app.getString(R.string.sl_shareit_selection)
                .equals(text(folder, R.id.sl_conn_failure_reason)));

        File[] many = new File[129];
        for (int i = 0; i < many.length; i++) many[i] = new File(otherPhone.getRoot(), i + ".txt");
        SendConnectionActivity tooMany = scan(receiverCode(), many);
        await(() -> app.getString(R.string.sl_shareit_too_many, 128)
                .equals(text(tooMany, R.id.sl_conn_failure_reason)));
    }

    /** A file the user cancels on the send screen while it is in flight is not delivered; the rest is. */
    @Test
    public void sendsWithoutAFileTheUserCancels() throws Exception {
        File inbox = otherPhoneReceives();
        // Large enough (sparse) to be in flight whenever the user gets to tap.
        File large = otherPhone.newFile("large.bin");
        try (RandomAccessFile content = new RandomAccessFile(large, "rw")) {
            content.setLength(4L << 30);
        }
        SendConnectionActivity scanner = scan(receiverCode(), file("notes.txt", "meeting at nine"), large);
        await(() -> row(scanner, 2) != null
                && row(scanner, 2).findViewById(R.id.sl_transfer_cancel).getVisibility() == View.VISIBLE);
        row(scanner, 2).findViewById(R.id.sl_transfer_cancel).performClick();

        await(() -> app.getString(R.string.canceled).equals(text(scanner, R.id.sl_transfer_toolbar_title)));
        assertTrue(((TextView) row(scanner, 2).findViewById(R.id.sl_transfer_item_size)).getText()
                .toString().endsWith(app.getString(R.string.canceled)));
        assertTrue(new File(inbox, "notes.txt").isFile());
        assertFalse(new File(inbox, "large.bin").exists());
    }

    /** A file the other phone cancels while sending is shown cancelled on the receive screen, and only the rest lands. */
    @Test
    public void receivesWithoutAFileTheSenderCancels() throws Exception {
        WaitingActivity waiting = Robolectric.buildActivity(WaitingActivity.class).setup().get();
        shownCode(waiting);
        otherPhoneSends(List.of(file("list.csv", "a,b"), file("notes.txt", "meeting at nine")),
                (sender, name, id) -> {
                    if (name.equals("notes.txt")) sender.cancelRecord(id);
                });

        await(() -> app.getString(R.string.canceled).equals(text(waiting, R.id.sl_transfer_toolbar_title)));
        File folder = ConnectionRuntime.get(app).receiveDirectory();
        assertTrue(new File(folder, "list.csv").isFile());
        assertFalse(new File(folder, "notes.txt").exists());
    }

    /** Between two copies of this app the code's native part wins: the scan connects natively. */
    @Test
    public void prefersTheNativePartOfAnotherCopysCode() throws Exception {
        otherCopy = new TransferServer(new PeerIdentity("other-copy", "Other copy"), TOKEN,
                otherPhone.newFolder("inbox"), new TransferServer.Listener() {
            @Override public void onStateChanged(TransferServer server, TransferServer.State state) { }
            @Override public boolean onSession(TransferServer server, TransferSession session) { return true; }
            @Override public void onSessionClosed(TransferServer server, TransferSession session) { }
            @Override public void onFailure(TransferServer server, IOException failure) { }
        });
        otherCopy.start(wlanAddress(), 0);
        String code = AndroidTransferQr.encode(new ConnectionDescriptor(wlanAddress().getHostAddress(),
                otherCopy.getPort(), TOKEN, "DIRECT-ab-Other", "direct-pass", "other-copy",
                "Other copy", false, ConnectionDescriptor.Mode.WIFI_DIRECT), false);

        SendConnectionActivity scanner = scan(code, file("notes.txt", "meeting at nine"));
        await(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("other-copy", ConnectionRuntime.get(app).session().getRemotePeer().getId());
    }

    private interface Offers {
        void offered(ShareitSession sender, String name, String recordId);
    }

    /** The other phone, a client of the app's group, sends the files with the other protocol. */
    private void otherPhoneSends(List<File> files, Offers offers) throws IOException {
        ShareitSession[] sender = new ShareitSession[1];
        sender[0] = new ShareitSession("Other phone", otherPhone.newFolder("inbox"), files,
                new ShareitSession.Listener() {
                    @Override public void onStatus(String text) { }
                    @Override public void onOffer(boolean send, String id, String name, long bytes) {
                        offers.offered(sender[0], name, id);
                    }
                });
        CompletableFuture.runAsync(() -> {
            try {
                sender[0].run(wlanAddress(), new OtherPhoneSockets());
            } catch (IOException ignored) {
                // The screen's assertions report a transfer that did not finish.
            }
        });
    }

    /** The other phone receives with the other protocol, owning its group on wlan0's address. */
    private File otherPhoneReceives() throws Exception {
        File inbox = otherPhone.newFolder("inbox");
        boolean[] listening = new boolean[1];
        receiver = new ShareitHostReceiver(app, "Other phone", inbox, wlanAddress(), "wlan0",
                new ShareitHostReceiver.Listener() {
                    @Override public void onListening() { listening[0] = true; }
                    @Override public boolean onConnected() { return true; }
                    @Override public void onChanged() { }
                });
        receiver.start();
        await(() -> listening[0]);
        return inbox;
    }

    /** The code a receiver of the other protocol shows for its group. */
    private static String receiverCode() {
        return "http://ushareit.com/0?t=1&d=1&sid=DIRECT-2a-B3f9-U0w&b=0&ps="
                + Base64.encodeToString("pass2345word".getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP);
    }

    /**
     * Picks the files and taps Send (the picker's intent to the readiness check, which hands on to
     * the scanner), closes the scanner's guide and scans the code with the camera stand-in.
     */
    private SendConnectionActivity scan(String code, File... files) throws Exception {
        List<FileEntry> entries = new ArrayList<>();
        for (File file : files) entries.add(new FileEntry(file, null, FileEntry.kindOf(file), null, 0));
        Intent send = FilePickerActivity.connectionIntent(app, SenderSelectionTicket.issue(entries));
        SendPreparationActivity readiness = Robolectric.buildActivity(SendPreparationActivity.class, send)
                .setup().get();
        SendConnectionActivity scanner = Robolectric.buildActivity(SendConnectionActivity.class,
                shadowOf(readiness).getNextStartedActivity()).setup().get();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.sl_conn_scan_help_got_it).performClick();
        idle();
        showToCamera(code);
        scanner.findViewById(R.id.sl_conn_scan_qr_action).performClick();
        return scanner;
    }

    private void showToCamera(String code) throws Exception {
        int size = 600;
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size);
        int[] pixels = new int[size * size];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % size, i / size) ? Color.BLACK : Color.WHITE;
        }
        File frame = otherPhone.newFile();
        try (FileOutputStream out = new FileOutputStream(frame)) {
            Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(CaptureHelper.FRAME_PROPERTY, frame.getPath());
    }

    /** Waits for the receive screen's QR and reads it as the other phone's camera would. */
    private static String shownCode(WaitingActivity waiting) throws Exception {
        ImageView qr = waiting.findViewById(R.id.sl_conn_receive_qr);
        await(() -> qr.getDrawable() != null);
        Bitmap image = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /** The transfer screen's row at an adapter position (0 is the header), once bound. */
    private static View row(Activity activity, int position) {
        RecyclerView rows = activity.findViewById(R.id.sl_transfer_recyclerview);
        RecyclerView.ViewHolder holder = rows == null ? null : rows.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The text a view of the activity shows; empty while the activity has no such view. */
    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private boolean inHistory(String name) {
        // Room refuses queries on the main thread.
        for (TransferRecord record : CompletableFuture.supplyAsync(
                TransferHistoryStore.getInstance(app)::statisticsCandidates).join()) {
            if (name.equals(record.relativePath) && TransferRecord.RECEIVE.equals(record.direction)
                    && TransferRecord.COMPLETED.equals(record.status)) return true;
        }
        return false;
    }

    /** The other phone's sockets leave from its own address on the app's group. */
    private static final class OtherPhoneSockets extends SocketFactory {
        @Override public Socket createSocket() throws IOException {
            Socket socket = new Socket();
            socket.bind(new InetSocketAddress(ShadowWifiDirectGroup.clientAddress(), 0));
            return socket;
        }

        @Override public Socket createSocket(String host, int port) {
            throw new UnsupportedOperationException();
        }

        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) {
            throw new UnsupportedOperationException();
        }

        @Override public Socket createSocket(InetAddress host, int port) {
            throw new UnsupportedOperationException();
        }

        @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) {
            throw new UnsupportedOperationException();
        }
    }

    private File file(String name, String text) throws IOException {
        File file = otherPhone.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs the main looper, with its clock, until the condition holds or about 15 s passed. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
