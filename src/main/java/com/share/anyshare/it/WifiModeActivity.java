/*
 * Walks the user through the Wi-Fi route of web sharing: it watches Wi-Fi broadcasts, reads the
 * device's DHCP IPv4 address once Wi-Fi is connected, starts the shared preparation session, shows
 * the ready URL, and opens the connected screen when a browser connects. A visit token from the
 * session ties this activity to one preparation, and most entry points call
 * finishIfExpiredPreparation first so that a superseded visit closes itself. onCreate begins or
 * restores the visit, and onResume re-probes the VPN, re-renders and attaches the session
 * listener. onPause detaches the listener and stops address polling, and onDestroy stops the
 * preparation when finishing without having routed onward.
 */
package com.share.anyshare.it;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.share.anyshare.it.analytics.TransferAnalytics;
import com.share.anyshare.it.webshare.VpnInterfaceProbe;
import com.share.anyshare.it.webshare.WebActivityIntents;
import com.share.anyshare.it.webshare.WebShareMode;
import com.share.anyshare.it.webshare.WebSharePreparationSession;
import com.share.anyshare.it.webshare.WifiWebSharePolicy;

public final class WifiModeActivity extends BaseActivity {
    /**
     * Default for getIntExtra, so a missing extra matches neither ENABLED nor DISABLED and the
     * broadcast is ignored.
     */
    private static final int WIFI_STATE_UNKNOWN = -1;
    /**
     * Bundle key for the visit token, so a recreated activity rejoins its existing visit instead
     * of beginning a new one.
     */
    private static final String STATE_PREPARATION_VISIT =
            "web_preparation_visit";

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single runnable instance, so removeCallbacks(addressPoll) cancels whatever poll is
     * pending; it is posted at once on connect and re-posted every 1000 ms while the address is
     * not yet usable.
     */
    private final Runnable addressPoll = this::refreshAddressAndSession;
    /**
     * Attached in onResume and detached in onPause, so session updates only reach a visible
     * activity.
     */
    private final WebSharePreparationSession.Listener sessionListener =
            new WebSharePreparationSession.Listener() {
                @Override
                public void onStateChanged(
                        WebSharePreparationSession.Snapshot snapshot) {
                    renderSession(snapshot);
                }

                @Override
                public void onBrowserConnected() {
                    openConnectedDestination();
                }
            };

    private boolean entry;
    private int source;
    private boolean fromScanner;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private TextView url;
    private TextView status;
    private View open;
    private ImageView statusIcon;
    private ProgressBar progress;
    private BroadcastReceiver wifiReceiver;
    private boolean receiverRegistered;

    private WebSharePreparationSession session;
    /**
     * Token from beginPreparationVisit; once the session stops recognising it,
     * finishIfExpiredPreparation closes this activity.
     */
    private String preparationVisit;
    /**
     * Id of the last browser connection successfully routed, saved across recreation so the same
     * connection is never routed twice.
     */
    private String handledBrowserConnection;
    /**
     * Dotted IPv4 string from the last read; cleared when Wi-Fi is off or disconnected, so a stale
     * address never feeds a URL.
     */
    private String currentAddress;
    private boolean resumed;
    private boolean vpnBlocked;
    private boolean exiting;
    /**
     * Set when a browser connected before a ready URL existed; renderSession retries the routing
     * once the URL appears.
     */
    private boolean browserConnectionPending;
    /**
     * True after navigating to the connected screen; it blocks repeat routing and keeps onDestroy
     * from stopping the preparation, and onResume resets it.
     */
    private boolean routed;
    private AlertDialog exitDialog;
    private AlertDialog vpnDialog;
    /**
     * Null means nothing has been recorded yet, so the first check always reaches analytics and
     * later ones only on a change.
     */
    private Boolean recordedVpnState;
    private Boolean recordedWifiState;

    private final BroadcastReceiver wifiReceiverImpl = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts while paused are dropped; onResume re-renders from current state, so none
            // are lost.
            if (!resumed || finishIfExpiredPreparation()) return;
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // Intermediate ENABLING and DISABLING states fall through both branches and change
                // nothing.
                int wifiState = intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE, WIFI_STATE_UNKNOWN);
                if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    renderWifiState(true);
                } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    renderWifiState(false);
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                renderNetworkState(readWifiNetworkInfo());
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sl_web_activity_wifi_mode);
        entry = getIntent().getBooleanExtra("entry", false);
        source = getIntent().getIntExtra("source", 0);
        fromScanner = getIntent().getBooleanExtra(
                "com.share.anyshare.it.extra.WEB_FROM_SCANNER", false);
        handledBrowserConnection = savedInstanceState == null
                ? null : savedInstanceState.getString("handled_browser_connection");
        session = WebSharePreparationSession.get(this);
        // A new visit begins only on first creation; after recreation the saved token is reused.
        preparationVisit = savedInstanceState == null
                ? session.beginPreparationVisit(WebShareMode.WIFI)
                : savedInstanceState.getString(STATE_PREPARATION_VISIT);
        // Returning here skips binding views and registering the receiver, which is why later
        // render methods null-check their views.
        if (finishIfExpiredPreparation()) return;
        wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        configureToolbar();
        bindViews();
        registerWifiReceiver();
        // Read here for the initial warning; onResume re-reads this flag and records the VPN
        // check for analytics.
        vpnBlocked = VpnInterfaceProbe.isVpnActive();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                showExitConfirmation();
            }
        });
        // Initial render, since no broadcast may arrive until the state next changes.
        renderWifiState(isWifiEnabled());
        renderNetworkState(readWifiNetworkInfo());
        if (vpnBlocked) showVpnWarning();
    }

    private void configureToolbar() {
        Toolbar toolbar = findViewById(R.id.sl_web_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.sl_web_ic_arrowleft);
            actionBar.setTitle(R.string.sl_web_wi_fi_mode);
        }
        toolbar.setNavigationContentDescription(
                androidx.appcompat.R.string.abc_action_bar_up_description);
        toolbar.setNavigationOnClickListener(v -> showExitConfirmation());
    }

    private void bindViews() {
        url = findViewById(R.id.sl_web_txt_download);
        status = findViewById(R.id.sl_web_txt_detail_open_wlan);
        open = findViewById(R.id.sl_web_txt_open);
        open.setOnClickListener(v -> openWifiPanel());
        statusIcon = findViewById(R.id.sl_web_imgChecked);
        progress = findViewById(R.id.sl_web_prg_load);
    }

    private void registerWifiReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        ContextCompat.registerReceiver(this, wifiReceiverImpl, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        wifiReceiver = wifiReceiverImpl;
        receiverRegistered = true;
    }

    private void renderWifiState(boolean enabled) {
        // Wi-Fi off passes null, which the policy treats as not connected.
        renderNetworkState(enabled ? readWifiNetworkInfo() : null);
    }

    private void renderNetworkState(@Nullable NetworkInfo networkInfo) {
        // Keeps the method harmless if it runs before bindViews has set the views.
        if (url == null || status == null || statusIcon == null) {
            return;
        }
        WifiWebSharePolicy.WifiStatus wifiStatus = WifiWebSharePolicy.wifiStatus(
                isWifiEnabled(), networkInfo != null && networkInfo.isConnected());
        // Recorded on every render, but recordWifiCheck only logs changes.
        recordWifiCheck(wifiStatus == WifiWebSharePolicy.WifiStatus.WIFI_CONNECTED);
        switch (wifiStatus) {
            case WIFI_CONNECTED:
                status.setText(R.string.sl_web_wi_fi_connected);
                statusIcon.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                open.setVisibility(View.GONE);
                url.setText(R.string.webshare_wifi_wait);
                // Removing before posting keeps repeated connected broadcasts from stacking
                // several polls.
                main.removeCallbacks(addressPoll);
                main.post(addressPoll);
                break;
            case WIFI_DISCONNECTED:
                // Clearing the address and pending flag here means a browser connection cannot be
                // routed to a URL from a network that is gone.
                currentAddress = null;
                browserConnectionPending = false;
                status.setText(R.string.sl_web_detail_open_wlan);
                statusIcon.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.GONE);
                open.setVisibility(View.VISIBLE);
                url.setText(R.string.webshare_wifi_wait);
                stopAddressPolling();
                break;
            case WIFI_OFF:
                currentAddress = null;
                browserConnectionPending = false;
                status.setText(R.string.sl_web_detail_open_wlan);
                statusIcon.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.GONE);
                open.setVisibility(View.VISIBLE);
                url.setText(R.string.webshare_wifi_wait);
                stopAddressPolling();
                break;
            default:
                break;
        }
    }

    private void openWifiPanel() {
        // From Android Q the in-app Wi-Fi panel is used; older versions open the full Wi-Fi
        // settings screen.
        Intent panel = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? ACTION_WIFI_PANEL : Settings.ACTION_WIFI_SETTINGS);
        try {
            startActivityForResult(panel, REQUEST_WIFI_PANEL);
        } catch (ActivityNotFoundException | SecurityException error) {
            // Fallback to plain Wi-Fi settings when the panel cannot start; a toast is the last
            // resort.
            try {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            } catch (ActivityNotFoundException | SecurityException fallbackError) {
                Toast.makeText(this, R.string.navigation_unavailable,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void refreshAddressAndSession() {
        if (!resumed || isFinishing() || isDestroyed()
                || exiting || finishIfExpiredPreparation()) return;
        // Cancels any queued poll so this run is the only one, and each retry below re-posts a
        // single delayed run.
        main.removeCallbacks(addressPoll);
        if (vpnBlocked) {
            url.setText(R.string.webshare_wifi_wait);
            return;
        }
        // Re-checked because a queued poll can run after Wi-Fi dropped.
        if (!isWifiEnabled() || !isWifiConnected()) {
            url.setText(R.string.webshare_wifi_wait);
            return;
        }
        currentAddress = currentIpv4Address();
        // While the policy says the address needs retrying (for example, null when DHCP has no
        // address yet), the URL shows the wait text and the poll repeats after 1 s until an
        // address appears or polling is cancelled by pause or disconnect.
        if (WifiWebSharePolicy.addressNeedsRetry(currentAddress)) {
            url.setText(R.string.webshare_wifi_wait);
            main.postDelayed(addressPoll, 1000L);
            return;
        }
        // Starts the session for this visit and renders its current snapshot directly instead of
        // waiting for a listener callback.
        session.ensureStarted(preparationVisit, source);
        renderSession(session.snapshot());
    }

    private void renderSession(@Nullable WebSharePreparationSession.Snapshot snapshot) {
        if (url == null || snapshot == null || finishIfExpiredPreparation()) {
            return;
        }
        // Checks run in order: VPN active, server failed, not yet listening, then URL readiness;
        // only the last shows a real address.
        if (vpnBlocked) {
            url.setText(R.string.webshare_wifi_wait);
            return;
        }
        if (snapshot.phase() == WebSharePreparationSession.Phase.FAILED) {
            url.setText(R.string.webshare_wifi_server_failed);
            return;
        }
        if (snapshot.phase() != WebSharePreparationSession.Phase.LISTENING) {
            url.setText(R.string.webshare_wifi_wait);
            return;
        }
        // The policy combines the address and the session's port; null means no usable URL yet.
        String address = WifiWebSharePolicy.readyUrl(
                currentAddress, true, snapshot.port());
        if (address == null) {
            url.setText(R.string.webshare_wifi_wait);
            if (WifiWebSharePolicy.addressNeedsRetry(currentAddress)) {
                main.postDelayed(addressPoll, 1000L);
            }
            return;
        }
        url.setText(address);
        // Completes a browser connection that arrived before the URL was ready.
        if (browserConnectionPending) openConnectedDestination();
    }

    private void openConnectedDestination() {
        if (!resumed || routed || exiting || isFinishing() || vpnBlocked
                || finishIfExpiredPreparation()) return;
        String browserConnectionId = session.browserConnectionId();
        // Skips when there is no connection, it was already routed, or Wi-Fi is no longer
        // connected.
        if (browserConnectionId == null || browserConnectionId.equals(handledBrowserConnection)
                || !isWifiEnabled() || !isWifiConnected()) return;
        WebSharePreparationSession.Snapshot snapshot = session.snapshot();
        if (snapshot.phase() != WebSharePreparationSession.Phase.LISTENING) return;
        String address = WifiWebSharePolicy.readyUrl(
                currentAddress, true, snapshot.port());
        if (address == null) {
            // Deferred rather than dropped; renderSession calls back here once readyUrl yields an
            // address.
            browserConnectionPending = true;
            return;
        }
        // The route depends on how many items this visit selected plus the entry, source and
        // scanner flags; WEB_TRANSFER picks the transfer form of the connected screen.
        WifiWebSharePolicy.Route route = WifiWebSharePolicy.route(
                session.selectedItemCountForVisit(preparationVisit),
                entry, source, fromScanner);
        // Set before startActivity so callbacks arriving meanwhile do not route again; reverted in
        // the catch so a later attempt can retry.
        routed = true;
        browserConnectionPending = false;
        Intent next = WebActivityIntents.connected(this,
                        route == WifiWebSharePolicy.Route.WEB_TRANSFER)
                .putExtra("entry", entry)
                .putExtra("action_", "ok")
                .putExtra("url", address)
                .putExtra("com.share.anyshare.it.extra.WEB_CONNECTION", browserConnectionId)
                .putExtra("type", 1);
        try {
            startActivity(next);
            // Recorded only after startActivity succeeds, so a failed launch leaves the connection
            // routable.
            handledBrowserConnection = browserConnectionId;
            if (route == WifiWebSharePolicy.Route.WEB_TRANSFER) {
                // Only the transfer route acknowledges the browser's transfer request.
                session.acknowledgeTransferRequest(browserConnectionId);
            }
        } catch (ActivityNotFoundException | SecurityException error) {
            routed = false;
            Toast.makeText(this, R.string.navigation_unavailable,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void showExitConfirmation() {
        // Prevents a second confirmation dialog from stacking on one already showing.
        if (exiting || isFinishing() || finishIfExpiredPreparation()
                || (exitDialog != null && exitDialog.isShowing())) return;
        exitDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.webshare_exit_title)
                .setMessage(R.string.webshare_exit_message)
                .setNegativeButton(R.string.webshare_cancel, null)
                .setPositiveButton(R.string.webshare_exit,
                        (dialog, which) -> exitPreparation())
                .create();
        // Clearing the field on dismiss lets the isShowing check above allow the next dialog.
        exitDialog.setOnDismissListener(dialog -> exitDialog = null);
        exitDialog.show();
    }

    private void exitPreparation() {
        if (exiting || finishIfExpiredPreparation()) return;
        // Set first so polls, broadcasts and session callbacks that arrive during teardown return
        // early.
        exiting = true;
        stopAddressPolling();
        TransferAnalytics.record(this, TransferAnalytics.Event.FLOW_EXIT,
                "web_prepare", "user_back",
                "no_observed_blocker", null, null,
                session.browserConnectionId(), 2L);
        // Whether the selection is cleared depends on the entry flag and source, per the policy.
        session.stopPreparation(preparationVisit,
                WifiWebSharePolicy.shouldClearSelectionOnExit(entry, source));
        // Policy decides from the entry flag whether to reopen MainActivity behind this finishing
        // screen.
        if (WifiWebSharePolicy.shouldReturnToMainOnExit(entry)) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    private void showVpnWarning() {
        if (vpnDialog != null && vpnDialog.isShowing()) return;
        vpnDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.webshare_vpn_warning)
                .setPositiveButton(R.string.webshare_vpn_set,
                        (dialog, which) -> openVpnSettings())
                .setNegativeButton(R.string.webshare_cancel, null)
                .create();
        vpnDialog.setOnDismissListener(dialog -> vpnDialog = null);
        vpnDialog.show();
    }

    private void openVpnSettings() {
        try {
            // Any runtime failure to open VPN settings is ignored; the warning dialog simply
            // closes.
            startActivity(new Intent("android.net.vpn.SETTINGS"));
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (exiting || finishIfExpiredPreparation()) return;
        resumed = true;
        // Reset so that, after returning from the connected screen, a new browser connection can
        // be routed.
        routed = false;
        // VPN state is re-probed on each resume; when active the URL stays on the wait text,
        // though the warning dialog is only shown from onCreate.
        vpnBlocked = VpnInterfaceProbe.isVpnActive();
        recordVpnCheck(vpnBlocked);
        if (session != null) renderWifiState(isWifiEnabled());
        // Attached after rendering, so the listener's first update follows the current Wi-Fi
        // state.
        if (session != null) session.addListener(sessionListener);
    }

    @Override
    protected void onPause() {
        // Cleared first so any poll or broadcast handled before teardown finishes returns early.
        resumed = false;
        stopAddressPolling();
        if (session != null) session.removeListener(sessionListener);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Saving the handled id keeps a recreated activity from reopening the connected screen for
        // the same connection.
        outState.putString("handled_browser_connection", handledBrowserConnection);
        outState.putString(STATE_PREPARATION_VISIT, preparationVisit);
        super.onSaveInstanceState(outState);
    }

    private boolean finishIfExpiredPreparation() {
        // A null session counts as valid; otherwise the session decides whether this visit is
        // still the current one.
        if (session == null || session.isPreparationVisit(preparationVisit)) {
            return false;
        }
        // Marks exiting, drops any pending route, stops polling and detaches before finishing,
        // then returns true so callers stop.
        exiting = true;
        browserConnectionPending = false;
        stopAddressPolling();
        session.removeListener(sessionListener);
        finish();
        return true;
    }

    private boolean isWifiEnabled() {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    private NetworkInfo readWifiNetworkInfo() {
        if (connectivityManager == null) return null;
        try {
            // A SecurityException yields null, which every caller treats as not connected.
            return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } catch (SecurityException error) {
            return null;
        }
    }

    private boolean isWifiConnected() {
        NetworkInfo networkInfo = readWifiNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Nullable
    private String currentIpv4Address() {
        if (wifiManager == null) return null;
        int address = 0;
        try {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null) address = dhcpInfo.ipAddress;
        } catch (SecurityException error) {
            return null;
        }
        // Zero means no DHCP address, reported as null so the retry policy can poll again.
        if (address == 0) return null;
        // DhcpInfo holds the address with the first octet in the lowest byte.
        return (address & 0xff) + "." + (address >> 8 & 0xff)
                + "." + (address >> 16 & 0xff)
                + "." + (address >> 24 & 0xff);
    }

    private void stopAddressPolling() {
        main.removeCallbacks(addressPoll);
    }

    @Override
    protected void onDestroy() {
        stopAddressPolling();
        // Covers finish paths other than exitPreparation; a routed activity leaves the preparation
        // running for the next screen.
        if (session != null && isFinishing() && !routed) {
            session.stopPreparation(preparationVisit,
                    WifiWebSharePolicy.shouldClearSelectionOnExit(entry, source));
        }
        if (session != null) session.removeListener(sessionListener);
        if (receiverRegistered) {
            // An IllegalArgumentException from an already unregistered receiver is ignored.
            try {
                unregisterReceiver(wifiReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            receiverRegistered = false;
            wifiReceiver = null;
        }
        if (exitDialog != null) {
            // The dismiss listener is removed first so dismissing during teardown does not run it.
            exitDialog.setOnDismissListener(null);
            exitDialog.dismiss();
            exitDialog = null;
        }
        if (vpnDialog != null) {
            vpnDialog.setOnDismissListener(null);
            vpnDialog.dismiss();
            vpnDialog = null;
        }
        super.onDestroy();
    }

    private void recordWifiCheck(boolean connected) {
        // Logs only changes: connected, connected, disconnected records two events.
        if (recordedWifiState != null && recordedWifiState == connected) return;
        recordedWifiState = connected;
        TransferAnalytics.record(this, TransferAnalytics.Event.SYSTEM_CHECK,
                "wifi", connected ? "ready" : "blocked");
    }

    /**
     * Same change-only recording as recordWifiCheck, with an active VPN logged as blocked.
     */
    private void recordVpnCheck(boolean active) {
        if (recordedVpnState != null && recordedVpnState == active) return;
        recordedVpnState = active;
        TransferAnalytics.record(this, TransferAnalytics.Event.SYSTEM_CHECK,
                "vpn", active ? "blocked" : "ready");
    }

    /**
     * Intent action for the Android Q Wi-Fi settings panel used by openWifiPanel.
     */
    private static final String ACTION_WIFI_PANEL = "android.settings.panel.action.WIFI";
    /**
     * Request code passed with the Wi-Fi panel launch.
     */
    private static final int REQUEST_WIFI_PANEL = 123;
}
