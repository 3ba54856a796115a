/*
 * Shows the connection prerequisite rows for the mode chosen by the launching intent's code. Each
 * row opens a permission request or a system settings screen, and the screen moves on to that
 * mode's preparation screen once the policy allows it. A snapshot read by
 * ConnectionPrerequisiteSnapshotReader is evaluated by ConnectionPrerequisitesPolicy and then fed
 * to the adapter and the Next button. Each resume, activity result, permission result and system
 * broadcast re-reads that snapshot through refreshRows, and a broadcast reporting a condition
 * turning off can append that row. Analytics events are logged when a check's status changes, when
 * a permission is requested and when a permission result comes back.
 */
package com.share.anyshare.it;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.share.anyshare.it.ads.AdMobReturnInterstitial;
import com.share.anyshare.it.analytics.TransferAnalytics;
import com.share.anyshare.it.webshare.ConnectionPrerequisiteSnapshotReader;
import com.share.anyshare.it.webshare.ConnectionPrerequisitesPolicy;
import com.share.anyshare.it.webshare.PrerequisitePermissionMarkers;
import com.share.anyshare.it.webshare.WebActivityIntents;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Walks the user through the connection prerequisites of a mode before entering it. */
public final class ConnectionCheckActivity extends BaseActivity {
    /**
     * Intent extra keys read in onCreate. The code selects the route and the preparation screen;
     * entry and source are passed on to the next screen unchanged.
     */
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_ENTRY = "entry";
    public static final String EXTRA_SOURCE = "source";
    /**
     * Each request code lets onRequestPermissionsResult map a result back to its row through
     * permissionRow.
     */
    static final int REQUEST_LOCATION_PERMISSION = 36;
    static final int REQUEST_NOTIFICATION_PERMISSION = 37;
    static final int REQUEST_NEARBY_PERMISSION = 38;
    /**
     * Used by both the Wi-Fi panel and the overlay settings screen. onActivityResult ignores the
     * request code and only refreshes, so the two can share it.
     */
    static final int REQUEST_WIFI_PANEL = 123;
    /**
     * Compared against the Wi-Fi state extra of the hotspot state broadcast in hotspotReceiver.
     */
    private static final int AP_STATE_ENABLED = 13;
    private static final int AP_STATE_DISABLED = 11;
    /**
     * Rows in display order. They are seeded from the policy in onCreate and extended by
     * addFailingRow.
     */
    private final List<ConnectionPrerequisitesPolicy.Row> rows = new ArrayList<>();
    /**
     * Last status logged for each row, so recordChecks sends an event only when a row's status
     * changes.
     */
    private final Map<ConnectionPrerequisitesPolicy.Row, String> recordedChecks = new EnumMap<>(ConnectionPrerequisitesPolicy.Row.class);
    private ConnectionPrerequisitesPolicy.Route route;
    private ConnectionPrerequisitesPolicy.Snapshot snapshot;
    private ConnectionCheckRowAdapter adapter;
    private TextView nextButton;
    private PrerequisitePermissionMarkers permissionMarkers;
    private BroadcastReceiver wifiReceiver;
    private BroadcastReceiver gpsReceiver;
    private BroadcastReceiver bluetoothReceiver;
    private BroadcastReceiver hotspotReceiver;
    /**
     * Row whose settings screen has just been opened. onResume logs its permission result once
     * when the user returns, then clears it.
     */
    private ConnectionPrerequisitesPolicy.Row awaitingPermissionResult;
    /**
     * Guards continueToMode so that a refresh and a Next click cannot both start the next screen.
     * It is reset only when that start fails.
     */
    private boolean continuing;
    /**
     * Set only after all four receivers are registered, so onDestroy unregisters them only in that
     * case.
     */
    private boolean receiversRegistered;
    /**
     * True between onPause and onResume. It is passed to the auto-continue check, and it tells the
     * receivers to bring the screen back to the front.
     */
    private boolean paused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_check);
        // A missing code extra arrives as -1, a missing entry as false and a missing source as 0.
        // routeFromDefaults builds the route from these values.
        route = ConnectionPrerequisitesPolicy.routeFromDefaults(
                getIntent().getIntExtra(EXTRA_CODE, -1), getIntent().getBooleanExtra(EXTRA_ENTRY, false),
                getIntent().getIntExtra(EXTRA_SOURCE, 0));
        permissionMarkers = new PrerequisitePermissionMarkers(this);
        // The snapshot must exist before initialRows and bindNext, because both evaluate rows
        // against it.
        snapshot = ConnectionPrerequisiteSnapshotReader.read(this);
        rows.addAll(ConnectionPrerequisitesPolicy.initialRows(route.code(), snapshot));
        bindToolbar();
        bindRows();
        bindNext();
        // Registered last because every callback calls refreshRows, which needs adapter and
        // nextButton to be set already.
        registerSystemReceivers();
    }

    private void bindToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_icon_back);
            actionBar.setTitle(R.string.webshare_prereq_permission_required);
        }
        AdMobReturnInterstitial.bindFinish(this, toolbar, "permission_back");
    }

    private void bindRows() {
        RecyclerView recycler = findViewById(R.id.connection_check_rows);
        recycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new ConnectionCheckRowAdapter(this, route.code(), snapshot, rows, this::performRowAction);
        recycler.setAdapter(adapter);
    }

    private void bindNext() {
        View nextPane = findViewById(R.id.connection_check_next_pane);
        View shadow = findViewById(R.id.connection_check_shadow);
        boolean showNext = false;
        // The Next pane appears only when some optional row fails at creation time; failing
        // mandatory rows alone never show it. Visibility is decided once here, while the enabled
        // state is updated on every refresh.
        for (ConnectionPrerequisitesPolicy.Row row : rows) {
            if (!row.mandatory() && !ConnectionPrerequisitesPolicy.passes(route.code(), snapshot, row)) {
                showNext = true;
                break;
            }
        }
        int nextVisibility = showNext ? View.VISIBLE : View.GONE;
        nextPane.setVisibility(nextVisibility);
        shadow.setVisibility(nextVisibility);
        nextButton = findViewById(R.id.connection_check_next);
        // A click continues even if optional rows still fail. Whether the button can be clicked
        // comes from refresh.nextEnabled().
        nextButton.setOnClickListener(view -> continueToMode());
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // After returning from the write-settings, overlay or app settings screen, the outcome is
        // logged once. Clearing the field stops a later resume from logging it again.
        if (awaitingPermissionResult != null) {
            recordPermissionResult(awaitingPermissionResult);
            awaitingPermissionResult = null;
        }
        // Refreshes on every resume, because settings may have changed while the screen was
        // hidden. paused has already been cleared, so auto-continue is judged as foreground.
        refreshRows();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, including a cancel, leads to a re-read of the real state instead of trusting
        // resultCode.
        refreshRows();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The denial marker is written before refreshRows, so the next tap on that row already
        // sees it and opens the app settings.
        recordDenialMarker(requestCode, permissions, grantResults);
        refreshRows();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Sent through the back dispatcher so any registered back callbacks handle Up the same
            // way as system back.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Re-reads the prerequisites and continues to the mode once the policy allows it. */
    private void refreshRows() {
        // The receivers stay registered until onDestroy, so a broadcast can arrive after finish().
        // A closing screen does no further work here.
        if (isFinishing() || isDestroyed()) return;
        snapshot = ConnectionPrerequisiteSnapshotReader.read(this);
        // The refresh is computed from the fresh snapshot before the adapter is updated. Its
        // nextEnabled value and the auto-continue decision both come from it.
        ConnectionPrerequisitesPolicy.Refresh refresh = ConnectionPrerequisitesPolicy.refresh(route.code(), rows, snapshot);
        adapter.update(snapshot);
        nextButton.setEnabled(refresh.nextEnabled());
        recordChecks();
        if (ConnectionPrerequisitesPolicy.shouldAutoContinue(refresh, paused)) continueToMode();
    }

    private void continueToMode() {
        if (continuing) return;
        continuing = true;
        // A null intent means this code has no preparation screen, so the check screen just
        // closes.
        Intent next = WebActivityIntents.preparation(this, route.code());
        if (next == null) {
            finish();
            return;
        }
        // Entry and source come from the route. The scanner flag is copied from the launching
        // intent and defaults to false.
        next.putExtra(EXTRA_ENTRY, route.entry()).putExtra(EXTRA_SOURCE, route.source())
                .putExtra("com.share.anyshare.it.extra.WEB_FROM_SCANNER", getIntent().getBooleanExtra(
                        "com.share.anyshare.it.extra.WEB_FROM_SCANNER", false));
        // The screen finishes only after a successful start. On ActivityNotFoundException the
        // guard is cleared so that Next or a later refresh can retry, and a toast is shown.
        try {
            startActivity(next);
            finish();
        } catch (ActivityNotFoundException ignored) {
            continuing = false;
            Toast.makeText(this, R.string.navigation_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void performRowAction(ConnectionPrerequisitesPolicy.Row row) {
        // Permission rows ask for runtime permissions, and condition rows open system screens. The
        // results come back through onRequestPermissionsResult, onActivityResult, onResume or the
        // broadcast receivers.
        switch (row) {
            case LOCATION -> requestPermission(row, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            case GPS -> startSystemIntent(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            case NEARBY -> requestNearbyPermission();
            case BLUETOOTH -> requestBluetooth();
            case WLAN -> openWifi();
            case ALLOW_HOTSPOT -> openWriteSettings();
            case CLOSE_HOTSPOT -> openTetherSettings();
            case OVERLAY -> openOverlaySettings();
            case NOTIFICATION -> requestNotificationPermission();
        }
    }

    private void requestNearbyPermission() {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from Android 12. Below
        // that there is nothing to request, so the row is only re-evaluated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            refreshRows();
            return;
        }
        // From Android 13, NEARBY_WIFI_DEVICES is requested together with the two Bluetooth
        // permissions; on Android 12 only the Bluetooth pair is requested.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        requestPermission(ConnectionPrerequisitesPolicy.Row.NEARBY, permissions, REQUEST_NEARBY_PERMISSION);
    }

    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so earlier versions
        // just refresh.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            refreshRows();
            return;
        }
        requestPermission(ConnectionPrerequisitesPolicy.Row.NOTIFICATION,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
    }

    private void requestPermission(ConnectionPrerequisitesPolicy.Row row, String[] permissions, int requestCode) {
        // Once a denial is marked for this row, the system dialog is skipped and the app's
        // settings page opens instead. After repeated denials, requestPermissions can report a
        // denial without showing anything.
        if (permissionMarkers.savedDenial(row)) {
            openApplicationSettings(row);
            return;
        }
        // The request is logged before asking, so it pairs with the result that recordDenialMarker
        // logs.
        recordPermissionRequest(row);
        requestPermissions(permissions, requestCode);
    }

    private void recordDenialMarker(int requestCode, String[] permissions, int[] grantResults) {
        ConnectionPrerequisitesPolicy.Row row = permissionRow(requestCode);
        // Unknown request codes are ignored, and so are empty arrays, which an interrupted request
        // delivers. No result is logged for them.
        if (row == null || permissions.length == 0 || grantResults.length == 0) return;
        recordPermissionResult(row);
        String denied = null;
        // Only the first denied permission is kept. Bounding the loop by the shorter array avoids
        // an index error if the lengths differ. Example: NEARBY on Android 13 with results
        // granted, denied, granted keeps BLUETOOTH_SCAN.
        for (int index = 0; index < Math.min(permissions.length, grantResults.length); index++) {
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                denied = permissions[index];
                break;
            }
        }
        // The row is marked when it was already marked, or when the system still offers a
        // rationale for the denied permission. A denial without a rationale and without an earlier
        // mark leaves the row unmarked.
        if (denied != null && (permissionMarkers.savedDenial(row)
                || shouldShowRequestPermissionRationale(denied))) permissionMarkers.markDenial(row);
    }

    private static ConnectionPrerequisitesPolicy.Row permissionRow(int requestCode) {
        // Any other code yields null, which recordDenialMarker treats as not one of its own
        // requests.
        if (requestCode == REQUEST_LOCATION_PERMISSION) return ConnectionPrerequisitesPolicy.Row.LOCATION;
        if (requestCode == REQUEST_NOTIFICATION_PERMISSION) return ConnectionPrerequisitesPolicy.Row.NOTIFICATION;
        if (requestCode == REQUEST_NEARBY_PERMISSION) return ConnectionPrerequisitesPolicy.Row.NEARBY;
        return null;
    }

    private void requestBluetooth() {
        // From Android 12 the enable dialog needs BLUETOOTH_CONNECT. Without both scan and
        // connect, a toast points the user to the nearby row instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (!granted(Manifest.permission.BLUETOOTH_SCAN)
                || !granted(Manifest.permission.BLUETOOTH_CONNECT))) {
            Toast.makeText(this, getString(R.string.webshare_prereq_bluetooth_permission_hint,
                    getString(R.string.webshare_prereq_nearby_title)), Toast.LENGTH_SHORT).show();
            refreshRows();
            return;
        }
        // Bluetooth turning on is picked up by bluetoothReceiver and onResume, not by a result
        // callback.
        startSystemIntent(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @SuppressWarnings("deprecation")
    private void openWifi() {
        // From Android 10, apps cannot switch Wi-Fi on themselves, so the settings panel is shown
        // and its result triggers a refresh in onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                startActivityForResult(new Intent(Settings.Panel.ACTION_WIFI), REQUEST_WIFI_PANEL);
            } catch (RuntimeException ignored) {
                // No Wi-Fi panel available; the row stays as it is.
            }
        } else {
            // Before Android 10, Wi-Fi is switched on directly. The refresh right after may still
            // see it off; wifiReceiver refreshes again once the enabled state is broadcast.
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifi != null && !wifi.isWifiEnabled()) wifi.setWifiEnabled(true);
            refreshRows();
        }
    }

    private void openWriteSettings() {
        // The request is logged even if the screen fails to open. The pending result is set only
        // when it did open, so onResume logs a result only for a screen that was shown.
        recordPermissionRequest(ConnectionPrerequisitesPolicy.Row.ALLOW_HOTSPOT);
        if (startSystemIntent(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                .setData(Uri.fromParts("package", getPackageName(), null)))) {
            awaitingPermissionResult = ConnectionPrerequisitesPolicy.Row.ALLOW_HOTSPOT;
        }
    }

    private void openTetherSettings() {
        // Opens the tethering screen by explicit component. If that component is missing,
        // startSystemIntent returns false and nothing happens. Turning the hotspot off is picked
        // up by hotspotReceiver.
        startSystemIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_DEFAULT)
                .setComponent(new ComponentName("com.android.settings",
                        "com.android.settings.TetherSettings")));
    }

    private void openOverlaySettings() {
        try {
            // The request is logged inside the try. awaitingPermissionResult is set only if
            // startActivityForResult did not throw.
            recordPermissionRequest(ConnectionPrerequisitesPolicy.Row.OVERLAY);
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                    .setData(Uri.fromParts("package", getPackageName(), null)), REQUEST_WIFI_PANEL);
            awaitingPermissionResult = ConnectionPrerequisitesPolicy.Row.OVERLAY;
        } catch (RuntimeException ignored) {
            // Overlay settings screen unavailable on this device.
        }
    }

    private void openApplicationSettings(ConnectionPrerequisitesPolicy.Row row) {
        // Reached for permission rows that are already marked as denied. The outcome is logged
        // from onResume when the user returns.
        recordPermissionRequest(row);
        if (startSystemIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", getPackageName(), null)))) {
            awaitingPermissionResult = row;
        }
    }

    /**
     * Any runtime failure, such as no matching activity or a security exception, becomes false.
     * Callers use the result to decide whether to wait for a permission result.
     */
    private boolean startSystemIntent(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private void recordChecks() {
        for (ConnectionPrerequisitesPolicy.Row row : rows) {
            boolean passed = ConnectionPrerequisitesPolicy.passes(route.code(), snapshot, row);
            String status = passed ? "granted" : "denied";
            // Permission rows log granted or denied, and condition rows log ready or blocked.
            // Example: a failing WLAN row logs SYSTEM_CHECK with wifi and blocked.
            if (!isPermission(row)) status = passed ? "ready" : "blocked";
            // put returns the previous status, so an unchanged status is skipped. The first status
            // seen for a row has a null previous value and is always logged.
            if (status.equals(recordedChecks.put(row, status))) continue;
            String target = isPermission(row) ? permissionName(row) : conditionName(row);
            // A row without an analytics name has its status stored but is not logged.
            if (target == null) continue;
            TransferAnalytics.record(this, isPermission(row)
                    ? TransferAnalytics.Event.PERMISSION_CHECK
                    : TransferAnalytics.Event.SYSTEM_CHECK, target, status);
        }
    }

    private void recordPermissionRequest(ConnectionPrerequisitesPolicy.Row row) {
        String target = permissionName(row);
        if (target != null) TransferAnalytics.record(this,
                TransferAnalytics.Event.PERMISSION_REQUEST, target);
    }

    private void recordPermissionResult(ConnectionPrerequisitesPolicy.Row row) {
        String target = permissionName(row);
        if (target == null) return;
        // Reads a fresh snapshot rather than the field, so the result reflects the state right
        // after the permission screen, before refreshRows replaces the field.
        ConnectionPrerequisitesPolicy.Snapshot current =
                ConnectionPrerequisiteSnapshotReader.read(this);
        TransferAnalytics.record(this, TransferAnalytics.Event.PERMISSION_RESULT, target,
                ConnectionPrerequisitesPolicy.passes(route.code(), current, row) ? "granted" : "denied");
    }

    private static boolean isPermission(ConnectionPrerequisitesPolicy.Row row) {
        return switch (row) {
            // ALLOW_HOTSPOT and OVERLAY count as permissions here, although they are granted on
            // settings screens rather than through requestPermissions.
            case LOCATION, NEARBY, ALLOW_HOTSPOT, OVERLAY, NOTIFICATION -> true;
            default -> false;
        };
    }

    private static String permissionName(ConnectionPrerequisitesPolicy.Row row) {
        return switch (row) {
            case LOCATION -> "location_permission";
            case NEARBY -> "nearby_permission";
            case ALLOW_HOTSPOT -> "write_settings";
            case OVERLAY -> "overlay";
            case NOTIFICATION -> "notification";
            default -> null;
        };
    }

    private static String conditionName(ConnectionPrerequisitesPolicy.Row row) {
        return switch (row) {
            case GPS -> "location_service";
            case BLUETOOTH -> "bluetooth";
            case WLAN -> "wifi";
            case CLOSE_HOTSPOT -> "hotspot_off";
            default -> null;
        };
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void registerSystemReceivers() {
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives -1, which matches neither branch, so such a broadcast is
                // ignored.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                if (state == WifiManager.WIFI_STATE_ENABLED) refreshRows();
                else if (state == WifiManager.WIFI_STATE_DISABLED
                        && route.code() != 2 && route.code() != 3) {
                    addFailingRow(ConnectionPrerequisitesPolicy.Row.WLAN);
                    refreshRows();
                }
            }
        };
        gpsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For route code 2 below Android 8, location provider changes are ignored;
                // bluetoothReceiver applies the same check.
                if (route.code() == 2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
                ConnectionPrerequisitesPolicy.Snapshot current =
                        ConnectionPrerequisiteSnapshotReader.read(ConnectionCheckActivity.this);
                // addFailingRow appends the row only if it is not already listed and still fails
                // the policy.
                if (!current.locationProviderEnabled()) {
                    addFailingRow(ConnectionPrerequisitesPolicy.Row.GPS);
                }
                refreshRows();
                // While this screen is behind the settings app, it is brought back to the front
                // as it is, with its code, entry and source.
                if (current.locationProviderEnabled() && paused) reenterWithoutExtras();
            }
        };
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (route.code() == 2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON) {
                    refreshRows();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    addFailingRow(ConnectionPrerequisitesPolicy.Row.BLUETOOTH);
                    refreshRows();
                }
            }
        };
        hotspotReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Hotspot state broadcasts are ignored below Android 8.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                // Hotspot on adds CLOSE_HOTSPOT. Hotspot off refreshes and, if the screen is
                // hidden behind settings, brings it back.
                if (state == AP_STATE_ENABLED) {
                    addFailingRow(ConnectionPrerequisitesPolicy.Row.CLOSE_HOTSPOT);
                    refreshRows();
                } else if (state == AP_STATE_DISABLED) {
                    refreshRows();
                    if (paused) reenterWithoutExtras();
                }
            }
        };
        // All four receivers live from onCreate to onDestroy, so they can call refreshRows while
        // the screen is paused or finishing.
        ContextCompat.registerReceiver(this, wifiReceiver,
                new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, gpsReceiver,
                new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, bluetoothReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, hotspotReceiver,
                new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        receiversRegistered = true;
    }

    private void addFailingRow(ConnectionPrerequisitesPolicy.Row row) {
        // The snapshot field is refreshed first, so both the pass check and the following
        // refreshRows see the current state. The contains check keeps each row listed only once.
        snapshot = ConnectionPrerequisiteSnapshotReader.read(this);
        if (!rows.contains(row) && !ConnectionPrerequisitesPolicy.passes(route.code(), snapshot, row)) {
            rows.add(row);
        }
    }

    private void reenterWithoutExtras() {
        // The intent carries no extras. It relies on the running instance being reordered to the
        // front; a newly created instance would read code -1 from the defaults in onCreate.
        startActivity(new Intent(this, ConnectionCheckActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    @Override
    protected void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // the flag guards the calls.
        if (receiversRegistered) {
            unregisterReceiver(wifiReceiver);
            unregisterReceiver(gpsReceiver);
            unregisterReceiver(bluetoothReceiver);
            unregisterReceiver(hotspotReceiver);
            receiversRegistered = false;
        }
        super.onDestroy();
    }
}
