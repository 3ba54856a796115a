/*
 * Asks for storage access as the last startup gate and continues through StartupFlow as soon as
 * StartupFlow.storageReady reports it granted. From API 30 it sends the user to the system
 * all-files access screen; below that it requests READ and WRITE external storage at runtime,
 * switching to app settings once the system will no longer show the dialog. Creation, each resume
 * and every return from a launched screen re-check the grant.
 */
package com.share.anyshare.it.startup;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.share.anyshare.it.BaseActivity;
import com.share.anyshare.it.R;

public final class StoragePermissionActivity extends BaseActivity {
    /**
     * Both launchers are registered as fields so registration happens before the activity starts,
     * as the Activity Result API requires; returning from any settings screen re-checks access.
     */
    private final ActivityResultLauncher<Intent> settings = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> checkPermission());
    private final ActivityResultLauncher<String[]> legacy = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), granted -> {
                if (!checkPermission()) showRecovery();
            });
    private boolean navigating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Already granted: checkPermission has started the hand-off, so no layout is set.
        if (checkPermission()) return;
        setContentView(R.layout.sl_start_activity_permission);
        findViewById(R.id.sl_start_btn_got_it).setOnClickListener(v -> requestAccess());
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPermission();
    }

    private boolean checkPermission() {
        if (!StartupFlow.storageReady(this)) return false;
        // onCreate, onResume and the result callbacks can all see the grant, so navigating lets
        // only the first one start the next activity.
        if (!navigating && !isFinishing()) {
            navigating = true;
            StartupFlow.continueFrom(this);
        }
        return true;
    }

    private void requestAccess() {
        if (checkPermission()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                settings.launch(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException | SecurityException package_scoped_unavailable) {
                // Falls back to the general all-files access list when the per-app screen cannot
                // be opened.
                try {
                    settings.launch(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                } catch (ActivityNotFoundException | SecurityException unavailable) {
                    showRecovery();
                }
            }
            return;
        }
        var state = new StartupState(this);
        // After an earlier request, no rationale for either permission means the system will not
        // show the dialog again, so app settings open instead.
        if (state.storageRequested()
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openAppSettings();
            return;
        }
        // Recorded before launching so the next tap can tell a repeat request from the first.
        state.requestedStorage();
        legacy.launch(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE });
    }

    private void showRecovery() {
        Snackbar.make(findViewById(android.R.id.content), R.string.sl_start_permission_retry, Snackbar.LENGTH_LONG)
                .setAction(R.string.sl_start_open_settings, v -> openAppSettings())
                .show();
    }

    private void openAppSettings() {
        try {
            settings.launch(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException | SecurityException unavailable) {
            Snackbar.make(findViewById(android.R.id.content), R.string.sl_start_settings_unavailable,
                    Snackbar.LENGTH_LONG).show();
        }
    }
}
