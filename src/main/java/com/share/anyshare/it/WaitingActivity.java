/*
 * Runs the receive-side waiting screen: it starts receiving through the shared ConnectionRuntime,
 * observes its state while started, and shows a spinner, a QR code with network name and
 * passphrase, or an error pane with retry and settings shortcuts. Missing permissions or readiness
 * send the user to SendPreparationActivity for a result, which either restarts receiving or
 * finishes the screen. When an authenticated session connects, it opens TransferActivity and
 * finishes; an incoming receiver from runtime.incomingShareit() instead replaces the layout with a
 * transfer screen in place. The flags preparationInFlight, leaving and openingTransfer keep
 * observer updates, resumes and back presses away from a pending preparation, an exit or a
 * handoff.
 */
package com.share.anyshare.it;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.share.anyshare.it.ads.AdMobBusinessBanner;
import com.share.anyshare.it.ads.AdMobReturnInterstitial;
import com.share.anyshare.it.analytics.TransferAnalytics;
import com.share.anyshare.it.connection.ConnectionDescriptor;
import com.share.anyshare.it.connection.ReceiveController;
import com.share.anyshare.it.settings.storage.StorageLocationVolumes;
import com.share.anyshare.it.shareit.ShareitHostReceiver;
import com.share.anyshare.it.shareit.ShareitTransferScreen;
import com.share.anyshare.it.shareit.ShareitTransferState;
import com.share.anyshare.it.transfer.TransferSession;
import com.share.anyshare.it.transferui.CompletionFileLauncher;

import java.io.File;

/** Receiver waiting screen. */
public final class WaitingActivity extends BaseActivity implements ConnectionRuntime.Observer {
    /**
     * True while SendPreparationActivity is open for a result; it is saved across recreation so
     * onCreate does not start receiving a second time, and observer updates are ignored while it
     * is set.
     */
    private boolean preparationInFlight;
    /**
     * High-speed request passed to startReceiving; updateMode forces it false outside Wi-Fi
     * Direct, and a mode change or group recovery also resets it.
     */
    private boolean desiredHighSpeed;
    /**
     * Set once the handoff to TransferActivity starts; it keeps onDestroy from stopping the
     * runtime and blocks the mode dialog and a second handoff.
     */
    private boolean openingTransfer;
    /**
     * Set when a system settings screen was opened to fix Wi-Fi or location; the next onResume
     * consumes it and retries.
     */
    private boolean resolutionPending;
    /**
     * Set when the user exits; later observer updates, resumes and back presses then do nothing.
     */
    private boolean leaving;
    /**
     * Non-null only while the mode dialog is showing, because its dismiss listener clears it, so
     * at most one dialog is open.
     */
    private AlertDialog modeDialog;
    /**
     * Mode on the chip: the live connection's mode, or the saved preference when there is no
     * connection.
     */
    private ConnectionDescriptor.Mode displayedMode;
    private ConnectionRuntime runtime;
    private View waiting;
    private View storage;
    private View modeButton;
    private TextView modeLabelView;
    private ImageView modeIcon;
    private ShareitTransferScreen transferScreen;
    /**
     * Last rendered failure, null while not failed; it decides what the retry button, the
     * group-loss hotspot button and the snack action do.
     */
    private ReceiveController.Failure currentFailure;
    /**
     * Whether the storage sheet is slid into view; back collapses it before anything else.
     */
    private boolean storageExpanded;

    /**
     * An OK result goes through startReceiver, which rechecks state and readiness; any other
     * result, including backing out, finishes, and onDestroy then stops receiving.
     */
    private final ActivityResultLauncher<Intent> preparation = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                preparationInFlight = false;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    startReceiver();
                } else {
                    finish();
                }
            });

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity whose preparation is still open keeps waiting for that result
        // instead of starting the receiver at the end of onCreate.
        if (savedInstanceState != null) {
            preparationInFlight = savedInstanceState.getBoolean("preparation_in_flight");
            desiredHighSpeed = savedInstanceState.getBoolean("desired_high_speed");
        }
        setContentView(R.layout.sl_conn_receive);
        AdMobReturnInterstitial.prepare(this);
        AdMobBusinessBanner.bind(this, this,
                (FrameLayout) findViewById(R.id.sl_business_banner), "receive");
        waiting = findViewById(R.id.sl_conn_receive_root);
        runtime = ConnectionRuntime.get(this);
        waiting.findViewById(R.id.sl_conn_receive_back).setOnClickListener(view -> handleBack());
        modeButton = findViewById(R.id.sl_conn_receive_mode_chip);
        modeLabelView = findViewById(R.id.sl_conn_receive_mode_text);
        modeIcon = findViewById(R.id.sl_conn_receive_mode_icon);
        displayedMode = ReceiveModePreferences.mode(this);
        modeButton.setOnClickListener(view -> showModeOptions());
        // Null means the chip shows the saved mode; desiredHighSpeed becomes false if that mode is
        // the hotspot.
        updateMode(null);
        ((TextView) waiting.findViewById(R.id.sl_conn_receive_step_one))
                .setText(R.string.sl_conn_receive_step_one);
        ((TextView) waiting.findViewById(R.id.sl_conn_receive_step_two))
                .setText(R.string.sl_conn_receive_step_two);
        // On GROUP_LOST the main button retries over Wi-Fi Direct (renderFailure relabels it); for
        // any other failure it is a plain retry.
        waiting.findViewById(R.id.sl_conn_receive_retry).setOnClickListener(view -> {
            if (currentFailure == ReceiveController.Failure.GROUP_LOST) {
                recoverGroup(ConnectionDescriptor.Mode.WIFI_DIRECT);
            } else {
                retry();
            }
        });
        waiting.findViewById(R.id.sl_conn_receive_group_loss_hotspot)
                .setOnClickListener(view -> recoverGroup(ConnectionDescriptor.Mode.LOCAL_HOTSPOT));
        // The snack stays hidden until renderFailure shows it for settings-type failures.
        waiting.findViewById(R.id.sl_conn_receive_snack).setVisibility(View.GONE);
        waiting.findViewById(R.id.sl_conn_receive_snack_action)
                .setOnClickListener(view -> resolveFailure());
        setupStorage();
        // The system back gesture and the on-screen back arrow both go through handleBack.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBack();
            }
        });
        // Skipped after recreation with preparation pending; the launcher callback starts the
        // receiver instead.
        if (!preparationInFlight) startReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Observing only between onStart and onStop means no rendering happens while the screen is
        // hidden.
        runtime.addObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once exiting, neither reopen preparation nor retry.
        if (leaving) return;
        // Permissions can be revoked while the user is away, so each resume rechecks them before
        // honouring a pending settings retry.
        if (!SendPreparationActivity.hasReceivePermissions(this)) {
            openPreparation();
        } else if (resolutionPending) {
            resolutionPending = false;
            retry();
        }
    }

    @Override
    protected void onStop() {
        runtime.removeObserver(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Closing the transfer screen and dismissing the dialog release views tied to this
        // activity.
        if (transferScreen != null) transferScreen.close();
        dismissModeOptions();
        // Stops the runtime only on a real finish that is not a handoff; a configuration change
        // (not finishing) leaves it running, and a handoff leaves the connection to
        // TransferActivity.
        if (isFinishing() && !openingTransfer) runtime.stopReceiving();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean("preparation_in_flight", preparationInFlight);
        outState.putBoolean("desired_high_speed", desiredHighSpeed);
        super.onSaveInstanceState(outState);
    }

    /**
     * Stops receiving before launching so the runtime is not left advertising while the user
     * grants permissions; the guard keeps concurrent callers from stacking two launches.
     */
    private void openPreparation() {
        if (preparationInFlight || isFinishing()) return;
        preparationInFlight = true;
        runtime.stopReceiving();
        preparation.launch(new Intent(this, SendPreparationActivity.class)
                .putExtra("receive", true)
                .putExtra("check_only", true));
    }

    /**
     * Starts only from IDLE or FAILED, so repeated calls from onCreate and the preparation result
     * do not restart a running receiver; isReceiveReady is a broader check than the permission
     * check used by retry.
     */
    private void startReceiver() {
        if (runtime.state() != ConnectionRuntime.State.IDLE
                && runtime.state() != ConnectionRuntime.State.FAILED) return;
        if (!SendPreparationActivity.isReceiveReady(this)) {
            openPreparation();
            return;
        }
        runtime.startReceiving(desiredHighSpeed);
    }

    /**
     * Unlike startReceiver there is no state check, so the retry button, a mode change and a
     * settings return restart receiving from any state once permissions are granted.
     */
    private void retry() {
        if (preparationInFlight) return;
        if (SendPreparationActivity.hasReceivePermissions(this)) {
            runtime.startReceiving(desiredHighSpeed);
        } else {
            openPreparation();
        }
    }

    /**
     * Order matters: updates during preparation or exit are dropped, an incoming receiver takes
     * the screen first, an authenticated connection hands off, a failure shows the error pane, and
     * anything else shows the spinner or the QR code.
     */
    @Override
    public void onConnectionChanged(@NonNull ConnectionRuntime.State state,
                                    @Nullable ConnectionDescriptor connection,
                                    @Nullable ReceiveController.Failure failure) {
        if (preparationInFlight || leaving) return;
        ShareitHostReceiver incomingShareit = runtime.incomingShareit();
        if (incomingShareit != null) {
            showIncomingShareit(incomingShareit);
            return;
        }
        // The transfer screen replaced the waiting layout, so once no incoming receiver remains
        // the waiting UI cannot come back and the activity finishes.
        if (transferScreen != null) {
            finish();
            return;
        }
        updateMode(connection);
        // CONNECTED alone is not enough; the session must also be the runtime's connection session
        // and itself connected.
        boolean connected = state == ConnectionRuntime.State.CONNECTED
                && hasAuthenticatedSession();
        // openingTransfer makes the handoff happen once even if more updates arrive before finish
        // takes effect.
        if (connected && !openingTransfer) {
            dismissModeOptions();
            openingTransfer = true;
            startActivity(TransferActivity.forSession(this, runtime.session()));
            finish();
            return;
        }
        if (state == ConnectionRuntime.State.FAILED) {
            renderFailure(failure);
            return;
        }
        String payload = runtime.receiveQr();
        // Ready needs a payload, a connection and a READY (or connected) state; for example READY
        // with a null payload keeps the spinner visible and the QR pane invisible with details
        // cleared.
        boolean ready = payload != null && connection != null
                && (state == ConnectionRuntime.State.READY || connected);
        if (!ready) clearConnectionDetails();
        waiting.findViewById(R.id.sl_conn_receive_progress)
                .setVisibility(ready ? View.GONE : View.VISIBLE);
        waiting.findViewById(R.id.sl_conn_receive_error_pane).setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the QR pane's space reserved while waiting.
        waiting.findViewById(R.id.sl_conn_receive_qr_pane)
                .setVisibility(ready ? View.VISIBLE : View.INVISIBLE);
        waiting.findViewById(R.id.sl_conn_receive_snack).setVisibility(View.GONE);
        // Clearing the failure stops the retry, hotspot and snack handlers from acting on a stale
        // error.
        currentFailure = null;
        if (!ready) return;
        ((TextView) waiting.findViewById(R.id.sl_conn_receive_hotspot))
                .setText(connection.networkName);
        ((TextView) waiting.findViewById(R.id.sl_conn_receive_password))
                .setText(connection.passphrase);
        ImageView qr = waiting.findViewById(R.id.sl_conn_receive_qr);
        try {
            // 200 dp in pixels; at density 2.75 this requests a 550 by 550 code.
            int size = dp(200);
            BitMatrix matrix = new MultiFormatWriter()
                    .encode(payload, BarcodeFormat.QR_CODE, size, size);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // Row-major pixels, one opaque black or white value per module; at width 550 the
            // module (3, 2) lands at index 2 * 550 + 3 = 1103.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            qr.setImageBitmap(Bitmap.createBitmap(pixels, width,
                    height, Bitmap.Config.ARGB_8888));
            qr.setContentDescription(getString(R.string.sl_conn_receive_step_two));
        } catch (WriterException exception) {
            runtime.stopReceiving();
            renderFailure(ReceiveController.Failure.CREATE);
        }
    }

    /**
     * The first call swaps the whole content view and builds the screen once with back,
     * record-cancel and file-open callbacks; later calls only re-render the latest snapshot.
     */
    private void showIncomingShareit(@NonNull final ShareitHostReceiver receiver) {
        if (transferScreen == null) {
            dismissModeOptions();
            clearConnectionDetails();
            View root = getLayoutInflater().inflate(R.layout.sl_transfer_activity,
                    findViewById(android.R.id.content), false);
            setContentView(root);
            setStatusBarBackground(getColor(R.color.sl_transfer_primary));
            transferScreen = new ShareitTransferScreen(root, this::handleBack,
                    receiver::cancelRecord,
                    file -> CompletionFileLauncher.open(this, file));
        }
        transferScreen.render(receiver.snapshot());
    }

    /**
     * For GROUP_LOST the retry button targets Wi-Fi Direct and is enabled only if the device has
     * that feature, and the hotspot button appears, enabled on API 26 and up; dimmed alpha marks
     * disabled buttons.
     */
    private void renderFailure(@Nullable ReceiveController.Failure failure) {
        currentFailure = failure;
        clearConnectionDetails();
        boolean groupLost = failure == ReceiveController.Failure.GROUP_LOST;
        ((TextView) waiting.findViewById(R.id.sl_conn_receive_error_message))
                .setText(failureMessage(failure));
        TextView retry = waiting.findViewById(R.id.sl_conn_receive_retry);
        retry.setText(groupLost
                ? R.string.receive_retry_direct : R.string.sl_conn_retry);
        boolean directAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
        retry.setEnabled(!groupLost || directAvailable);
        retry.setAlpha(retry.isEnabled() ? 1f : .4f);
        View hotspot = waiting.findViewById(R.id.sl_conn_receive_group_loss_hotspot);
        hotspot.setVisibility(groupLost ? View.VISIBLE : View.GONE);
        hotspot.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
        hotspot.setAlpha(hotspot.isEnabled() ? 1f : .4f);
        waiting.findViewById(R.id.sl_conn_receive_progress).setVisibility(View.GONE);
        waiting.findViewById(R.id.sl_conn_receive_qr_pane).setVisibility(View.INVISIBLE);
        waiting.findViewById(R.id.sl_conn_receive_error_pane).setVisibility(View.VISIBLE);
        // Only Wi-Fi, location and permission failures get the snack; permission falls through the
        // nested conditional to the nearby-required message.
        boolean settingsFailure = failure == ReceiveController.Failure.WIFI_DISABLED
                || failure == ReceiveController.Failure.LOCATION_DISABLED
                || failure == ReceiveController.Failure.PERMISSION;
        waiting.findViewById(R.id.sl_conn_receive_snack).setVisibility(settingsFailure ? View.VISIBLE : View.GONE);
        ((TextView) waiting.findViewById(R.id.sl_conn_receive_snack_message)).setText(
                failure == ReceiveController.Failure.WIFI_DISABLED ? R.string.connection_enable_wifi :
                failure == ReceiveController.Failure.LOCATION_DISABLED ? R.string.connection_enable_location :
                R.string.connection_nearby_required);
    }

    /**
     * Removes the previous QR image, its description and credentials so stale connection details
     * never stay visible while waiting or failed.
     */
    private void clearConnectionDetails() {
        ImageView qr = waiting.findViewById(R.id.sl_conn_receive_qr);
        qr.setImageDrawable(null);
        qr.setContentDescription(null);
        ((TextView) waiting.findViewById(R.id.sl_conn_receive_hotspot)).setText("");
        ((TextView) waiting.findViewById(R.id.sl_conn_receive_password)).setText("");
    }

    /**
     * Compares the session to connectionSession by reference, so a session left over from another
     * connection does not count.
     */
    private boolean hasAuthenticatedSession() {
        TransferSession session = runtime.session();
        return runtime.state() == ConnectionRuntime.State.CONNECTED
                && session != null
                && session == runtime.connectionSession()
                && session.getState() == TransferSession.State.CONNECTED;
    }

    /** Maps a receive failure to its message. */
    private static int failureMessage(@Nullable ReceiveController.Failure failure) {
        // Null and any unlisted failure, such as CREATE, fall back to the hotspot-creation
        // message; LISTEN and NETWORK_REQUIRED share the connection-lost message.
        if (failure == null) return R.string.sl_conn_hotspot_creation_failed;
        switch (failure) {
            case PERMISSION: return R.string.connection_failure_permission;
            case UNSUPPORTED: return R.string.connection_failure_unsupported;
            case WIFI_DISABLED: return R.string.connection_failure_wifi;
            case LOCATION_DISABLED: return R.string.connection_failure_location;
            case GROUP_LOST: return R.string.receive_group_lost;
            case BUSY: return R.string.connection_failure_release;
            case STORAGE: return R.string.connection_failure_storage;
            case LISTEN:
            case NETWORK_REQUIRED: return R.string.connection_failure_lost;
            default: return R.string.sl_conn_hotspot_creation_failed;
        }
    }

    /**
     * Acts only while a group-lost failure is shown and no preparation is open, and rejects the
     * same choices renderFailure disables: hotspot below API 26 and Wi-Fi Direct without the
     * feature.
     */
    private void recoverGroup(@NonNull ConnectionDescriptor.Mode selected) {
        if (currentFailure != ReceiveController.Failure.GROUP_LOST || preparationInFlight) return;
        if (selected == ConnectionDescriptor.Mode.LOCAL_HOTSPOT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (selected == ConnectionDescriptor.Mode.WIFI_DIRECT
                && !getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) return;
        ReceiveModePreferences.setMode(this, selected);
        desiredHighSpeed = false;
        retry();
    }

    /**
     * The snack only appears for permission, location and Wi-Fi failures, so the final branch
     * handles WIFI_DISABLED, using the Wi-Fi panel on API 29 and up; resolutionPending makes the
     * return in onResume retry.
     */
    private void resolveFailure() {
        if (currentFailure == ReceiveController.Failure.PERMISSION) {
            openPreparation();
        } else if (currentFailure == ReceiveController.Failure.LOCATION_DISABLED) {
            resolutionPending = true;
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            resolutionPending = true;
            startActivity(new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? Settings.Panel.ACTION_WIFI : Settings.ACTION_WIFI_SETTINGS));
        }
    }

    /**
     * Refuses during a handoff, while finishing or with a dialog already open; the choice is
     * compared to the mode shown when the dialog opened.
     */
    private void showModeOptions() {
        if (openingTransfer || isFinishing() || modeDialog != null) return;
        final ConnectionDescriptor.Mode selected = displayedMode;
        View view = getLayoutInflater().inflate(R.layout.mode_select_dialog, null);
        final RadioButton direct = view.findViewById(R.id.direct_switch);
        final RadioButton hotspot = view.findViewById(R.id.hotspot_switch);
        direct.setChecked(selected == ConnectionDescriptor.Mode.WIFI_DIRECT);
        hotspot.setChecked(selected == ConnectionDescriptor.Mode.LOCAL_HOTSPOT);
        View directItem = view.findViewById(R.id.direct_item);
        View hotspotItem = view.findViewById(R.id.hotspot_item);
        // Wi-Fi Direct is offered below API 26 without checking the feature, and from API 26 only
        // if the device reports it; the hotspot is offered only from API 26.
        boolean directAvailable = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
        boolean hotspotAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        direct.setEnabled(directAvailable);
        hotspot.setEnabled(hotspotAvailable);
        directItem.setEnabled(directAvailable);
        hotspotItem.setEnabled(hotspotAvailable);
        directItem.setAlpha(directAvailable ? 1f : .4f);
        hotspotItem.setAlpha(hotspotAvailable ? 1f : .4f);
        // The two radio buttons are toggled by hand from their rows, keeping exactly one checked.
        directItem.setOnClickListener(clicked -> {
            direct.setChecked(true);
            hotspot.setChecked(false);
        });
        hotspotItem.setOnClickListener(clicked -> {
            direct.setChecked(false);
            hotspot.setChecked(true);
        });
        modeDialog = new AlertDialog.Builder(this).setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Rechecked at click time because a handoff or finish may have started while
                    // the dialog was open.
                    if (!openingTransfer && !isFinishing()) {
                        // Anything other than Wi-Fi Direct being checked resolves to the hotspot;
                        // only a real change saves the mode and retries.
                        ConnectionDescriptor.Mode next = direct.isChecked()
                                ? ConnectionDescriptor.Mode.WIFI_DIRECT
                                : ConnectionDescriptor.Mode.LOCAL_HOTSPOT;
                        if (next != selected) {
                            ReceiveModePreferences.setMode(this, next);
                            desiredHighSpeed = false;
                            retry();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null).create();
        // Clearing the field here lets the guard in showModeOptions allow a new dialog, whether
        // dismissed by a button or by dismissModeOptions.
        modeDialog.setOnDismissListener(dialog -> modeDialog = null);
        modeDialog.show();
    }

    private void dismissModeOptions() {
        if (modeDialog != null) modeDialog.dismiss();
    }

    /**
     * Example: a Wi-Fi Direct connection with highSpeed true sets desiredHighSpeed true for later
     * retries; a hotspot mode sets it false; no connection in Wi-Fi Direct leaves it unchanged.
     */
    private void updateMode(@Nullable ConnectionDescriptor connection) {
        displayedMode = connection != null ? connection.mode : ReceiveModePreferences.mode(this);
        int label = modeLabel(displayedMode);
        modeLabelView.setText(label);
        boolean direct = displayedMode == ConnectionDescriptor.Mode.WIFI_DIRECT;
        modeIcon.setImageResource(direct ? R.drawable.sl_conn_receive_ic_wifi
                : R.drawable.sl_conn_receive_ic_hotspot);
        modeButton.setContentDescription(getString(label));
        if (!direct) desiredHighSpeed = false;
        else if (connection != null) desiredHighSpeed = connection.highSpeed;
    }

    /**
     * Every mode other than LOCAL_HOTSPOT gets the Wi-Fi label.
     */
    private static int modeLabel(@NonNull ConnectionDescriptor.Mode mode) {
        return mode == ConnectionDescriptor.Mode.LOCAL_HOTSPOT
                ? R.string.sl_conn_hotspot : R.string.sl_conn_wifi;
    }

    /**
     * An incoming receiver takes priority: back cancels it while waiting or transferring and
     * otherwise leaves; next, an expanded storage sheet collapses; only then does the screen exit.
     */
    private void handleBack() {
        if (leaving) return;
        ShareitHostReceiver incoming = runtime.incomingShareit();
        if (incoming != null) {
            ShareitTransferState.Phase phase = incoming.snapshot().phase;
            if (phase == ShareitTransferState.Phase.WAITING
                    || phase == ShareitTransferState.Phase.TRANSFERRING) {
                incoming.cancel();
            } else {
                leaving = true;
                finish();
            }
            return;
        }
        if (storageExpanded) {
            setStorageExpanded(false);
            return;
        }
        // leaving is set before the asynchronous ad step so repeated back presses and late
        // observer updates are ignored.
        leaving = true;
        TransferAnalytics.record(this, TransferAnalytics.Event.FLOW_EXIT,
                "receive_ready", "user_back",
                "no_observed_blocker", null, null, null, 2L);
        // Receiving stops before any ad is shown; the activity finishes only through the callback.
        runtime.stopReceiving();
        AdMobReturnInterstitial.showOrContinue(this, "receive_back", this::finish);
    }

    /**
     * Reads the size of the receive directory's filesystem, falling back to the app files
     * directory when the directory does not exist yet.
     */
    private void setupStorage() {
        FrameLayout holder = findViewById(R.id.sl_conn_receive_storage_layout);
        storage = getLayoutInflater().inflate(R.layout.storage_layout_new_2, holder, false);
        holder.addView(storage);
        File selected = runtime.receiveDirectory();
        StorageLocationVolumes.Volume volume = StorageLocationVolumes.selectedVolume(this);
        String label = volume != null ? volume.label() : getString(R.string.internal_storage);
        int icon = volume != null ? volume.iconResource() : R.mipmap.storage_phone;
        File filesystem = selected.exists() ? selected : getFilesDir();
        StatFs stats = new StatFs(filesystem.getAbsolutePath());
        String available = Formatter.formatFileSize(this, stats.getAvailableBytes());
        long total = stats.getTotalBytes();
        // Percent used, truncated by the cast: 25 GB free of 100 GB gives (1 - 0.25) * 100 = 75; a
        // total of zero gives 0 instead of dividing by zero.
        int used = total > 0
                ? (int) ((1.0 - (double) stats.getAvailableBytes() / total) * 100d) : 0;
        ((TextView) waiting.findViewById(R.id.sl_conn_receive_storage_title)).setText(label);
        ((TextView) waiting.findViewById(R.id.sl_conn_receive_storage_available))
                .setText(getString(R.string.sl_conn_storage_available, available));
        ((ProgressBar) waiting.findViewById(R.id.sl_conn_receive_storage_progress))
                .setProgress(used);
        ((TextView) storage.findViewById(R.id.current_storage))
                .setText(getString(R.string.storage_free_summary, label, available));
        ((TextView) storage.findViewById(R.id.save_path))
                .setText(selected.getAbsolutePath());
        LinearLayout list = storage.findViewById(R.id.storage_container);
        // The list holds a single checked row for the selected volume, repeating the label, free
        // and total sizes and usage.
        View row = getLayoutInflater().inflate(R.layout.storage_item, list, false);
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(icon);
        ((TextView) row.findViewById(R.id.title)).setText(label);
        ((TextView) row.findViewById(R.id.available)).setText(getString(
                R.string.storage_capacity_summary, available,
                Formatter.formatFileSize(this, stats.getTotalBytes())));
        ((CheckBox) row.findViewById(R.id.check)).setChecked(true);
        ((ProgressBar) row.findViewById(R.id.used)).setProgress(used);
        list.addView(row);
        storage.findViewById(R.id.common_pane).setVisibility(View.GONE);
        View.OnClickListener open = view -> setStorageExpanded(true);
        waiting.findViewById(R.id.sl_conn_receive_storage_title).setOnClickListener(open);
        waiting.findViewById(R.id.sl_conn_receive_storage_available).setOnClickListener(open);
        waiting.findViewById(R.id.sl_conn_receive_storage_progress).setOnClickListener(open);
        storage.findViewById(R.id.arrow).setOnClickListener(view -> setStorageExpanded(false));
        storage.findViewById(R.id.click_view).setOnClickListener(view -> setStorageExpanded(false));
        // Posted so the panel is laid out and has a real height when it is pushed out of view;
        // before layout getHeight returns 0.
        storage.findViewById(R.id.parent_view)
                .post(() -> setStorageExpanded(false));
    }

    /**
     * Collapsing translates the panel down by its own height; click_view, which collapses the
     * sheet when tapped, is visible only while expanded.
     */
    private void setStorageExpanded(boolean expanded) {
        storageExpanded = expanded;
        View panel = storage.findViewById(R.id.parent_view);
        panel.setTranslationY(expanded ? 0 : panel.getHeight());
        storage.findViewById(R.id.common_pane).setVisibility(View.GONE);
        storage.findViewById(R.id.click_view).setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    /**
     * Scales by display density and rounds to the nearest pixel.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
