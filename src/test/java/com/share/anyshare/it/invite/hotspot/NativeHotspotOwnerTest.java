/*
 * Checks NativeHotspotOwner against the shadowed WifiManager, ShadowLocalOnlyHotspot. One test
 * starts a local-only hotspot and checks its name, passphrase and the WLAN address it reports,
 * then closes it. The other turns a tethered hotspot on first and expects start to fail. A
 * listener records every callback as a string in events, so both the order and the failure reason
 * are compared as one list.
 */
package com.share.anyshare.it.invite.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.share.anyshare.it.shadows.ShadowLocalOnlyHotspot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The hotspot web share starts, as WebShareActivity drives it through its session. */
@RunWith(RobolectricTestRunner.class)
public class NativeHotspotOwnerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Each callback appends one string; onFailed includes its reason, so reason 3 is recorded as
     * "failed 3".
     */
    private final NativeHotspotOwner.Listener listener = new NativeHotspotOwner.Listener() {
        @Override public void onStarted() { events.add("started"); }
        @Override public void onFailed(int reason) { events.add("failed " + reason); }
        @Override public void onStopped() { events.add("stopped"); }
    };

    @Test
    public void startsTheHotspotAndAnswersWlanAddress() throws Exception {
        NativeHotspotOwner owner = new NativeHotspotOwner(context, listener);
        owner.start();
        // The start result reaches the listener through the main looper, so it is idled before
        // events are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("started"), events);
        assertTrue(owner.isStarted());
        assertNotNull(owner.ssid());
        // The passphrase must be at least 8 characters long.
        assertTrue(owner.passphrase().length() >= 8);
        // The static address lookup must return the first IPv4 address that this host's wlan0
        // interface reports.
        assertEquals(wlanAddress(), NativeHotspotOwner.address(context));
        owner.close();
        // After close, the shadow must report the local-only hotspot as off.
        assertFalse(hotspot().isLocalOnlyHotspotActive());
    }

    @Test
    public void aHotspotAlreadyOnIsReportedInUse() {
        // With a tethered hotspot already on, existingHotspotEnabled is true, and start reports
        // reason 3 and never reports started.
        hotspot().setTetheredHotspotEnabled(true);
        NativeHotspotOwner owner = new NativeHotspotOwner(context, listener);

        assertTrue(NativeHotspotOwner.existingHotspotEnabled(context));
        owner.start();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("failed 3"), events);
        assertFalse(owner.isStarted());
    }

    /**
     * Shadow.extract returns the custom shadow behind the WifiManager, through which the tests set
     * and read hotspot state.
     */
    private ShadowLocalOnlyHotspot hotspot() {
        return Shadow.extract(context.getSystemService(WifiManager.class));
    }

    /**
     * Returns the first IPv4 address on wlan0, or null when that interface has only other kinds of
     * address.
     */
    private static String wlanAddress() throws Exception {
        for (InetAddress address : Collections.list(NetworkInterface.getByName("wlan0").getInetAddresses())) {
            if (address instanceof Inet4Address) return address.getHostAddress();
        }
        return null;
    }
}
