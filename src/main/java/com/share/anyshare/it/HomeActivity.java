/*
 * The home screen sends each button tap through an analytics record and then on to its
 * destination. Send opens a channel dialog, history and receive pass through a storage-access
 * gate, and invite and settings start their own screens. A storage-bound action is parked in
 * HomeStorageAccess first. On Android R and later the all-files settings screen is opened, below R
 * the two legacy permissions are requested, and the launcher callbacks run the parked action once
 * access is granted. The parked action is carried across recreation in the saved-state bundle.
 */
package com.share.anyshare.it;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.share.anyshare.it.ads.AdMobDebugActivity;
import com.share.anyshare.it.ads.AdMobTestDevice;
import com.share.anyshare.it.analytics.TransferAnalytics;
import com.share.anyshare.it.connection.ShareLiteReceiveEntry;
import com.share.anyshare.it.home.HomeStorageAccess;
import com.share.anyshare.it.settings.permission.NotificationPermissionRequest;
import com.share.anyshare.it.storage.SharedStoragePolicy;

public final class HomeActivity extends BaseActivity {
    /**
     * Bundle key for the parked storage action, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_STORAGE_ACTION = "storage_action";
    /**
     * Largest gap between title taps that still counts toward the five-tap sequence; a longer gap
     * restarts the count.
     */
    private static final long DEBUG_TAP_INTERVAL_MS = 1_000L;

    /**
     * Not final because onCreate replaces it with the restored state when the activity is
     * recreated.
     */
    private HomeStorageAccess storageAccess = new HomeStorageAccess();
    private AlertDialog sendChannels;
    private AlertDialog fileAccessPrompt;
    private long lastTitleTap;
    private int titleTapCount;
    /**
     * Test-ad setting captured in onCreate, which gives the debug launcher a baseline to compare
     * against.
     */
    private boolean testAdsAtCreation;
    private final ActivityResultLauncher<Intent> debugSettings =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // The activity is recreated only if the test-ad setting changed while the debug
                // screen was open, so the screen is rebuilt under the new value.
                if (testAdsAtCreation != AdMobTestDevice.isEnabled(this)) recreate();
            });
    private final ActivityResultLauncher<Intent> storageSettings =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // The result is recorded only while an action is still parked. Access then runs
                // the action; otherwise, if an action is still waiting, the explanatory prompt is
                // shown so the user can try again.
                if (storageAccess.pending() != HomeStorageAccess.Action.NONE) recordStorageResult();
                if (hasFileAccess()) runPendingStorageAction();
                else if (storageAccess.pending() != HomeStorageAccess.Action.NONE) showFileAccessPrompt();
            });
    private final ActivityResultLauncher<String[]> storagePermissions =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                if (storageAccess.pending() != HomeStorageAccess.Action.NONE) recordStorageResult();
                // A permission missing from the result map counts as denied, because
                // Boolean.TRUE.equals(null) is false. Both flags and hasFileAccess must agree
                // before the action runs.
                boolean legacyGranted = SharedStoragePolicy.allLegacyPermissionsGranted(
                        Boolean.TRUE.equals(result.get(android.Manifest.permission.READ_EXTERNAL_STORAGE)),
                        Boolean.TRUE.equals(result.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)));
                if (legacyGranted && hasFileAccess()) runPendingStorageAction();
                else {
                    // Any other outcome drops the parked action, so a later callback cannot run it
                    // without a fresh request.
                    storageAccess.clear();
                    Toast.makeText(this, R.string.files_perm, Toast.LENGTH_LONG).show();
                }
            });
    /**
     * The grant result is ignored; the launcher exists only so the helper below can issue the
     * request from this activity.
     */
    private final ActivityResultLauncher<String> notificationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> { });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on recreation; a fresh launch keeps the empty HomeStorageAccess from the
        // field initializer.
        if (savedInstanceState != null) {
            storageAccess = HomeStorageAccess.restore(savedInstanceState.getString(STATE_STORAGE_ACTION));
        }
        setContentView(R.layout.sl_home_activity);
        testAdsAtCreation = AdMobTestDevice.isEnabled(this);
        findViewById(R.id.sl_home_title).setOnClickListener(view -> onTitleTap());
        trackClick(findViewById(R.id.sl_home_send), TransferAnalytics.Event.HOME_SEND_CLICK, this::showSendChannels);
        trackClick(findViewById(R.id.sl_home_history), TransferAnalytics.Event.HOME_HISTORY_CLICK,
                () -> requestStorageAction(HomeStorageAccess.Action.HISTORY));
        // Receive opens an entry chooser with two continuations: local receive through the storage
        // gate, or the web share modes tagged "receive".
        trackClick(findViewById(R.id.sl_home_receive), TransferAnalytics.Event.HOME_RECEIVE_CLICK,
                () -> ShareLiteReceiveEntry.show(
                        this,
                        () -> requestStorageAction(HomeStorageAccess.Action.RECEIVE),
                        () -> openWebShareModes("receive")));
        trackClick(findViewById(R.id.sl_home_invite), TransferAnalytics.Event.HOME_INVITE_CLICK,
                () -> startActivity(new Intent(this, InviteActivity.class)));
        trackClick(findViewById(R.id.sl_home_settings), TransferAnalytics.Event.HOME_SETTINGS_CLICK,
                () -> startActivity(new Intent(this, SettingsActivity.class)));
        NotificationPermissionRequest.requestOnFirstHome(this, notificationPermission);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen resets the count, so taps made before and after a pause never
        // combine.
        titleTapCount = 0;
    }

    // Five quick taps on the title open the ad debug screen.
    private void onTitleTap() {
        long now = SystemClock.elapsedRealtime();
        // For example, taps at 0, 400, 900, 1500 and 2000 ms each fall within 1000 ms of the one
        // before, so the fifth tap opens the screen. A tap 1200 ms after the previous one resets
        // the count, which then becomes 1. A gap of exactly 1000 ms still continues the sequence.
        if (now - lastTitleTap > DEBUG_TAP_INTERVAL_MS) titleTapCount = 0;
        lastTitleTap = now;
        // The pre-increment makes the count 5 on the fifth tap. The count is reset before
        // launching, so a sixth tap starts a new sequence.
        if (++titleTapCount != 5) return;
        titleTapCount = 0;
        debugSettings.launch(new Intent(this, AdMobDebugActivity.class));
    }

    /**
     * Records the analytics event before running the action; used by the home buttons and the
     * send-dialog buttons.
     */
    private void trackClick(View target, TransferAnalytics.Event event, Runnable action) {
        target.setOnClickListener(click -> {
            TransferAnalytics.record(this, event);
            action.run();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the parked action so a pending storage request survives rotation or process death
        // while settings or a permission dialog is up.
        outState.putString(STATE_STORAGE_ACTION, storageAccess.saveState());
    }

    private boolean hasFileAccess() {
        // Each flag is false on the other side of the API-R split, so only the check that applies
        // to this device can be true. HomeStorageAccess.decide then makes the final READY
        // decision.
        boolean all = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager();
        boolean legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return HomeStorageAccess.decide(Build.VERSION.SDK_INT, all, legacy)
                == HomeStorageAccess.Decision.READY;
    }

    private void requestStorageAction(HomeStorageAccess.Action action) {
        // The action is parked before any screen is launched, so the result callbacks know what to
        // run when they fire.
        storageAccess.request(action);
        TransferAnalytics.record(this, TransferAnalytics.Event.PERMISSION_CHECK,
                "storage",
                storagePermissionResult());
        if (hasFileAccess()) {
            runPendingStorageAction();
            return;
        }
        // On R and later, access comes from the all-files settings screen; below R, the READ and
        // WRITE runtime permissions are requested together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            openStorageSettings();
        } else {
            TransferAnalytics.record(this, TransferAnalytics.Event.PERMISSION_REQUEST,
                    "storage");
            storagePermissions.launch(new String[] {
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    private String storagePermissionResult() {
        // Maps the current access state to the analytics labels "granted" or "denied".
        return hasFileAccess() ? "granted"
                : "denied";
    }

    private void recordStorageResult() {
        TransferAnalytics.record(this, TransferAnalytics.Event.PERMISSION_RESULT,
                "storage",
                storagePermissionResult());
    }

    private void runPendingStorageAction() {
        // Runs whatever the parked state returns. NONE or any unmatched value falls through every
        // branch and does nothing.
        HomeStorageAccess.Action action = storageAccess.consume();
        if (action == HomeStorageAccess.Action.SEND) openPicker();
        else if (action == HomeStorageAccess.Action.RECEIVE) openReceivePreparation();
        else if (action == HomeStorageAccess.Action.HISTORY) openHistory();
    }

    private void openPicker() { startActivity(new Intent(this, FilePickerActivity.class)); }

    private void showSendChannels() {
        // Skips showing when the activity is finishing or destroyed, and avoids a second copy
        // while one is visible. The && binds tighter than the ||.
        if (isFinishing() || isDestroyed() || sendChannels != null && sendChannels.isShowing()) return;
        View dialogView = getLayoutInflater().inflate(R.layout.sl_home_send_send_to_dialog, null, false);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();
        sendChannels = dialog;
        dialog.setOnDismissListener(ignored -> {
            // The field is cleared only if it still refers to this dialog, so dismissing an older
            // dialog never nulls a newer one.
            if (sendChannels == dialog) { sendChannels = null; }
        });
        trackClick(dialogView.findViewById(R.id.sl_home_send_btn_phone), TransferAnalytics.Event.SEND_ANDROID_CLICK,
                () -> {
                    dialog.dismiss();
                    requestStorageAction(HomeStorageAccess.Action.SEND);
                });
        // The iOS and PC buttons share this handler; both dismiss the dialog and open the web
        // share modes tagged "send".
        Runnable webSend = () -> {
            dialog.dismiss();
            openWebShareModes("send");
        };
        trackClick(dialogView.findViewById(R.id.sl_home_send_btn_ios), TransferAnalytics.Event.SEND_IOS_CLICK, webSend);
        trackClick(dialogView.findViewById(R.id.sl_home_send_btn_pc), TransferAnalytics.Event.SEND_PC_CLICK, webSend);
        dialog.show();
        // The window is styled after show(): a transparent background lets the inflated layout
        // draw its own frame, with full width and content height.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.getWindow().setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before the window they belong to goes away.
        if (sendChannels != null) sendChannels.dismiss();
        if (fileAccessPrompt != null) fileAccessPrompt.dismiss();
        super.onDestroy();
    }

    private void openHistory() { startActivity(new Intent(this, HistoryActivity.class)); }
    private void openReceivePreparation() {
        startActivity(new Intent(this, SendPreparationActivity.class).putExtra("receive", true));
    }
    private void openWebShareModes(String analyticsDirection) {
        startActivity(new Intent(this, WebShareModeSelectActivity.class)
                .putExtra("analytics_direction", analyticsDirection));
    }

    private void openStorageSettings() {
        TransferAnalytics.record(this, TransferAnalytics.Event.PERMISSION_REQUEST,
                "storage");
        // First tries the per-package all-files screen, then the general list. If neither exists,
        // the parked action is dropped and a toast is shown.
        try {
            storageSettings.launch(new Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException firstFailure) {
            try {
                storageSettings.launch(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            } catch (ActivityNotFoundException secondFailure) {
                storageAccess.clear();
                Toast.makeText(this, R.string.files_perm, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showFileAccessPrompt() {
        // Reached when settings return without access while an action is parked. Its set button
        // reopens settings and leaves the action parked for the next result.
        View content = getLayoutInflater().inflate(R.layout.all_file_prompt, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(content).create();
        fileAccessPrompt = dialog;
        content.findViewById(R.id.set).setOnClickListener(view -> {
            dialog.dismiss();
            openStorageSettings();
        });
        dialog.show();
    }
}
