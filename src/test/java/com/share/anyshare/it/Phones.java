package com.share.anyshare.it;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.king.zxing.CaptureHelper;
import com.share.anyshare.it.connection.ConnectionDescriptor;
import com.share.anyshare.it.transfer.PeerIdentity;
import com.share.anyshare.it.transfer.TransferHandle;
import com.share.anyshare.it.transfer.TransferItem;
import com.share.anyshare.it.transfer.TransferListener;
import com.share.anyshare.it.transfer.TransferServer;
import com.share.anyshare.it.transfer.TransferSession;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.SocketFactory;

/**
 * This phone made ready for phone-to-phone jobs, and the other phone, played by the transfer
 * engine on wlan0's address in the test JVM's network namespace.
 */
public final class Phones {
    public static final String TOKEN =
            "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private Phones() { }

    /** A fresh app process: singletons cleared, Wi-Fi, location, storage and permissions ready. */
    public static void ready(Application app) throws ReflectiveOperationException {
        Singletons.reset();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowEnvironment.addExternalDir("emulated");
        // Install-time permissions as the system grants them, and the runtime ones a user allows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.INTERNET,
                Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Builds and shows the next activity the app starts, once it starts one. */
    public static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + ", got " + intent,
                intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The receiver phone: a transfer server on wlan0 that takes every sender. */
    public static final class Receiver implements TransferServer.Listener {
        public final File inbox;
        public final TransferServer server;
        public final CopyOnWriteArrayList<TransferSession> sessions = new CopyOnWriteArrayList<>();
        /** The first sender is dropped as soon as its first file is offered, as a phone walking away. */
        public volatile boolean dropFirstSender;

        public Receiver(File inbox) throws IOException {
            this(inbox, 0);
        }

        public Receiver(File inbox, int port) throws IOException {
            this.inbox = inbox;
            server = new TransferServer(new PeerIdentity("receiver-phone", "Receiver"), TOKEN,
                    inbox, this);
            server.start(wlanAddress(), port);
        }

        public ConnectionDescriptor descriptor() throws IOException {
            return new ConnectionDescriptor(wlanAddress().getHostAddress(), server.getPort(), TOKEN,
                    "AndroidShare_1234", "hotspot-pass", "receiver-phone", "Receiver", false,
                    ConnectionDescriptor.Mode.LOCAL_HOTSPOT);
        }

        @Override public void onStateChanged(TransferServer owner, TransferServer.State state) { }
        @Override public boolean onSession(TransferServer owner, TransferSession session) {
            sessions.add(session);
            if (dropFirstSender && sessions.size() == 1) {
                session.setListener(new TransferListener() {
                    @Override public void onStarted(TransferSession dropped, TransferItem item) {
                        dropped.close();
                    }
                });
            }
            return true;
        }
        @Override public void onSessionClosed(TransferServer owner, TransferSession session) { }
        @Override public void onFailure(TransferServer owner, IOException failure) { }
    }

    /** The sender phone joins the receiver the descriptor names. */
    public static TransferSession connect(ConnectionDescriptor receiver, File inbox) throws IOException {
        return connect(receiver, inbox, SocketFactory.getDefault());
    }

    public static TransferSession connect(ConnectionDescriptor receiver, File inbox, SocketFactory link)
            throws IOException {
        return connect(receiver, inbox, link, null);
    }

    /** As above, with the sender phone's own listener, which runs on its sending thread. */
    public static TransferSession connect(ConnectionDescriptor receiver, File inbox, SocketFactory link,
            TransferListener listener) throws IOException {
        return TransferSession.connect(new InetSocketAddress(receiver.host, receiver.port),
                new PeerIdentity("sender-phone", "Sender"), receiver.token, inbox, listener, link,
                receiver.peerId);
    }

    /** A link that carries about 256 KB a second out of the phone, as a weak Wi-Fi one does. */
    public static SocketFactory slowLink() {
        return new SocketFactory() {
            @Override public Socket createSocket() {
                return new Socket() {
                    private OutputStream slow;

                    @Override public synchronized OutputStream getOutputStream() throws IOException {
                        if (slow == null) slow = new FilterOutputStream(super.getOutputStream()) {
                            @Override public void write(byte[] data, int offset, int length) throws IOException {
                                for (int at = 0; at < length; at += 4096) {
                                    out.write(data, offset + at, Math.min(4096, length - at));
                                    try {
                                        Thread.sleep(16);
                                    } catch (InterruptedException stopped) {
                                        throw new InterruptedIOException();
                                    }
                                }
                            }
                        };
                        return slow;
                    }
                };
            }
            @Override public Socket createSocket(String host, int port) { throw new UnsupportedOperationException(); }
            @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) {
                throw new UnsupportedOperationException();
            }
            @Override public Socket createSocket(InetAddress host, int port) { throw new UnsupportedOperationException(); }
            @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) {
                throw new UnsupportedOperationException();
            }
        };
    }

    /** Sends the files as one batch on a thread of the other phone; the handles as they are sent. */
    public static List<TransferHandle> sendLater(TransferSession sender, File... files) {
        List<TransferHandle> handles = new CopyOnWriteArrayList<>();
        new Thread(() -> {
            try {
                sender.beginBatch(files.length);
                for (File file : files) {
                    TransferHandle handle = sender.send(file, file.getName());
                    handles.add(handle);
                    try {
                        handle.awaitTerminal();
                    } catch (IOException cancelled) {
                        // A cancelled file does not end the batch.
                    }
                }
                sender.endBatch();
            } catch (IOException | InterruptedException ignored) {
                // The test's assertions report what did not arrive.
            }
        }).start();
        return handles;
    }

    /** In the picker: Files tab, internal storage, then each named file. */
    public static void pick(FilePickerActivity picker, String... names) throws InterruptedException {
        View screen = picker.getWindow().getDecorView();
        tap(screen, picker.getString(R.string.sl_picker_files));
        String storage = picker.getString(R.string.internal_storage);
        await(() -> withText(screen, storage) != null);
        tap(screen, storage);
        for (String name : names) {
            await(() -> withText(screen, name) != null);
            tap(screen, name);
        }
    }

    /** On the connection screen: past the first-run guide, the camera opened on what it sees. */
    public static SendConnectionActivity scan(SendConnectionActivity connection) {
        ShadowDialog.getLatestDialog().findViewById(R.id.sl_conn_scan_help_got_it).performClick();
        idle();
        connection.findViewById(R.id.sl_conn_scan_qr_action).performClick();
        return connection;
    }

    /** The percentage a transfer screen's row shows for the file, or null without a row. */
    public static String percent(View screen, String title) {
        View row = row(screen, title);
        return row == null ? null : ((android.widget.TextView) row.findViewById(R.id.sl_transfer_item_percent))
                .getText().toString();
    }

    public static File write(File folder, String name, String text) throws IOException {
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }


    /** Points the camera at a QR code of the text, made as the receiver's screen makes it. */
    public static void cameraSees(String text, File folder) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap image = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) image.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
        }
        File frame = new File(folder, "frame-" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(frame)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(CaptureHelper.FRAME_PROPERTY, frame.getAbsolutePath());
    }

    /** Taps what a user sees labelled so: the nearest clickable view holding the text. */
    public static void tap(View root, CharSequence label) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) {
            for (View target = view; target != null; target = target.getParent() instanceof View
                    ? (View) target.getParent() : null) {
                if (target.isClickable()) {
                    target.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("nothing to tap labelled " + label);
    }

    /** The list row (a RecyclerView's child) showing this text. */
    public static View row(View root, CharSequence text) {
        View row = withText(root, text);
        while (row != null && !(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        }
        return row;
    }

    /** The first view below root showing exactly this text. */
    public static View withText(View root, CharSequence text) {
        if (root instanceof android.widget.TextView
                && text.toString().equals(((android.widget.TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static InetAddress wlanAddress() throws IOException {
        for (InetAddress address : Collections.list(NetworkInterface.getByName("wlan0").getInetAddresses())) {
            if (address instanceof Inet4Address) return address;
        }
        throw new IOException("wlan0 has no IPv4 address");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with its clock, until the condition holds or about 10 s passed. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
