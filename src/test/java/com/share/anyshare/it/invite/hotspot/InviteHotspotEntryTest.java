/*
 * Opens the hotspot invite from the Invite screen and covers its three outcomes. With
 * NEARBY_WIFI_DEVICES already granted, HotspotShareActivity shows a download URL as text and as a
 * QR code, and serves the installed APK at that URL. If that permission is refused in the result
 * callback, no page opens. If only the other requested permissions are refused, the page still
 * opens. Each test starts from an Invite screen reached through Home's invite button.
 */
package com.share.anyshare.it.invite.hotspot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.share.anyshare.it.HomeActivity;
import com.share.anyshare.it.HotspotShareActivity;
import com.share.anyshare.it.InviteActivity;
import com.share.anyshare.it.OtherPhone;
import com.share.anyshare.it.QrImages;
import com.share.anyshare.it.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

/** Invite by hotspot, from the Invite screen: a friend without the app downloads it from this phone. */
@RunWith(RobolectricTestRunner.class)
public class InviteHotspotEntryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private InviteActivity invite;

    /**
     * Location is switched on before Home is built, so every test starts with location enabled.
     */
    @Before
    public void openInvite() {
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.sl_home_invite).performClick();
        invite = Robolectric.buildActivity(InviteActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theHotspotPageServesTheInstalledApkAtItsUrl() throws Exception {
        // Granted before the click, so the hotspot entry starts the page instead of asking for
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        invite.findViewById(R.id.sl_invite_layout_hotspot).performClick();
        ActivityController<HotspotShareActivity> page = Robolectric.buildActivity(HotspotShareActivity.class,
                shadowOf(invite).getNextStartedActivity()).setup();
        TextView url = page.get().findViewById(R.id.url);
        // The URL appears asynchronously. Each round idles the main looper for 20 ms of fake time
        // and sleeps 20 ms of real time so background threads can progress, giving up after 500
        // rounds, about 10 seconds.
        for (int i = 0; i < 500 && url.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }

        // The expected URL is built from OtherPhone's WLAN address, port 10089 and the APK path
        // the page serves.
        String expected = "http://" + OtherPhone.wlanAddress().getHostAddress() + ":10089/ShareLite.apk";
        assertEquals(expected, url.getText().toString());
        // The QR image must decode to exactly the text shown under it.
        assertEquals(expected, QrImages.decode((ImageView) page.get().findViewById(R.id.qr_code)));
        // A real HTTP download, compared byte for byte with the file at the app's sourceDir.
        try (InputStream download = new URL(expected).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(app.getApplicationInfo().sourceDir).toPath()),
                    download.readAllBytes());
        }
        // Destroys the page through its controller at the end of the test.
        page.destroy();
    }

    @Test
    public void aDeniedPermissionStopsTheGate() {
        // Nothing is granted here, so the click asks for permissions, and the first one asked is
        // NEARBY_WIFI_DEVICES.
        invite.findViewById(R.id.sl_invite_layout_hotspot).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(invite).getLastRequestedPermission();
        assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES, request.requestedPermissions[0]);
        // Three results are fed back in request order: the first, for NEARBY_WIFI_DEVICES, is
        // denied and the other two are granted.
        invite.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        // The permission request is still the last screen started: the hotspot page never opens.
        Intent last = shadowOf(invite).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, last.getAction());
    }

    @Test
    public void deniedBluetoothPermissionsStillOpenTheHotspotPage() {
        invite.findViewById(R.id.sl_invite_layout_hotspot).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(invite).getLastRequestedPermission();
        // Also granted on the shadow application, so a later check of the real permission state
        // agrees with the granted result below.
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        // Only the first result is granted; the other two requested permissions are denied, and
        // the page must open anyway.
        invite.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                        PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        Intent last = shadowOf(invite).getNextStartedActivity();
        assertEquals(HotspotShareActivity.class.getName(), last.getComponent().getClassName());
    }
}
