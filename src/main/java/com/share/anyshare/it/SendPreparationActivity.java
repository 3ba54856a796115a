/*
 * Checks the device prerequisites for a send or receive transfer and walks the user through the
 * unmet ones before moving on. The prerequisites are location permission and service, nearby
 * permissions, Bluetooth, Wi‑Fi, write settings, overlay, notifications and hotspot off.
 * readiness() recomputes the satisfied set from live system state, and refresh() applies it to the
 * row list, the Next button and auto-continue; refresh runs on create, resume, result return,
 * system broadcasts and a short hotspot poll. A row button calls resolve(), which launches one
 * permission request or settings screen at a time, tracked by inFlight and requesting until
 * returned() clears them. continueToScanner() either returns RESULT_OK for a check-only caller or
 * starts the next screen, and the static helpers expose the same checks to other code.
 */
package com.share.anyshare.it;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.share.anyshare.it.analytics.TransferAnalytics;
import com.share.anyshare.it.connection.permission.SendPreparationPolicy;
import com.share.anyshare.it.files.SenderSelectionTicket;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class SendPreparationActivity extends BaseActivity {
    /**
     * Intent extra keys: RECEIVE selects receive mode and its layout, and CHECK_ONLY makes a
     * successful check finish with RESULT_OK instead of starting the next screen.
     */
    static final String RECEIVE = "receive";
    static final String CHECK_ONLY = "check_only";
    /**
     * After each onResume, refresh may re-poll readiness up to 20 times at 500 ms while the
     * hotspot is still on, a window of about 20 × 500 ms = 10 s.
     */
    private static final long HOTSPOT_RECHECK_DELAY_MS = 500L;
    private static final int MAX_HOTSPOT_RECHECKS = 20;
    /**
     * SharedPreferences file that stores, per requirement name, whether a runtime permission
     * dialog has already been shown once; request() reads it.
     */
    private static final String PREFERENCES = "send_preparation_permissions";

    /**
     * Main-thread handler used for the coalesced state refresh and the delayed hotspot rechecks;
     * both are cancelled in stopObservingSystemState.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Requirements currently shown as rows, kept in enum declaration order by refresh and saved by
     * name across recreation.
     */
    private final List<SendPreparationPolicy.Requirement> rows = new ArrayList<>();
    /**
     * Fixed at creation from the RECEIVE extra; chooses between the two layouts and adapters.
     */
    private boolean receiveUi;
    /**
     * Set once the activity is handing off or finishing successfully; it blocks further refreshes
     * and keeps onDestroy from revoking the selection ticket.
     */
    private boolean continuing;
    private boolean showNext;
    /**
     * When true, refresh continues automatically; it is cleared as soon as any mandatory
     * requirement becomes unsatisfied.
     */
    private boolean bypass;
    /**
     * True while a permission dialog or settings screen launched from a row is open; it disables
     * the row buttons and Next and suppresses auto-continue and hotspot polling.
     */
    private boolean inFlight;
    /**
     * Mirrors the resumed lifecycle state; actions and refreshes triggered while paused are
     * ignored.
     */
    private boolean resumed;
    private boolean observing;
    private int hotspotRechecksRemaining;
    private boolean hotspotRecheckScheduled;
    /**
     * The requirement whose request is outstanding, used to show that row's progress spinner and
     * to log the permission result in returned().
     */
    private SendPreparationPolicy.Requirement requesting;
    private Set<SendPreparationPolicy.Requirement> satisfied =
            EnumSet.noneOf(SendPreparationPolicy.Requirement.class);
    /**
     * Last recorded readiness per analytics code, so each check is logged only when its value
     * changes; it is saved across recreation to avoid duplicate events after rotation.
     */
    private Bundle analyticsChecks = new Bundle();
    private RecyclerView.Adapter<?> adapter;
    private View next;
    /**
     * Posted from the broadcast receiver; it re-checks resumed because the post may run after
     * onPause.
     */
    private final Runnable stateRefresh = () -> {
        if (resumed) refresh();
    };
    private final Runnable hotspotRecheck = () -> {
        // Cleared first so the refresh below can schedule the next poll.
        hotspotRecheckScheduled = false;
        if (!resumed || hotspotRechecksRemaining <= 0) return;
        // Each poll consumes one unit of the budget that onResume resets to MAX_HOTSPOT_RECHECKS,
        // so polling stops after at most 20 runs per resume.
        hotspotRechecksRemaining--;
        refresh();
    };
    private final BroadcastReceiver stateObserver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!resumed) return;
            // Removing before posting coalesces a burst of system broadcasts into a single refresh
            // on the next main-loop turn.
            main.removeCallbacks(stateRefresh);
            main.post(stateRefresh);
        }
    };
    /**
     * Both launchers route every outcome, granted, denied or cancelled, to returned(), which
     * re-reads the real state rather than trusting the grant map or result code.
     */
    private final ActivityResultLauncher<String[]> permissions =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grants -> returned());
    private final ActivityResultLauncher<Intent> settings =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> returned());

    /**
     * Static readiness checks for callers outside this screen; each delegates to
     * SendPreparationPolicy.mandatoryReady over the same live readiness set this activity uses.
     */
    static boolean isReady(Context context) {
        return SendPreparationPolicy.mandatoryReady(readiness(context, false));
    }

    static boolean isReceiveReady(Context context) {
        return SendPreparationPolicy.mandatoryReady(readiness(context, true));
    }

    /**
     * Requires fine location plus every nearby permission for the running SDK; below Android 12
     * the nearby list is empty, so only location counts.
     */
    static boolean hasReceivePermissions(Context context) {
        if (!granted(context, Manifest.permission.ACCESS_FINE_LOCATION)) return false;
        for (String permission : nearbyPermissions()) if (!granted(context, permission)) return false;
        return true;
    }

    private boolean isReceiveMode() { return getIntent().getBooleanExtra(RECEIVE, false); }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Restores the analytics dedupe state before readiness is recomputed, so the refresh at
        // the end of onCreate does not re-log unchanged checks.
        if (state != null && state.getBundle("analytics_checks") != null)
            analyticsChecks = state.getBundle("analytics_checks");
        // Cancelled is the default result; only the check-only success path replaces it with
        // RESULT_OK.
        setResult(RESULT_CANCELED);
        receiveUi = isReceiveMode();
        // The satisfied set is never saved; it is always recomputed from the device because
        // permissions or settings may have changed while the activity was gone.
        satisfied = readiness(this, isReceiveMode());
        if (state == null) {
            // On a fresh start, bypass is set when the policy says no preparation screen is
            // needed, and then no rows are added, so refresh can continue straight away.
            bypass = !SendPreparationPolicy.shouldShowPreparation(satisfied);
            if (!bypass) rows.addAll(SendPreparationPolicy.initialRows(satisfied));
            showNext = SendPreparationPolicy.showNext(rows);
        } else {
            ArrayList<String> saved = state.getStringArrayList("rows");
            // Restores rows by enum name; unknown names are skipped through the caught
            // IllegalArgumentException, and duplicates are dropped.
            if (saved != null) for (String name : saved) {
                try {
                    SendPreparationPolicy.Requirement row =
                            SendPreparationPolicy.Requirement.valueOf(name);
                    if (!rows.contains(row)) rows.add(row);
                } catch (IllegalArgumentException ignored) {
                }
            }
            showNext = state.getBoolean("show_next");
            bypass = state.getBoolean("bypass");
            inFlight = state.getBoolean("in_flight");
            String name = state.getString("requesting");
            // An unrecognised saved name leaves requesting null, so no row shows a spinner.
            if (name != null) try {
                requesting = SendPreparationPolicy.Requirement.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                requesting = null;
            }
        }
        // The receive screen never lists the notification requirement, so it is removed here,
        // including from restored rows, and showNext is recomputed from what is left.
        if (receiveUi) {
            rows.remove(SendPreparationPolicy.Requirement.NOTIFICATION);
            showNext = SendPreparationPolicy.showNext(rows);
        }
        setContentView(receiveUi ? R.layout.sl_conn_receive_permission
                : R.layout.activity_connection_check_new);
        Toolbar toolbar = findViewById(receiveUi ? R.id.sl_conn_receive_permission_toolbar : R.id.toolbar);
        toolbar.setTitle(receiveUi ? R.string.sl_conn_permission_title : R.string.permission_required);
        toolbar.setNavigationIcon(R.drawable.ic_icon_back);
        toolbar.setNavigationContentDescription(
                androidx.appcompat.R.string.abc_action_bar_up_description);
        toolbar.setNavigationOnClickListener(v -> finish());
        RecyclerView list = findViewById(
                receiveUi ? R.id.sl_conn_receive_permission_list : R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = receiveUi ? new ReceiveRowsAdapter() : new RowsAdapter();
        list.setAdapter(adapter);
        if (!receiveUi) list.addItemDecoration(new RowDivider());
        // The bottom Next pane and its shadow are shown or hidden together, once at creation, from
        // showNext.
        View panel = findViewById(receiveUi ? R.id.sl_conn_receive_permission_next_pane : R.id.next_pane);
        View shadow = findViewById(receiveUi ? R.id.sl_conn_receive_permission_shadow : R.id.shadow);
        panel.setVisibility(showNext ? View.VISIBLE : View.GONE);
        shadow.setVisibility(showNext ? View.VISIBLE : View.GONE);
        next = findViewById(receiveUi ? R.id.sl_conn_receive_permission_next : R.id.next);
        next.setOnClickListener(v -> continueToScanner());
        // Populates the list from current readiness; auto-continue cannot fire yet because resumed
        // is still false until onResume.
        refresh();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Each resume grants a fresh budget of hotspot polls.
        hotspotRechecksRemaining = MAX_HOTSPOT_RECHECKS;
        // Registers for system state changes before refreshing, so a change that arrives during
        // the refresh still triggers another one.
        observeSystemState();
        refresh();
    }

    @Override protected void onPause() {
        // Both onPause and onStop stop observing; the second call finds observing false and only
        // clears the handler callbacks again.
        resumed = false;
        stopObservingSystemState();
        super.onPause();
    }

    @Override protected void onStop() {
        resumed = false;
        stopObservingSystemState();
        super.onStop();
    }

    private void observeSystemState() {
        // Idempotent because onResume calls this on every resume.
        if (observing) return;
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // The hotspot state action is given as a raw string, since it is not a public WifiManager
        // constant.
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        try {
            ContextCompat.registerReceiver(this, stateObserver, filter,
                    ContextCompat.RECEIVER_EXPORTED);
            observing = true;
        } catch (SecurityException ignored) {
            observing = false;
        }
    }

    private void stopObservingSystemState() {
        // Pending refreshes and polls are cancelled first and the poll budget is zeroed, so
        // nothing refreshes while the activity is not resumed.
        main.removeCallbacks(stateRefresh);
        main.removeCallbacks(hotspotRecheck);
        hotspotRecheckScheduled = false;
        hotspotRechecksRemaining = 0;
        if (!observing) return;
        observing = false;
        try {
            unregisterReceiver(stateObserver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Rows are saved by enum name and read back with valueOf in onCreate; requesting is saved
        // only when set, and the analytics bundle is copied.
        ArrayList<String> saved = new ArrayList<>();
        for (SendPreparationPolicy.Requirement row : rows) saved.add(row.name());
        state.putStringArrayList("rows", saved);
        state.putBoolean("show_next", showNext);
        state.putBoolean("bypass", bypass);
        state.putBoolean("in_flight", inFlight);
        if (requesting != null) state.putString("requesting", requesting.name());
        state.putBundle("analytics_checks", new Bundle(analyticsChecks));
        super.onSaveInstanceState(state);
    }

    private void returned() {
        // For permission requirements, the grant result is logged by re-reading readiness; for
        // example, granting only coarse location still logs denied, because LOCATION_PERMISSION is
        // satisfied only by fine location.
        if (requesting != null && isPermission(requesting))
            TransferAnalytics.record(this, TransferAnalytics.Event.PERMISSION_RESULT,
                    TransferAnalytics.code(requesting),
                    readiness(this, isReceiveMode()).contains(requesting) ? "granted" : "denied");
        // Clearing these before refresh re-enables the buttons and allows auto-continue.
        inFlight = false;
        requesting = null;
        refresh();
    }

    private void refresh() {
        // Does nothing before onCreate has built the adapter, while finishing, or after the
        // hand-off has started.
        if (adapter == null || isFinishing() || continuing) return;
        satisfied = readiness(this, isReceiveMode());
        recordChecks();
        // Every mandatory requirement that has become unsatisfied is appended as a row, even one
        // not shown at first, and bypass is cleared so the user has to deal with it; satisfied
        // rows stay listed with a check mark.
        for (SendPreparationPolicy.Requirement row : SendPreparationPolicy.Requirement.values())
            if (!row.optional() && !satisfied.contains(row) && !rows.contains(row)) {
                rows.add(row);
                bypass = false;
            }
        // Enums sort by declaration order, so appended rows take their fixed position in the list.
        Collections.sort(rows);
        adapter.notifyDataSetChanged();
        // Next is enabled only when nothing is in flight and the policy's canContinue accepts the
        // satisfied set.
        next.setEnabled(!inFlight && SendPreparationPolicy.canContinue(satisfied));
        // Auto-continue runs only while resumed and idle, either because the screen was bypassed
        // or because the policy judges the current rows complete.
        if (resumed && !inFlight && (bypass || SendPreparationPolicy.shouldAutoContinue(rows, satisfied)))
            continueToScanner();
        scheduleHotspotRecheck();
    }

    private void recordChecks() {
        // Logs the requirements that apply to this mode and SDK; receive mode below Android 8.0
        // also logs location permission, location service and Wi‑Fi.
        EnumSet<SendPreparationPolicy.Requirement> checks =
                EnumSet.copyOf(SendPreparationPolicy.applicableRequirements(
                        isReceiveMode(), Build.VERSION.SDK_INT));
        if (isReceiveMode() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            Collections.addAll(checks,
                    SendPreparationPolicy.Requirement.LOCATION_PERMISSION,
                    SendPreparationPolicy.Requirement.LOCATION_SERVICE,
                    SendPreparationPolicy.Requirement.WIFI);
        for (SendPreparationPolicy.Requirement requirement : checks) {
            String code = TransferAnalytics.code(requirement);
            boolean ready = satisfied.contains(requirement);
            // Skips a code whose last recorded value is unchanged; a requirement is logged again
            // only when its readiness flips.
            if (analyticsChecks.containsKey(code) && analyticsChecks.getBoolean(code) == ready) continue;
            analyticsChecks.putBoolean(code, ready);
            // Permission requirements are logged as PERMISSION_CHECK with granted or denied; the
            // system toggles are logged as SYSTEM_CHECK with ready or blocked.
            if (isPermission(requirement))
                TransferAnalytics.record(this, TransferAnalytics.Event.PERMISSION_CHECK, code,
                        ready ? "granted" : "denied");
            else TransferAnalytics.record(this, TransferAnalytics.Event.SYSTEM_CHECK, code,
                    ready ? "ready" : "blocked");
        }
    }

    /**
     * Five requirements are permissions granted by the user; location service, Wi‑Fi, Bluetooth
     * and hotspot-off are device settings, which changes their analytics event type and whether a
     * request is logged in openSettings.
     */
    private static boolean isPermission(SendPreparationPolicy.Requirement requirement) {
        return switch (requirement) {
            case LOCATION_PERMISSION, NEARBY_PERMISSION, WRITE_SETTINGS, OVERLAY, NOTIFICATION -> true;
            default -> false;
        };
    }

    private void scheduleHotspotRecheck() {
        // Polling stops, and any pending poll is cancelled, once the hotspot is off, or while the
        // activity is paused, busy, handing off or finishing.
        if (!resumed || inFlight || continuing || isFinishing()
                || satisfied.contains(SendPreparationPolicy.Requirement.HOTSPOT_OFF)) {
            main.removeCallbacks(hotspotRecheck);
            hotspotRecheckScheduled = false;
            return;
        }
        // At most one poll is pending at a time, and none is scheduled once the budget is used up.
        if (!hotspotRecheckScheduled && hotspotRechecksRemaining > 0) {
            hotspotRecheckScheduled = true;
            main.postDelayed(hotspotRecheck, HOTSPOT_RECHECK_DELAY_MS);
        }
    }

    private void continueToScanner() {
        // The same guards as resolve, so a Next tap, an auto-continue or a repeat call during a
        // hand-off cannot start a second transition.
        if (!resumed || inFlight || continuing || isFinishing()) return;
        // Readiness is re-read at the moment of continuing; if the state changed after the last
        // refresh, it refreshes instead of leaving.
        satisfied = readiness(this, isReceiveMode());
        if (!SendPreparationPolicy.canContinue(satisfied)) {
            refresh();
            return;
        }
        // Set before finishing on both paths so onDestroy treats this as a successful hand-off and
        // keeps the selection ticket.
        continuing = true;
        if (getIntent().getBooleanExtra(CHECK_ONLY, false)) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        try {
            // Starts WaitingActivity in receive mode or SendConnectionActivity for sending,
            // copying the entry flag and the selection ticket extra. FLAG_ACTIVITY_FORWARD_RESULT
            // hands this activity's result target to the new screen, so the original caller gets
            // that screen's result.
            startActivity(new Intent(this,
                    isReceiveMode() ? WaitingActivity.class : SendConnectionActivity.class)
                    .putExtra("entry", getIntent().getBooleanExtra("entry", false))
                    .putExtra("com.share.anyshare.it.extra.SENDER_SELECTION_TICKET", getIntent()
                            .getStringExtra("com.share.anyshare.it.extra.SENDER_SELECTION_TICKET"))
                    .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            finish();
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // If the next screen cannot be started, continuing is reset so the user can retry, and
            // a toast is shown.
            continuing = false;
            unavailable();
        }
    }

    @Override protected void onDestroy() {
        // The selection ticket is revoked only when the activity is really closing without a
        // hand-off, such as back, the toolbar or a failed start; it is kept on recreation and on
        // successful continuation.
        if (isFinishing() && !continuing)
            SenderSelectionTicket.revoke(getIntent()
                    .getStringExtra("com.share.anyshare.it.extra.SENDER_SELECTION_TICKET"));
        super.onDestroy();
    }

    private void resolve(SendPreparationPolicy.Requirement requirement) {
        // Ignored while paused, while another request is outstanding, or during the hand-off.
        if (!resumed || inFlight || continuing || isFinishing()) return;
        Set<SendPreparationPolicy.Requirement> current = readiness(this, isReceiveMode());
        // A row tapped after its requirement was met elsewhere just refreshes, with no request.
        if (current.contains(requirement)) {
            refresh();
            return;
        }
        requesting = requirement;
        switch (requirement) {
            // Coarse and fine location are requested together, though readiness counts only fine
            // location.
            case LOCATION_PERMISSION -> request(requirement, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION});
            case NEARBY_PERMISSION -> request(requirement, nearbyPermissions());
            case WRITE_SETTINGS -> openSettings(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
            case OVERLAY -> openSettings(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            case NOTIFICATION -> {
                // Below Android 13 there is no notification runtime permission, so the request is
                // completed right away through returned().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    request(requirement, new String[]{Manifest.permission.POST_NOTIFICATIONS});
                else returned();
            }
            case LOCATION_SERVICE -> openSettings(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            case WIFI -> openSettings(new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? Settings.Panel.ACTION_WIFI : Settings.ACTION_WIFI_SETTINGS));
            case BLUETOOTH -> {
                // On Android 12 and later, Bluetooth settings are of no use without
                // BLUETOOTH_CONNECT, so the nearby permissions are requested first and requesting
                // is switched to NEARBY_PERMISSION, which moves the spinner and the result log to
                // that row.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && !granted(this, Manifest.permission.BLUETOOTH_CONNECT)) {
                    requesting = SendPreparationPolicy.Requirement.NEARBY_PERMISSION;
                    request(SendPreparationPolicy.Requirement.NEARBY_PERMISSION, nearbyPermissions());
                } else openSettings(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
            // Hotspot settings are opened through a raw settings action string.
            case HOTSPOT_OFF -> openSettings(new Intent("android.settings.TETHER_SETTINGS"));
        }
    }

    private void request(SendPreparationPolicy.Requirement requirement, String[] requested) {
        // An empty permission list, as with nearby permissions below Android 12, finishes the
        // request at once through returned().
        if (requested.length == 0) {
            returned();
            return;
        }
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // On a repeat request, if any needed permission is still denied and no rationale would be
        // shown, the dialog would not appear, so the app details screen is opened instead.
        if (preferences.getBoolean(requirement.name(), false)) {
            // Asked before and the system no longer shows the dialog: send the user to app settings.
            for (String permission : requested)
                if (!granted(this, permission) && !shouldShowRequestPermissionRationale(permission)) {
                    openSettings(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName())));
                    return;
                }
        }
        // The asked-before flag is written before the dialog opens, so the next request for the
        // same requirement takes the settings path above when the system would no longer show the
        // dialog.
        preferences.edit().putBoolean(requirement.name(), true).apply();
        inFlight = true;
        // Refreshing after setting inFlight disables the buttons and shows this row's spinner
        // while the dialog is open.
        refresh();
        TransferAnalytics.record(this, TransferAnalytics.Event.PERMISSION_REQUEST,
                TransferAnalytics.code(requirement));
        try {
            permissions.launch(requested);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // If the launch fails, the request state is rolled back and the UI is refreshed so the
            // row becomes tappable again.
            inFlight = false;
            requesting = null;
            unavailable();
            refresh();
        }
    }

    private void openSettings(Intent intent) {
        inFlight = true;
        refresh();
        // Settings screens opened for a permission requirement, such as write settings, overlay or
        // the app details fallback, are logged as permission requests; device-toggle screens are
        // not.
        if (requesting != null && isPermission(requesting))
            TransferAnalytics.record(this, TransferAnalytics.Event.PERMISSION_REQUEST,
                    TransferAnalytics.code(requesting));
        try {
            settings.launch(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            inFlight = false;
            requesting = null;
            unavailable();
            refresh();
        }
    }

    private void unavailable() { Toast.makeText(this, R.string.navigation_unavailable, Toast.LENGTH_SHORT).show(); }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The nearby permission set depends on the SDK: Android 13 and later adds NEARBY_WIFI_DEVICES
     * to BLUETOOTH_SCAN and BLUETOOTH_CONNECT, Android 12 uses only the two Bluetooth ones, and
     * older versions need none.
     */
    private static String[] nearbyPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return new String[]{Manifest.permission.NEARBY_WIFI_DEVICES,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        return new String[0];
    }

    /**
     * Builds the satisfied set from live device state, then passes it through
     * SendPreparationPolicy.normalizeForRuntimeBackend for the mode and SDK; the policy's result,
     * not the raw set, is what callers see.
     */
    private static Set<SendPreparationPolicy.Requirement> readiness(Context context, boolean receiveMode) {
        EnumSet<SendPreparationPolicy.Requirement> ready = EnumSet.noneOf(SendPreparationPolicy.Requirement.class);
        if (granted(context, Manifest.permission.ACCESS_FINE_LOCATION))
            ready.add(SendPreparationPolicy.Requirement.LOCATION_PERMISSION);
        LocationManager manager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        // Location service counts as on when either the GPS or the network provider is enabled; a
        // runtime failure while querying leaves it unsatisfied.
        if (manager != null) try {
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                ready.add(SendPreparationPolicy.Requirement.LOCATION_SERVICE);
        } catch (RuntimeException ignored) {
        }
        // Starts true, so with an empty permission list below Android 12, NEARBY_PERMISSION is
        // always satisfied.
        boolean nearby = true;
        for (String permission : nearbyPermissions()) nearby &= granted(context, permission);
        if (nearby) ready.add(SendPreparationPolicy.Requirement.NEARBY_PERMISSION);
        if (bluetoothReady(context)) ready.add(SendPreparationPolicy.Requirement.BLUETOOTH);
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager != null) try {
            if (wifiManager.isWifiEnabled()) ready.add(SendPreparationPolicy.Requirement.WIFI);
        } catch (SecurityException ignored) {
        }
        if (Settings.System.canWrite(context)) ready.add(SendPreparationPolicy.Requirement.WRITE_SETTINGS);
        // Any failure to read the hotspot state reads as off, which marks HOTSPOT_OFF satisfied.
        if (!hotspotEnabled(wifiManager)) ready.add(SendPreparationPolicy.Requirement.HOTSPOT_OFF);
        // Overlay is treated as granted below Android 10 and notifications below Android 13, so
        // those requirements never block on older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(context))
            ready.add(SendPreparationPolicy.Requirement.OVERLAY);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || granted(context, Manifest.permission.POST_NOTIFICATIONS))
            ready.add(SendPreparationPolicy.Requirement.NOTIFICATION);
        return SendPreparationPolicy.normalizeForRuntimeBackend(
                receiveMode, Build.VERSION.SDK_INT, ready);
    }

    private static boolean bluetoothReady(Context context) {
        // A device without Bluetooth hardware or adapter counts as ready, so it never blocks on
        // Bluetooth.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) return true;
        try {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null) return true;
            String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH;
            // Needs both the connect permission for the SDK and an enabled adapter; a
            // SecurityException while checking counts as not ready.
            return granted(context, permission) && adapter.isEnabled();
        } catch (SecurityException ignored) {
            return false;
        }
    }

    // isWifiApEnabled is a hidden WifiManager method, so it is looked up reflectively.
    private static boolean hotspotEnabled(WifiManager wifiManager) {
        // Below Android 8.0, or without a WifiManager, the hotspot is reported as off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || wifiManager == null) return false;
        try {
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            // Only a true Boolean result counts as enabled; null or any exception from the lookup
            // or the call gives false.
            return Boolean.TRUE.equals(method.invoke(wifiManager));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private int dp(int value) {
        // Converts density-independent pixels to whole pixels; for example, at density 2.75,
        // dp(16) = round(44.0) = 44.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The string resource ids for a receive-screen row's title, description and action label.
     */
    private record ReceivePresentation(int title, int description, int action) {
    }

    private static ReceivePresentation receivePresentation(
            SendPreparationPolicy.Requirement requirement) {
        // The switch has no default, so every Requirement constant must have a case here or the
        // switch expression will not compile.
        return switch (requirement) {
            case LOCATION_PERMISSION -> new ReceivePresentation(
                    R.string.sl_conn_permission_location_title,
                    R.string.sl_conn_permission_location_description,
                    R.string.sl_conn_action_open);
            case NEARBY_PERMISSION -> new ReceivePresentation(
                    R.string.sl_conn_permission_nearby_title,
                    R.string.sl_conn_permission_nearby_description,
                    R.string.sl_conn_action_open);
            case WRITE_SETTINGS -> new ReceivePresentation(
                    R.string.sl_conn_permission_write_settings_title,
                    R.string.sl_conn_permission_write_settings_description,
                    R.string.sl_conn_action_allow);
            case OVERLAY -> new ReceivePresentation(R.string.sl_conn_permission_overlay_title,
                    R.string.sl_conn_permission_overlay_description, R.string.sl_conn_action_allow);
            case NOTIFICATION -> new ReceivePresentation(
                    R.string.sl_conn_permission_notification_title,
                    R.string.sl_conn_permission_notification_description,
                    R.string.sl_conn_action_allow);
            case LOCATION_SERVICE -> new ReceivePresentation(
                    R.string.sl_conn_permission_location_service_title,
                    R.string.sl_conn_permission_location_service_description,
                    R.string.sl_conn_action_open);
            case WIFI -> new ReceivePresentation(R.string.sl_conn_permission_wifi_title,
                    R.string.sl_conn_permission_wifi_description, R.string.sl_conn_action_open);
            case BLUETOOTH -> new ReceivePresentation(R.string.sl_conn_permission_bluetooth_title,
                    R.string.sl_conn_permission_bluetooth_description,
                    R.string.sl_conn_action_open);
            case HOTSPOT_OFF -> new ReceivePresentation(
                    R.string.sl_conn_permission_hotspot_off_title,
                    R.string.sl_conn_permission_hotspot_off_description,
                    R.string.sl_conn_action_close);
        };
    }

    private final class RowsAdapter extends RecyclerView.Adapter<RowHolder> {
        @NonNull @Override public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            return new RowHolder(getLayoutInflater().inflate(R.layout.permission_item_layout, parent, false));
        }

        @Override public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            SendPreparationPolicy.Requirement requirement = rows.get(position);
            int title, description, icon, action;
            // The default branch covers NOTIFICATION and gives it the notification strings and
            // icon.
            switch (requirement) {
                case LOCATION_PERMISSION -> {
                    title = R.string.allow_loc_title; description = R.string.location_des_new;
                    icon = R.drawable.location; action = R.string.allow;
                }
                case NEARBY_PERMISSION -> {
                    title = R.string.nearby_title; description = R.string.nearby_des;
                    icon = R.drawable.nearby; action = R.string.allow;
                }
                case WRITE_SETTINGS -> {
                    title = R.string.open_hot_perm_title; description = R.string.open_hot_perm_des;
                    icon = R.drawable.ap; action = R.string.allow;
                }
                case OVERLAY -> {
                    title = R.string.overlay_title; description = R.string.overlay_des;
                    icon = R.drawable.over; action = R.string.allow;
                }
                case LOCATION_SERVICE -> {
                    title = R.string.open_loc_service; description = R.string.open_loc_service_des;
                    icon = R.drawable.gps; action = R.string.open;
                }
                case WIFI -> {
                    title = R.string.open_wlan; description = R.string.open_wlan_des;
                    icon = R.drawable.wifi; action = R.string.open;
                }
                case BLUETOOTH -> {
                    title = R.string.open_blue; description = R.string.perm_blue_des;
                    icon = R.drawable.bluetooth; action = R.string.open;
                }
                case HOTSPOT_OFF -> {
                    title = R.string.close_hot_title; description = R.string.close_hot_des;
                    icon = R.drawable.ap; action = R.string.close;
                }
                default -> {
                    title = R.string.notification; description = R.string.noti_des;
                    icon = R.drawable.notifications; action = R.string.allow;
                }
            }
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(title);
            TextView subtitle = holder.itemView.findViewById(R.id.subtitle);
            if (requirement == SendPreparationPolicy.Requirement.OVERLAY) {
                // The overlay description is formatted with an accent string, and that substring
                // is then bolded and recoloured; if the accent is not found in the text, the plain
                // formatted string is shown.
                String accent = getString(R.string.overlay_des_param);
                String text = getString(R.string.overlay_des, accent);
                SpannableString highlighted = new SpannableString(text);
                int start = text.indexOf(accent);
                if (start >= 0) {
                    highlighted.setSpan(new ForegroundColorSpan(0x91000000), start,
                            start + accent.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                    highlighted.setSpan(new StyleSpan(Typeface.BOLD), start,
                            start + accent.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                subtitle.setText(highlighted);
            } else subtitle.setText(description);
            ((ImageView) holder.itemView.findViewById(R.id.number)).setImageResource(icon);
            // A satisfied row shows the check mark and hides its button and spinner. The row being
            // requested hides its button and shows the spinner. Any other row shows its button,
            // disabled while a request is in flight.
            boolean ready = satisfied.contains(requirement),
                    requestingRow = inFlight && requesting == requirement;
            holder.itemView.findViewById(R.id.right_icon).setVisibility(ready ? View.VISIBLE : View.INVISIBLE);
            TextView button = holder.itemView.findViewById(R.id.button);
            button.setText(action);
            button.setVisibility(ready || requestingRow ? View.GONE : View.VISIBLE);
            button.setEnabled(!inFlight);
            // The listener is rebound on each bind so a recycled view always resolves the
            // requirement now at its position.
            button.setOnClickListener(v -> resolve(requirement));
            holder.itemView.findViewById(R.id.progress).setVisibility(
                    ready || !requestingRow ? View.GONE : View.VISIBLE);
        }

        @Override public int getItemCount() { return rows.size(); }
    }

    private static final class RowHolder extends RecyclerView.ViewHolder {
        RowHolder(@NonNull View itemView) { super(itemView); }
    }

    private final class ReceiveRowsAdapter
            extends RecyclerView.Adapter<ReceiveRowHolder> {

        @NonNull @Override public ReceiveRowHolder onCreateViewHolder(
                @NonNull ViewGroup parent, int viewType) {
            return new ReceiveRowHolder(getLayoutInflater().inflate(
                    R.layout.sl_conn_receive_permission_item, parent, false));
        }

        @Override public void onBindViewHolder(
                @NonNull ReceiveRowHolder holder, int position) {
            SendPreparationPolicy.Requirement requirement = rows.get(position);
            ReceivePresentation text = receivePresentation(requirement);
            boolean ready = satisfied.contains(requirement);
            boolean requestingRow = inFlight && requesting == requirement;
            // Rows are numbered from their current list position, so the first row shows step 1
            // and the third shows step 3, and numbers shift when refresh inserts a row.
            holder.number.setText(getString(R.string.sl_conn_step_number, position + 1));
            holder.title.setText(text.title());
            holder.description.setText(text.description());
            holder.selected.setVisibility(ready ? View.VISIBLE : View.INVISIBLE);
            holder.action.setText(text.action());
            holder.action.setVisibility(ready || requestingRow ? View.GONE : View.VISIBLE);
            holder.action.setEnabled(!inFlight);
            holder.action.setOnClickListener(v -> resolve(requirement));
            holder.progress.setVisibility(ready || !requestingRow ? View.GONE : View.VISIBLE);
        }

        @Override public int getItemCount() { return rows.size(); }
    }

    /**
     * Caches the row's child views once per holder so binding does not look them up again.
     */
    private static final class ReceiveRowHolder
            extends RecyclerView.ViewHolder {
        final TextView number;
        final TextView title;
        final TextView description;
        final TextView action;
        final ImageView selected;
        final ProgressBar progress;

        ReceiveRowHolder(@NonNull View item) {
            super(item);
            number = item.findViewById(R.id.sl_conn_receive_permission_item_number);
            title = item.findViewById(R.id.sl_conn_receive_permission_item_title);
            description = item.findViewById(R.id.sl_conn_receive_permission_item_description);
            action = item.findViewById(R.id.sl_conn_receive_permission_item_action);
            selected = item.findViewById(R.id.sl_conn_receive_permission_item_selected);
            progress = item.findViewById(R.id.sl_conn_receive_permission_item_progress);
        }
    }

    private final class RowDivider extends RecyclerView.ItemDecoration {
        private final Paint paint = new Paint();

        RowDivider() { paint.setColor(0xFFEEEEEE); }

        @Override public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                             @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Every row except the last gets a 1 dp bottom gap for the divider; a view with no
            // adapter position, such as one being removed, gets none.
            outRect.bottom = position < 0 || position >= rows.size() - 1 ? 0 : dp(1);
        }

        @Override public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent,
                                     @NonNull RecyclerView.State state) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View view = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(view);
                // Skips the last row and views that have no adapter position, matching the offsets
                // above.
                if (position < 0 || position >= rows.size() - 1) continue;
                // Adding translationY keeps the divider attached to its row while item animations
                // move it.
                float top = view.getBottom() + view.getTranslationY();
                // Each divider runs from 48 dp in from the left to 16 dp short of the right edge
                // and is 1 dp tall.
                canvas.drawRect(dp(48), top, parent.getWidth() - dp(16),
                        top + dp(1), paint);
            }
        }
    }
}
