/*
 * Acts as a gate before the web share: checks the hotspot prerequisites that the running Android
 * version needs, and once they all hold it starts WebShareActivity with this activity's extras and
 * finishes. Until then, refresh shows the first missing requirement, and the open button calls
 * recover. recover either requests the runtime permission or sends the user to app details,
 * write-settings or location settings. onCreate, onResume and the permission callback all rerun
 * refresh, so returning from any of those screens re-evaluates the state. Checks, requests and
 * results are reported to TransferAnalytics.
 */
package com.share.anyshare.it.webshare;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.share.anyshare.it.BaseActivity;
import com.share.anyshare.it.R;
import com.share.anyshare.it.WebShareActivity;
import com.share.anyshare.it.analytics.TransferAnalytics;

/** Local-hotspot prerequisites separated by the Android version that introduced them. */
public final class WebHotspotPermissionActivity extends BaseActivity {
    /**
     * API 33 and above needs NEARBY_WIFI_DEVICES, API 26 to 32 needs ACCESS_FINE_LOCATION, and
     * older releases need no runtime permission, so for example sdkInt 30 returns fine location.
     */
    public static String requiredPermission(int sdkInt) {
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) return Manifest.permission.NEARBY_WIFI_DEVICES;
        if (sdkInt >= Build.VERSION_CODES.O) return Manifest.permission.ACCESS_FINE_LOCATION;
        return null;
    }

    /**
     * Checks in order: the runtime permission, then write-settings access on API 25 and below,
     * otherwise the location service being switched on.
     */
    public static boolean mayStart(Context context) {
        String permission = requiredPermission(Build.VERSION.SDK_INT);
        if (permission != null
                && ContextCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) return false;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            return Settings.System.canWrite(context);
        }
        LocationManager manager = context.getSystemService(LocationManager.class);
        // A missing LocationManager counts as location being off.
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    /**
     * Registered as a field initializer so that the launcher exists before the activity starts, as
     * the Activity Result API requires. The callback reports the outcome and then re-evaluates the
     * state.
     */
    private final ActivityResultLauncher<String> permission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                String requiredPermission = requiredPermission(Build.VERSION.SDK_INT);
                TransferAnalytics.record(this,
                        TransferAnalytics.Event.PERMISSION_RESULT,
                        permissionName(requiredPermission),
                        granted ? "granted" : "denied");
                refresh();
            });
    private TextView title;
    private TextView detail;
    /**
     * Set once refresh has launched WebShareActivity, so later refresh calls, such as the one from
     * onResume, cannot launch it a second time.
     */
    private boolean navigating;
    /**
     * Last reported permission and condition states, null at first so that the first check is
     * always recorded.
     */
    private String recordedPermission;
    private String recordedCondition;
    /**
     * Analytics name of what the user was sent to a settings screen for; it is set only when that
     * screen actually opened and is consumed on the next resume.
     */
    private String waitingForSettingsResult;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.sl_web_activity_required_location);
        Toolbar toolbar = findViewById(R.id.sl_web_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.sl_web_ic_arrowleft);
        }
        toolbar.setNavigationOnClickListener(view -> finish());
        title = findViewById(R.id.sl_web_txtTitleLocation);
        detail = findViewById(R.id.sl_web_txtDetailLocation);
        findViewById(R.id.sl_web_txtOpen).setOnClickListener(view -> recover());
        refresh();
    }
    @Override protected void onResume() {
        super.onResume();
        if (waitingForSettingsResult != null) {
            // Distinguishes a return from the write-settings screen from a return from the
            // app-details screen.
            boolean writeSettings = "write_settings".equals(waitingForSettingsResult);
            String state;
            if (writeSettings) state = Settings.System.canWrite(this) ? "granted" : "denied";
            else {
                String permission = requiredPermission(Build.VERSION.SDK_INT);
                // The ternary wraps the whole && expression, so a null permission reports
                // "denied".
                state = permission != null
                        && ContextCompat.checkSelfPermission(this, permission)
                                == PackageManager.PERMISSION_GRANTED ? "granted" : "denied";
            }
            TransferAnalytics.record(this, TransferAnalytics.Event.PERMISSION_RESULT,
                    waitingForSettingsResult, state);
            // Cleared so that later resumes do not report the same result again.
            waitingForSettingsResult = null;
        }
        refresh();
    }

    private void refresh() {
        if (navigating || isFinishing() || isDestroyed()) return;
        recordChecks();
        if (mayStart(this)) {
            navigating = true;
            // Copies the extras that launched this gate into WebShareActivity.
            startActivity(new Intent(this, WebShareActivity.class).putExtras(getIntent()));
            finish();
            return;
        }
        if (title == null) return;
        String permission = requiredPermission(Build.VERSION.SDK_INT);
        // The text priority follows the order of checks in mayStart.
        if (permission != null && ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            boolean nearby = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
            title.setText(nearby
                    ? R.string.webshare_prereq_nearby_title
                    : R.string.webshare_prereq_location_title);
            detail.setText(nearby
                    ? R.string.webshare_prereq_nearby_description
                    : R.string.webshare_prereq_location_description);
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            title.setText(R.string.webshare_prereq_allow_hotspot_title);
            detail.setText(R.string.webshare_prereq_allow_hotspot_description);
        } else {
            title.setText(R.string.sl_web_open_location_service);
            detail.setText(R.string.sl_web_detail_location_permission);
        }
    }

    private void recover() {
        if (mayStart(this)) {
            refresh();
            return;
        }
        String permissionName = requiredPermission(Build.VERSION.SDK_INT);
        if (permissionName != null && ContextCompat.checkSelfPermission(this, permissionName)
                != PackageManager.PERMISSION_GRANTED) {
            // Remembers, per permission name, whether this app has already asked for it.
            SharedPreferences preferences = getSharedPreferences(
                    "sharelite_web_permissions", MODE_PRIVATE);
            boolean alreadyAsked =
                    preferences.getBoolean(permissionName, false);
            // Asks directly the first time, or when the system still offers a rationale. After an
            // earlier request with no rationale available, a new request would be answered without
            // a dialog, so app details opens instead.
            if (!alreadyAsked || shouldShowRequestPermissionRationale(permissionName)) {
                // The flag is stored before the request is launched, so it holds whatever the user
                // answers.
                preferences.edit().putBoolean(permissionName, true).apply();
                TransferAnalytics.record(this, TransferAnalytics.Event.PERMISSION_REQUEST,
                        permissionName(permissionName));
                permission.launch(permissionName);
            } else {
                TransferAnalytics.record(this, TransferAnalytics.Event.PERMISSION_REQUEST,
                        permissionName(permissionName));
                boolean opened = openSettings(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
                // Waits for a result only when a settings screen actually opened; onResume then
                // records the outcome.
                if (opened) waitingForSettingsResult = permissionName(permissionName);
            }
            return;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            // On API 26 and above, with the permission granted, location services being off is the
            // only blocker left.
            openSettings(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            TransferAnalytics.record(this, TransferAnalytics.Event.PERMISSION_REQUEST,
                    "write_settings");
            boolean opened = openSettings(new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
            if (opened) waitingForSettingsResult = "write_settings";
        }
    }

    /**
     * Returns false and shows a toast when no activity handles the intent or the launch is
     * refused.
     */
    private boolean openSettings(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(this, R.string.navigation_unavailable,
                    Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Records a check only when its state differs from the last one recorded, so repeated resumes
     * with no change add no events.
     */
    private void recordChecks() {
        String permission = requiredPermission(Build.VERSION.SDK_INT);
        if (permission != null) {
            String state = ContextCompat.checkSelfPermission(this, permission)
                    == PackageManager.PERMISSION_GRANTED ? "granted" : "denied";
            if (!state.equals(recordedPermission)) {
                recordedPermission = state;
                TransferAnalytics.record(this, TransferAnalytics.Event.PERMISSION_CHECK,
                        permissionName(permission), state);
            }
        }
        String condition;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            condition = Settings.System.canWrite(this) ? "granted" : "denied";
            if (!condition.equals(recordedCondition)) {
                recordedCondition = condition;
                TransferAnalytics.record(this, TransferAnalytics.Event.PERMISSION_CHECK,
                        "write_settings", condition);
            }
        } else {
            LocationManager manager = getSystemService(LocationManager.class);
            // The location service is reported as a system check with "ready" or "blocked", unlike
            // write-settings, which is reported as a permission check.
            condition = manager != null && LocationManagerCompat.isLocationEnabled(manager)
                    ? "ready" : "blocked";
            if (!condition.equals(recordedCondition)) {
                recordedCondition = condition;
                TransferAnalytics.record(this, TransferAnalytics.Event.SYSTEM_CHECK,
                        "location_service", condition);
            }
        }
    }

    /**
     * Any value other than NEARBY_WIFI_DEVICES, including null, maps to "location_permission".
     */
    private static String permissionName(String permission) {
        return Manifest.permission.NEARBY_WIFI_DEVICES.equals(permission)
                ? "nearby_permission" : "location_permission";
    }
}
