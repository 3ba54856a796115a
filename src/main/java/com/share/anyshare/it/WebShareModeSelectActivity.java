/*
 * Lets the user choose hotspot or Wi-Fi web sharing and checks storage access, VPN state and a
 * connection checklist before opening that mode's screen. selectMode asks WebShareStorageGate
 * whether the mode can go on; if not, requestStorageAccess opens the all-files settings page, the
 * runtime write permission request or an app-settings prompt, as the gate decides. The answer
 * comes back through onActivityResult, onRequestPermissionsResult or onResume, each of which asks
 * the gate again and continues only with a non-null mode. Storage and VPN analytics are logged
 * only when the observed state changes.
 */
package com.share.anyshare.it;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.share.anyshare.it.ads.AdMobReturnInterstitial;
import com.share.anyshare.it.analytics.TransferAnalytics;
import com.share.anyshare.it.webshare.ConnectionPrerequisiteSnapshotReader;
import com.share.anyshare.it.webshare.ConnectionPrerequisitesPolicy;
import com.share.anyshare.it.webshare.VpnInterfaceProbe;
import com.share.anyshare.it.webshare.WebShareMode;
import com.share.anyshare.it.webshare.WebSharePreferences;
import com.share.anyshare.it.webshare.WebShareStorageGate;

public final class WebShareModeSelectActivity extends BaseActivity {
    /**
     * Read from the launching Intent and reduced to send, receive or unknown for click analytics.
     */
    static final String EXTRA_ANALYTICS_DIRECTION = "analytics_direction";

    private WebShareStorageGate storageGate;
    private WebSharePreferences preferences;
    /**
     * Set when a settings screen was launched for storage, so recordStorageResult logs exactly one
     * result on the next activity result or resume.
     */
    private boolean storageResultExpected;
    /**
     * Last storage and VPN states logged; null until the first check, which therefore always logs.
     */
    private Boolean recordedStorageState;
    private Boolean recordedVpnState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sl_web_activity_web_share);
        storageGate = new WebShareStorageGate();
        preferences = new WebSharePreferences(this);
        Toolbar toolbar = findViewById(R.id.sl_web_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.sl_web_ic_arrowleft);
            actionBar.setTitle(R.string.sl_web_menu_web_share);
        }
        AdMobReturnInterstitial.bindFinish(this, toolbar, "web_share_back");
        bindModeClicks(WebShareMode.HOTSPOT, R.id.sl_web_img_hotspot);
        bindModeClicks(WebShareMode.WIFI, R.id.sl_web_img_wifi);
    }

    private void bindModeClicks(WebShareMode mode, int viewId) {
        View view = findViewById(viewId);
        view.setOnClickListener(click -> selectMode(mode));
    }

    private void selectMode(WebShareMode mode) {
        String direction = getIntent().getStringExtra(
                EXTRA_ANALYTICS_DIRECTION);
        // Any other value, including a missing extra, is logged as unknown.
        if (!"send".equals(direction) && !"receive".equals(direction)) {
            direction = "unknown";
        }
        TransferAnalytics.record(this,
                mode == WebShareMode.HOTSPOT
                        ? TransferAnalytics.Event.WEB_HOTSPOT_CLICK
                        : TransferAnalytics.Event.WEB_WIFI_CLICK,
                direction);
        // A non-null result means current access suffices and the mode goes on at once; null means
        // access must be requested first, and the later callbacks ask the gate again.
        WebShareMode ready = storageGate.select(mode, Build.VERSION.SDK_INT,
                hasAllFilesAccess(), hasLegacyWritePermission());
        recordStorageCheck();
        if (ready != null) {
            continueSelectedMode(ready);
            return;
        }
        requestStorageAccess();
    }

    private void requestStorageAccess() {
        WebShareStorageGate.Request request = storageGate.requestAccess(
                Build.VERSION.SDK_INT,
                shouldShowRequestPermissionRationale(
                        permission.WRITE_EXTERNAL_STORAGE),
                preferences.legacyPermissionRequested());
        // The gate can ask to remember that the legacy permission was requested; the stored flag
        // feeds the next requestAccess call.
        if (request.markLegacyPermissionRequested()) {
            preferences.markLegacyPermissionRequested();
        }
        if (request.launch() == WebShareStorageGate.Launch.OPEN_ALL_FILES_SETTINGS) {
            openAllFilesSettings();
        } else if (request.launch() == WebShareStorageGate.Launch.REQUEST_WRITE_PERMISSION) {
            TransferAnalytics.record(this,
                    TransferAnalytics.Event.PERMISSION_REQUEST, "storage");
            // Request code 123 is matched in onRequestPermissionsResult.
            requestPermissions(
                    new String[]{ permission.WRITE_EXTERNAL_STORAGE }, 123);
        } else if (request.launch()
                == WebShareStorageGate.Launch.SHOW_LEGACY_SETTINGS_PROMPT) {
            showLegacySettingsPrompt();
        }
    }

    private void openAllFilesSettings() {
        TransferAnalytics.record(this,
                TransferAnalytics.Event.PERMISSION_REQUEST, "storage");
        // Tries the per-package all-files page first and falls back to the general list if no
        // activity handles it; if both fail nothing is launched and no result is expected. Request
        // code 245 is matched in onActivityResult.
        Intent specific = new Intent(
                "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setData(Uri.fromParts(
                        "package", getPackageName(), null));
        try {
            startActivityForResult(specific, 245);
            // Set only after a launch succeeds, so a failed launch logs no storage result.
            storageResultExpected = true;
        } catch (ActivityNotFoundException error) {
            try {
                startActivityForResult(new Intent(
                        "android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"),
                        245);
                storageResultExpected = true;
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /**
     * Dialog with a single set button, whose click tells the gate to await the settings result
     * before reopening the all-files page.
     */
    private void showSetOnlyPrompt() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.all_file_prompt);
        dialog.findViewById(R.id.set).setOnClickListener(view -> {
            dialog.dismiss();
            storageGate.awaitAllFilesSettings();
            openAllFilesSettings();
        });
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(null);
        // Leaves a 48 dp total margin, e.g. density 3.0 on a 1080 px wide screen gives 144 px and
        // a 936 px wide dialog.
        int marginPx = Math.round(48f
                * getResources().getDisplayMetrics().density);
        dialog.getWindow().setLayout(
                getResources().getDisplayMetrics().widthPixels - marginPx,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void showLegacySettingsPrompt() {
        new AlertDialog.Builder(this)
                .setMessage(R.string._sd_permission)
                .setPositiveButton(R.string.set, (dialog, which) ->
                        openApplicationSettings())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void openApplicationSettings() {
        TransferAnalytics.record(this,
                TransferAnalytics.Event.PERMISSION_REQUEST, "storage");
        Intent intent = new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts(
                        "package", getPackageName(), null));
        try {
            startActivity(intent);
            // This launch returns no activity result, so the result is logged when onResume sees
            // storageResultExpected.
            storageResultExpected = true;
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private boolean hasAllFilesAccess() {
        // isExternalStorageManager exists only from API 30, so the SDK check comes first and
        // short-circuits on older releases.
        return Build.VERSION.SDK_INT >= 30
                && Environment.isExternalStorageManager();
    }

    private boolean hasLegacyWritePermission() {
        return ContextCompat.checkSelfPermission(
                this, permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs once storage is settled; an active VPN shows a warning and does not continue from here.
     */
    private void continueSelectedMode(WebShareMode ready) {
        if (ready == null) return;
        boolean vpnActive = VpnInterfaceProbe.isVpnActive();
        recordVpnCheck(vpnActive);
        if (vpnActive) {
            showVpnGate();
        } else {
            dispatchModeAfterPrerequisites(ready);
        }
    }

    private void showVpnGate() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.webshare_vpn_warning)
                .setPositiveButton(R.string.webshare_vpn_set, (dialog, which) ->
                        openVpnSettings())
                .setNegativeButton(R.string.webshare_cancel, null)
                .show();
    }

    /**
     * Any RuntimeException from the launch, not only a missing activity, is swallowed.
     */
    private void openVpnSettings() {
        try {
            startActivity(new Intent("android.net.vpn.SETTINGS"));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * The checklist code for the mode and a snapshot of current device prerequisites decide
     * whether ConnectionCheckActivity runs first; it gets the code plus the entry, source and
     * scanner extras.
     */
    private void dispatchModeAfterPrerequisites(WebShareMode ready) {
        int code = ConnectionPrerequisitesPolicy.checklistCode(ready);
        if (ConnectionPrerequisitesPolicy.requiresChecklist(code,
                ConnectionPrerequisiteSnapshotReader.read(this))) {
            startActivity(new Intent(this, ConnectionCheckActivity.class)
                    .putExtra("code", code)
                    .putExtra(WebShareIntroActivity.EXTRA_ENTRY,
                            getIntent().getBooleanExtra(
                                    WebShareIntroActivity.EXTRA_ENTRY, false))
                    .putExtra(WebShareIntroActivity.EXTRA_SOURCE,
                            getIntent().getIntExtra(
                                    WebShareIntroActivity.EXTRA_SOURCE, 0))
                    .putExtra("com.share.anyshare.it.extra.WEB_FROM_SCANNER",
                            getIntent().getBooleanExtra(
                                    "com.share.anyshare.it.extra.WEB_FROM_SCANNER",
                                    false)));
        } else {
            openModeDestination(ready);
        }
    }

    private void openModeDestination(WebShareMode ready) {
        Intent destination;
        if (ready == WebShareMode.HOTSPOT) {
            destination = new Intent(this, WebShareActivity.class);
        } else if (ready == WebShareMode.WIFI) {
            destination = new Intent(this, WifiModeActivity.class);
        } else {
            // Any mode other than HOTSPOT or WIFI throws instead of opening a screen.
            throw new IllegalArgumentException(
                    "Unsupported Web Share mode: " + ready);
        }
        destination.putExtra(WebShareIntroActivity.EXTRA_ENTRY,
                        getIntent().getBooleanExtra(
                                WebShareIntroActivity.EXTRA_ENTRY, false))
                .putExtra(WebShareIntroActivity.EXTRA_SOURCE,
                        getIntent().getIntExtra(
                                WebShareIntroActivity.EXTRA_SOURCE, 0))
                .putExtra("com.share.anyshare.it.extra.WEB_FROM_SCANNER",
                        getIntent().getBooleanExtra(
                                "com.share.anyshare.it.extra.WEB_FROM_SCANNER", false));
        // A missing activity shows a toast and leaves this screen open.
        try {
            startActivity(destination);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, R.string.navigation_unavailable,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Success needs both RESULT_OK and all-files access actually held; either one alone counts
        // as not granted.
        if (requestCode == 245) {
            recordStorageResult();
            WebShareMode ready = storageGate.onAllFilesSettingsResult(
                    resultCode == Activity.RESULT_OK && hasAllFilesAccess());
            if (ready != null) continueSelectedMode(ready);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as when the request is interrupted, is ignored entirely.
        if (requestCode == 123 && grantResults.length != 0) {
            TransferAnalytics.record(this,
                    TransferAnalytics.Event.PERMISSION_RESULT, "storage",
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
                            ? "granted" : "denied");
            WebShareMode ready = storageGate
                    .onWritePermissionResult(grantResults[0]
                            == PackageManager.PERMISSION_GRANTED);
            if (ready != null) continueSelectedMode(ready);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume so returning from VPN settings logs a changed state.
        recordVpnCheck(VpnInterfaceProbe.isVpnActive());
        if (storageGate != null) {
            // On resume the gate decides whether to show the set-only prompt, continue with a
            // mode, or do nothing.
            WebShareStorageGate.Resume resume = storageGate.onResume(
                    Build.VERSION.SDK_INT, hasAllFilesAccess());
            // Logged before acting on the gate's answer, and only once per settings launch.
            if (storageResultExpected) recordStorageResult();
            if (resume.action() == WebShareStorageGate.ResumeAction.SHOW_SET_ONLY_PROMPT) {
                showSetOnlyPrompt();
            } else if (resume.action() == WebShareStorageGate.ResumeAction.CONTINUE) {
                continueSelectedMode(resume.mode());
            }
        }
    }

    /**
     * Logs the storage check only when the granted state differs from the last one logged, e.g.
     * two denied checks in a row log once.
     */
    private void recordStorageCheck() {
        boolean granted = WebShareStorageGate.hasAccess(
                Build.VERSION.SDK_INT, hasAllFilesAccess(),
                hasLegacyWritePermission());
        if (recordedStorageState != null
                && recordedStorageState == granted) return;
        recordedStorageState = granted;
        TransferAnalytics.record(this,
                TransferAnalytics.Event.PERMISSION_CHECK, "storage",
                granted ? "granted" : "denied");
    }

    /**
     * Consumes storageResultExpected, so whichever of onActivityResult and onResume runs first
     * logs the result and the other returns early.
     */
    private void recordStorageResult() {
        if (!storageResultExpected) return;
        storageResultExpected = false;
        boolean granted = WebShareStorageGate.hasAccess(
                Build.VERSION.SDK_INT, hasAllFilesAccess(),
                hasLegacyWritePermission());
        TransferAnalytics.record(this,
                TransferAnalytics.Event.PERMISSION_RESULT, "storage",
                granted ? "granted" : "denied");
    }

    /**
     * Same change-only logging as recordStorageCheck, with blocked for an active VPN and ready
     * otherwise.
     */
    private void recordVpnCheck(boolean active) {
        if (recordedVpnState != null
                && recordedVpnState == active) return;
        recordedVpnState = active;
        TransferAnalytics.record(this,
                TransferAnalytics.Event.SYSTEM_CHECK, "vpn",
                active ? "blocked" : "ready");
    }
}
