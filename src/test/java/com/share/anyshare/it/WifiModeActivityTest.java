/*
 * Checks the Wi-Fi web-share path under Robolectric. A connected Wi-Fi network is set on the
 * ConnectivityManager shadow, and the Wi-Fi mode screen is reached from Home. Once the screen
 * shows the http address built from the wlan address and port 8853, a browser request to its root
 * must succeed and lead the screen to start the connection hint. Each test gets its own
 * WebShareDevice, which is closed afterwards.
 */
package com.share.anyshare.it;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Web share on the phone's Wi-Fi network: Home, Receive, PC, Wi-Fi mode, a browser on it. */
@RunWith(RobolectricTestRunner.class)
public class WifiModeActivityTest {
    private WebShareDevice phone;

    @Before
    public void setUp() throws Exception {
        phone = new WebShareDevice();
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    @Test
    public void wifiModeShowsTheNetworkAddressAndABrowserVisitOpensTheHint() throws Exception {
        // The phone is on a Wi-Fi network, whose DHCP server gave it wlan0's address.
        shadowOf(phone.app.getSystemService(ConnectivityManager.class)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        WebShareModeSelectActivity modes = phone.modesFromHome(true);
        modes.findViewById(R.id.sl_web_img_wifi).performClick();
        WifiModeActivity screen = phone.open(WifiModeActivity.class, modes).get();

        String url = "http://" + WebShareDevice.wlanAddress() + ":8853";
        // Polls until the address read from the screen equals the expected URL exactly.
        phone.awaitWithServices(() -> url.equals(WebShareDevice.url(screen)));
        assertEquals(200, new WebShareDevice.Browser(url).get("/").statusCode());
        // peek leaves the started intent queued, so the open call below can still find it.
        WebShareDevice.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        phone.open(WebConnectHintActivity.class, screen);
    }
}
