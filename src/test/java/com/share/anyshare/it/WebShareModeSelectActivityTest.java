/*
 * Tests the way into web share's mode screen and what tapping hotspot or Wi-Fi leads to. Each test
 * builds a fresh WebShareDevice, then changes the shadow permissions, the all-files app-op or the
 * location state before tapping. It checks which activity was started next. Where the system would
 * answer (the settings app, the permission screen, the location toggle), the test feeds the result
 * back by hand through Robolectric shadows. One test brings up a real interface named tun0 with
 * shell commands, which must exit with status 0, and removes it in a finally block.
 */
package com.share.anyshare.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.files.SenderSelectionTicket;
import com.share.anyshare.it.webshare.WebActivityIntents;
import com.share.anyshare.it.webshare.WebHotspotPermissionActivity;
import com.share.anyshare.it.webshare.WebSharePreparationSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

/** Reaching web share and choosing hotspot or Wi-Fi mode: storage gate, VPN check, checklist. */
@RunWith(RobolectricTestRunner.class)
public class WebShareModeSelectActivityTest {
    /**
     * The extra in which the platform's permission request intent lists the requested names;
     * grantFromRow reads it to learn what to grant.
     */
    private static final String PERMISSION_NAMES =
            "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    /**
     * The extra that carries one result per name in the answer; an all-zero int array is what
     * grantFromRow sends back.
     */
    private static final String PERMISSION_RESULTS =
            "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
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
    public void storageAccessAndTheChecklistLeadToHotspotModeAndWifiModeOpensStraightAway()
            throws Exception {
        // With all-files access errored, the hotspot tap must go to the system settings screen
        // first.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        // Denying these two permissions is what gives the checklist its two rows.
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES);
        WebShareModeSelectActivity modes = phone.modesFromHome(true);

        modes.findViewById(R.id.sl_web_img_hotspot).performClick();
        Intent settings = shadowOf(modes).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The app-op is set to allowed before the result arrives, so the screen finds access
        // granted when it handles the result.
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(modes).receiveResult(settings, Activity.RESULT_OK, null);

        ConnectionCheckActivity check = phone.open(ConnectionCheckActivity.class, modes).get();
        RecyclerView rows = check.findViewById(R.id.connection_check_rows);
        // The rows are filled asynchronously, so the count is polled while the looper runs.
        WebShareDevice.await(() -> rows.getChildCount() == 2);
        assertEquals(check.getString(R.string.webshare_prereq_location_title),
                ((TextView) rows.getChildAt(0).findViewById(R.id.connection_check_item_title))
                        .getText().toString());
        // Row 0 is granted before row 1; only after both does the checklist start
        // WebShareActivity.
        grantFromRow(check, rows, 0);
        grantFromRow(check, rows, 1);
        assertEquals(WebShareActivity.class.getName(), nextScreen(check));

        // The Wi-Fi tap goes straight to WifiModeActivity, with no settings or checklist screen in
        // between.
        modes.findViewById(R.id.sl_web_img_wifi).performClick();
        assertEquals(WifiModeActivity.class.getName(), nextScreen(modes));
    }

    @Test
    public void turningLocationOnBehindTheChecklistBringsTheSameChecklistBack() throws Exception {
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // Location permission is denied and the location service is off, so hotspot mode stops at
        // the checklist.
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = phone.app.getSystemService(LocationManager.class);
        shadowOf(location).setLocationEnabled(false);
        WebShareModeSelectActivity modes = phone.modesFromHome(true);
        modes.findViewById(R.id.sl_web_img_hotspot).performClick();
        ActivityController<ConnectionCheckActivity> check = phone.open(ConnectionCheckActivity.class, modes);

        // The user turns location on in the settings app, in front of the checklist.
        check.pause();
        shadowOf(location).setLocationEnabled(true);
        // The broadcast announces the change, and idle runs its receiver on the main looper.
        phone.app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(check.get()).getNextStartedActivity();
        assertEquals(ConnectionCheckActivity.class.getName(), back.getComponent().getClassName());
        // The checklist is started again with REORDER_TO_FRONT, so the open instance is brought
        // forward rather than a new one being stacked.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void aVpnStopsTheChoice() throws Exception {
        WebShareModeSelectActivity modes = phone.modesFromHome(false);
        // A veth pair whose one end is named tun0 gets a /32 address, and both ends are brought
        // up, so the app sees an up tun0 interface. Deleting tun0 in finally also removes its
        // peer.
        vpn("ip link add tun0 type veth peer name tun0peer && ip addr add 10.99.0.1/32 dev tun0"
                + " && ip link set tun0peer up && ip link set tun0 up");
        try {
            modes.findViewById(R.id.sl_web_img_hotspot).performClick();

            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(modes.getString(R.string.webshare_vpn_warning), message.getText().toString());
            // With the warning dialog shown, no screen may have been started.
            assertNull(shadowOf(modes).getNextStartedActivity());
        } finally {
            vpn("ip link del tun0");
        }
    }

    @Test
    public void hotspotModeWaitsForTheLocationService() throws Exception {
        LocationManager location = phone.app.getSystemService(LocationManager.class);
        shadowOf(location).setLocationEnabled(false);
        // WebShareActivity is built directly from the preparation intent, skipping the mode
        // screen, to reach its location check.
        WebShareActivity hotspot = Robolectric.buildActivity(WebShareActivity.class,
                WebActivityIntents.preparation(phone.app, 3)).setup().get();
        ActivityController<WebHotspotPermissionActivity> permission =
                phone.open(WebHotspotPermissionActivity.class, hotspot);

        assertEquals(hotspot.getString(R.string.sl_web_open_location_service),
                ((TextView) permission.get().findViewById(R.id.sl_web_txtTitleLocation))
                        .getText().toString());
        // The Open button sends the user to the location source settings.
        permission.get().findViewById(R.id.sl_web_txtOpen).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(permission.get()).getNextStartedActivity().getAction());
        shadowOf(location).setLocationEnabled(true);
        // After location is enabled, pause and resume make the permission screen check again and
        // move on to WebShareActivity.
        permission.pause().resume();
        assertEquals(WebShareActivity.class.getName(), nextScreen(permission.get()));
    }

    @Test
    public void theSendScreensPcButtonTakesTheSelectionToWebShare() throws Exception {
        shadowOf(phone.app).grantPermissions(Manifest.permission.CAMERA);
        File photo = phone.sharedFile("photo.jpg", "jpeg bytes");
        // The one-file selection is issued as a ticket, and the send screen receives the ticket
        // through its intent extra.
        String ticket = SenderSelectionTicket.issue(Collections.singletonList(
                FileEntry.mediaFile(photo, FileEntry.Kind.PHOTO, "photo.jpg", "image/jpeg")));
        SendConnectionActivity send = Robolectric.buildActivity(SendConnectionActivity.class,
                new Intent(phone.app, SendConnectionActivity.class).putExtra(
                        "com.share.anyshare.it.extra.SENDER_SELECTION_TICKET", ticket))
                .setup().get();
        // Dismisses the help dialog the send screen shows on start, so that the PC button can be
        // reached.
        ShadowDialog.getLatestDialog().findViewById(R.id.sl_conn_scan_help_got_it).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        send.findViewById(R.id.sl_conn_scan_send_pc).performClick();
        WebShareDevice.await(() -> shadowOf(send).peekNextStartedActivity() != null);
        WebShareIntroActivity intro = phone.open(WebShareIntroActivity.class, send).get();
        WebShareModeSelectActivity modes = phone.open(WebShareModeSelectActivity.class, intro).get();
        // The mode screen gets source 1 from this path, and the session holds the one selected
        // file.
        assertEquals(1, modes.getIntent().getIntExtra("source", 0));
        assertEquals(1, WebSharePreparationSession.get(phone.app).selectedItemCount());
    }

    /** Taps a checklist row's button and grants what the system's permission screen asks. */
    private void grantFromRow(ConnectionCheckActivity check, RecyclerView rows, int row)
            throws InterruptedException {
        // The list redraws its rows after the previous answer before the user taps again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        while (shadowOf(check).getNextStartedActivityForResult() != null) continue;
        // The earlier loop drains any stale for-result intents, so the peek below sees only the
        // request from this tap.
        rows.getChildAt(row).findViewById(R.id.connection_check_item_action).performClick();
        WebShareDevice.await(() -> shadowOf(check).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult ask = shadowOf(check).getNextStartedActivityForResult();
        String[] names = ask.intent.getStringArrayExtra(PERMISSION_NAMES);
        // The shadow app is granted exactly the names the request asked for before the answer is
        // dispatched.
        shadowOf(phone.app).grantPermissions(names);
        // The permission screen answers the way Activity.requestPermissions expects its result.
        shadowOf(check).internalCallDispatchActivityResult("@android:requestPermissions:",
                ask.requestCode, Activity.RESULT_OK, new Intent()
                        .putExtra(PERMISSION_NAMES, names)
                        .putExtra(PERMISSION_RESULTS, new int[names.length]));
    }

    /**
     * Sets the all-files storage app-op for this process's uid and package to the given mode.
     */
    private void allFilesAccess(int mode) {
        shadowOf(phone.app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                phone.app.getPackageName(), mode);
    }

    private static String nextScreen(Activity from) {
        // Takes the next started intent off the queue, so calling it twice reads two different
        // starts.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** A VPN app's interface, tun0, in the test JVM's network namespace. */
    private static void vpn(String command) throws Exception {
        // Runs the command through sh with the test's own output streams and fails unless it exits
        // with 0.
        assertEquals(0, new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor());
    }
}
