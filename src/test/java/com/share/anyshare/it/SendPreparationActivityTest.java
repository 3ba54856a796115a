/*
 * Exercises the readiness screen shown before a transfer, in two modes. In send mode, opened with
 * the picker's connection intent and a selection ticket, each unmet requirement becomes a row.
 * Each row's button either asks for runtime permissions or opens a system settings screen. Each
 * request is answered through shadows and its result delivered with receiveResult, after which
 * Next starts the connection screen with the same ticket. In receive check-only mode only the
 * location row is shown, and the screen finishes with RESULT_OK by itself once a providers-changed
 * broadcast finds location on. The helpers read rows from the RecyclerView that holds them.
 */
package com.share.anyshare.it;

import static com.share.anyshare.it.Screens.await;
import static com.share.anyshare.it.Screens.find;
import static com.share.anyshare.it.Screens.next;
import static com.share.anyshare.it.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.files.SenderSelectionTicket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The readiness check before sending or receiving. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // every row in view
public class SendPreparationActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Screens.closeAll();
    }

    @Test
    public void sendModeSendsEachRowToItsRequestOrSettingsThenNextOpensTheConnection() throws Exception {
        File notes = Screens.write(Screens.phone(), "notes.txt", 10);
        // With location off, notifications denied and nothing granted, all five rows are unmet and
        // shown.
        locationOff();
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The single entry is a plain file; the same token string must reappear on the connection
        // intent.
        String ticket = SenderSelectionTicket.issue(
                Collections.singletonList(new FileEntry(notes, null, FileEntry.Kind.FILE, null, 0)));
        Activity screen = Screens.open(SendPreparationActivity.class,
                FilePickerActivity.connectionIntent(app, ticket)).get();
        assertEquals(List.of("Allow location access", "Turn on location", "Allow nearby devices",
                "Display over other apps", "Allow notifications"), titles(screen, R.id.title));

        button(screen, "Allow location access").performClick();
        // answer checks that the request names coarse then fine location, grants both and returns
        // OK.
        answer(screen, next(screen, PackageManager.ACTION_REQUEST_PERMISSIONS),
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        button(screen, "Turn on location").performClick();
        Intent location = next(screen, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Location is enabled before the settings result is delivered, so the state seen on return
        // is already satisfied.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(screen).receiveResult(location, Activity.RESULT_OK, null);
        button(screen, "Allow nearby devices").performClick();
        // Nearby devices asks for three permissions at once, in this order.
        answer(screen, next(screen, PackageManager.ACTION_REQUEST_PERMISSIONS), Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        button(screen, "Display over other apps").performClick();
        Intent overlay = next(screen, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // The overlay settings intent must point at this package through a package: URI.
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
        // Cancelling leaves the overlay row unmet, and notifications were never answered, yet Next
        // below still proceeds, so neither row blocks sending.
        shadowOf(screen).receiveResult(overlay, Activity.RESULT_CANCELED, null);

        screen.findViewById(R.id.next).performClick();
        // Next forwards the ticket it was given rather than issuing a new one.
        assertEquals(ticket, started(screen, SendConnectionActivity.class).getStringExtra(SenderSelectionTicket.EXTRA_TOKEN));
    }

    @Test
    public void aCheckOnlyReceiveCheckContinuesByItselfOnceItsRowIsSatisfied() throws Exception {
        Screens.phone();
        locationOff();
        // Every permission row is satisfied up front, so location services is the only row left.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // As WaitingActivity asks it.
        Activity screen = Screens.open(SendPreparationActivity.class,
                new Intent(app, SendPreparationActivity.class).putExtra("receive", true)
                        .putExtra("check_only", true)).get();
        // Receive mode uses its own row layout, hence the other title id.
        assertEquals(List.of("Location services"), titles(screen, R.id.sl_conn_receive_permission_item_title));

        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // The providers-changed broadcast notifies the screen, which then finds location on and
        // finishes by itself.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    private void locationOff() {
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
    }

    /** The titles of the rows shown, in order. */
    private static List<String> titles(Activity screen, int title) {
        Screens.await(() -> screen.findViewById(title) != null);
        // Climbs from the first bound title to the enclosing RecyclerView. Its children are the
        // bound rows in layout order, and the h1000dp qualifier makes that every row.
        ViewGroup list = (ViewGroup) screen.findViewById(title).getParent();
        while (!(list instanceof androidx.recyclerview.widget.RecyclerView)) list = (ViewGroup) list.getParent();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child must contain a view with this id; a child without one would throw a
            // NullPointerException here.
            titles.add(((TextView) list.getChildAt(i).findViewById(title)).getText().toString());
        }
        return titles;
    }

    /** The action button of the row with that title. */
    private static View button(Activity screen, String title) {
        View row = find(screen.getWindow().getDecorView(), title);
        while (row.findViewById(R.id.button) == null) row = (View) row.getParent();
        return row.findViewById(R.id.button);
    }

    /** The system's permission dialog for exactly these permissions, answered "allow". */
    private void answer(Activity screen, Intent request, String... permissions) {
        // Comparing lists checks both which permissions are asked and their order.
        assertEquals(List.of(permissions), List.of(request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        // Grants before delivering the result, so the permissions already read as granted when the
        // screen handles it.
        shadowOf(app).grantPermissions(permissions);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
    }
}
