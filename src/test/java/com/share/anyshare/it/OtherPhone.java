/*
 * Plays another phone for tests. It readies this app's Wi-Fi, location and permissions, and runs a
 * TransferServer on wlan0's IPv4 address that accepts every session. ConnectionRuntime then joins
 * it with a descriptor carrying that address, the server's port and the token. The constructor
 * blocks until the runtime reports CONNECTED or about 10 s pass, failing otherwise. close
 * disconnects the runtime, then closes the server, so try-with-resources ends both with the test.
 */
package com.share.anyshare.it;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.share.anyshare.it.connection.ConnectionDescriptor;
import com.share.anyshare.it.transfer.PeerIdentity;
import com.share.anyshare.it.transfer.TransferServer;
import com.share.anyshare.it.transfer.TransferSession;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.Collections;

/**
 * Test support: another phone receiving on wlan0 (the test JVM's namespace), which this app's
 * ConnectionRuntime joins as after scanning its QR code.
 */
public final class OtherPhone implements AutoCloseable {
    /**
     * The same token goes to the server and into the descriptor the runtime connects with.
     */
    private static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private final TransferServer receiver;
    private final ConnectionRuntime runtime;

    /** Starts the other phone and connects this app to it. */
    public OtherPhone(Application app, File inbox) throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.INTERNET);
        receiver = new TransferServer(new PeerIdentity("receiver-phone", "Receiver"), TOKEN, inbox,
                new TransferServer.Listener() {
                    @Override public void onStateChanged(TransferServer server, TransferServer.State state) { }
                    @Override public boolean onSession(TransferServer server, TransferSession session) { return true; }
                    @Override public void onSessionClosed(TransferServer server, TransferSession session) { }
                    @Override public void onFailure(TransferServer server, IOException failure) { }
                });
        InetAddress wlan = wlanAddress();
        // Port 0 lets the system pick a free port, which getPort then supplies to the descriptor.
        receiver.start(wlan, 0);
        runtime = ConnectionRuntime.get(app);
        runtime.connectTo(new ConnectionDescriptor(wlan.getHostAddress(), receiver.getPort(), TOKEN,
                "AndroidShare_1234", "hotspot-pass", "receiver-phone", "Receiver", false,
                ConnectionDescriptor.Mode.LOCAL_HOTSPOT));
        // Polls as await does: each round advances the main looper 20 ms and sleeps 20 ms, for at
        // most 500 rounds.
        for (int i = 0; i < 500 && runtime.state() != ConnectionRuntime.State.CONNECTED; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(runtime.state() == ConnectionRuntime.State.CONNECTED);
    }

    @Override
    public void close() {
        runtime.disconnect();
        receiver.close();
    }

    public static InetAddress wlanAddress() throws IOException {
        // Returns the first IPv4 address on wlan0, passing over IPv6 ones, and throws when there
        // is none.
        for (InetAddress address : Collections.list(NetworkInterface.getByName("wlan0").getInetAddresses())) {
            if (address instanceof Inet4Address) return address;
        }
        throw new IOException("wlan0 has no IPv4 address");
    }
}
