/*
 * Runs the checks a user must pass before the hotspot share page opens. start asks
 * InviteHotspotGate for one decision from the SDK level, permissions, location provider, existing
 * access point and write-settings access, then requests permissions, shows one of three dialogs,
 * or launches HotspotShareActivity. A permission result or a return from location settings calls
 * evaluate again, so the gate moves forward one blocker at a time. The two dialogs that send the
 * user to system settings have no return hook, so start must be called again after them.
 */
package com.share.anyshare.it.invite.hotspot;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.share.anyshare.it.HotspotShareActivity;
import com.share.anyshare.it.R;

import java.util.Map;

public final class InviteHotspotEntry {

    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Only nearby Wi-Fi must be granted: onPermissionResult ignores Bluetooth denials.
     */
    private static final String[] NEARBY_WIFI_PERMISSIONS = {
            Manifest.permission.NEARBY_WIFI_DEVICES,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    private final FragmentActivity owner;
    /**
     * Passed on unchanged to HotspotShareActivity as the boolean extra "entry".
     */
    private final boolean entry;
    private final ActivityResultLauncher<String[]> permissionLauncher;
    private final ActivityResultLauncher<Intent> gpsLauncher;
    /**
     * The dialog currently on screen; start does nothing while it is showing.
     */
    private AlertDialog dialog;
    /**
     * True from launching a permission request until its result arrives, so a repeated evaluate
     * cannot stack requests.
     */
    private boolean permissionRequestInFlight;

    /**
     * Both launchers are registered here, so an instance must be created before the activity
     * reaches STARTED, as the activity result API requires.
     */
    public InviteHotspotEntry(FragmentActivity owner, boolean entry) {
        this.owner = owner;
        this.entry = entry;
        permissionLauncher = owner.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::onPermissionResult);
        gpsLauncher = owner.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onGpsReturn());
    }

    public void start() {
        if (owner.isFinishing() || owner.isDestroyed() || dialog != null && dialog.isShowing()) {
            return;
        }
        evaluate();
    }

    private void evaluate() {
        if (owner.isFinishing() || owner.isDestroyed()) {
            return;
        }
        // Every input is read fresh on each pass, so a change made in system settings is seen on
        // the next call.
        InviteHotspotGate.Decision decision = InviteHotspotGate.decide(
                Build.VERSION.SDK_INT,
                nearbyWifiGranted(),
                locationGranted(),
                locationProviderEnabled(),
                HotspotOwnerFactory.existingHotspotEnabled(owner),
                Settings.System.canWrite(owner));
        switch (decision) {
            case REQUEST_NEARBY_WIFI:
                requestPermissions(NEARBY_WIFI_PERMISSIONS);
                break;
            case REQUEST_LOCATION:
                requestPermissions(LOCATION_PERMISSIONS);
                break;
            case SHOW_GPS_REQUIRED:
                showGpsDialog();
                break;
            case SHOW_EXISTING_HOTSPOT:
                showExistingHotspotDialog();
                break;
            case SHOW_WRITE_SETTINGS:
                showWriteSettingsDialog();
                break;
            case PROCEED:
                openHotspotPage();
                break;
            default:
                break;
        }
    }

    /**
     * On a launch failure the flag is cleared so a later start can request again; the failure
     * itself is swallowed.
     */
    private void requestPermissions(String[] permissions) {
        if (permissionRequestInFlight) {
            return;
        }
        permissionRequestInFlight = true;
        try {
            permissionLauncher.launch(permissions);
        } catch (RuntimeException failure) {
            permissionRequestInFlight = false;
        }
    }

    private void onPermissionResult(Map<String, Boolean> result) {
        permissionRequestInFlight = false;
        // An empty result, as after a cancelled request, or any denial other than Bluetooth ends
        // the flow without prompting again.
        if (result == null || result.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Boolean> granted : result.entrySet()) {
            if (Manifest.permission.BLUETOOTH_SCAN.equals(granted.getKey())
                    || Manifest.permission.BLUETOOTH_CONNECT.equals(granted.getKey())) {
                continue;
            }
            if (!Boolean.TRUE.equals(granted.getValue())) {
                return;
            }
        }
        // Every non-Bluetooth entry was granted, so the gate picks the next blocker, for example
        // the GPS dialog once location is granted while providers are off.
        evaluate();
    }

    /**
     * Not cancelable, so only the buttons close it; OK goes through gpsLauncher, which brings
     * control back to onGpsReturn.
     */
    private void showGpsDialog() {
        show(new AlertDialog.Builder(owner)
                .setMessage(R.string.invite_hotspot_gps_required)
                .setPositiveButton(R.string.invite_hotspot_ok, (candidate, which) -> openGpsSettings())
                .setNegativeButton(R.string.invite_hotspot_cancel, null)
                .setCancelable(false)
                .create());
    }

    /**
     * If no location settings screen can be opened the flow stops here with the dialog gone.
     */
    private void openGpsSettings() {
        try {
            gpsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (ActivityNotFoundException | SecurityException ignored) {
        }
    }

    private void onGpsReturn() {
        // On return from location settings the provider is rechecked, then the rest of the gate is
        // re-run.
        if (!owner.isFinishing() && !owner.isDestroyed()
                && InviteHotspotGate.continueAfterGpsReturn(locationProviderEnabled())) {
            evaluate();
        }
    }

    private void showExistingHotspotDialog() {
        show(new AlertDialog.Builder(owner)
                .setTitle(R.string.invite_hotspot_existing_title)
                .setMessage(R.string.invite_hotspot_existing_message)
                .setPositiveButton(R.string.invite_hotspot_open, (candidate, which) -> openHotspotSettings())
                .setNegativeButton(R.string.invite_hotspot_cancel, null)
                .setCancelable(false)
                .create());
    }

    private void showWriteSettingsDialog() {
        show(new AlertDialog.Builder(owner)
                .setTitle(R.string.invite_hotspot_write_settings_title)
                .setMessage(R.string.invite_hotspot_write_settings_message)
                .setPositiveButton(R.string.invite_hotspot_allow, (candidate, which) -> openWriteSettings())
                .setNegativeButton(R.string.invite_hotspot_cancel, null)
                .setCancelable(false)
                .create());
    }

    /**
     * The dismiss listener clears the field only if it still holds this dialog, so dismissing an
     * older dialog cannot clear a newer one.
     */
    private void show(AlertDialog shown) {
        dialog = shown;
        shown.setOnDismissListener(candidate -> {
            if (dialog == shown) {
                dialog = null;
            }
        });
        shown.show();
    }

    /**
     * The package URI opens the write-settings page for this app alone.
     */
    private void openWriteSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + owner.getPackageName()));
        try {
            owner.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
        }
    }

    /**
     * Tries the settings app's tethering screen by explicit component first, and falls back to the
     * general wireless settings if that cannot be started.
     */
    private void openHotspotSettings() {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setComponent(new ComponentName(
                        "com.android.settings", "com.android.settings.TetherSettings"));
        try {
            owner.startActivity(intent);
            return;
        } catch (ActivityNotFoundException | SecurityException ignored) {
        }
        try {
            owner.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        } catch (ActivityNotFoundException | SecurityException ignored) {
        }
    }

    private void openHotspotPage() {
        owner.startActivity(new Intent(owner, HotspotShareActivity.class)
                .putExtra("entry", entry));
    }

    /**
     * NEARBY_WIFI_DEVICES exists only from API 33, so earlier versions count it as granted.
     */
    private boolean nearbyWifiGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(owner, Manifest.permission.NEARBY_WIFI_DEVICES)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when both coarse and fine location are granted.
     */
    private boolean locationGranted() {
        return ContextCompat.checkSelfPermission(owner, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(owner, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Either the GPS or the network provider being on is enough; a missing service or a thrown
     * exception counts as off.
     */
    private boolean locationProviderEnabled() {
        LocationManager manager = (LocationManager) owner.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException unavailable) {
            return false;
        }
    }
}
