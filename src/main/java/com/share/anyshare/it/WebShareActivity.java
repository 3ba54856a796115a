/*
 * Runs the hotspot mode of web sharing: it checks hotspot permissions, begins a preparation visit
 * in the shared WebSharePreparationSession, and starts a NativeHotspotOwner attached through that
 * session. Callbacks from the owner listener and the session listener lead into
 * handleHotspotStarted, handleHotspotFailure, handleHotspotStopped and refreshReadiness, which
 * switch the screen between preparing, not-ready, failure and ready states. Ready shows the SSID,
 * an optional passphrase, the server URL and two QR codes. When the session reports a browser
 * connection while the screen is resumed and ready, the connected destination is started once for
 * that connection id. Almost every entry point first calls finishIfExpiredPreparation, so a visit
 * the session no longer accepts finishes the activity.
 */
package com.share.anyshare.it;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.share.anyshare.it.analytics.TransferAnalytics;
import com.share.anyshare.it.invite.InviteQrEncoder;
import com.share.anyshare.it.invite.hotspot.InviteHotspotQr;
import com.share.anyshare.it.invite.hotspot.NativeHotspotOwner;
import com.share.anyshare.it.webshare.WebActivityIntents;
import com.share.anyshare.it.webshare.WebHotspotPermissionActivity;
import com.share.anyshare.it.webshare.WebShareHotspotPolicy;
import com.share.anyshare.it.webshare.WebShareMode;
import com.share.anyshare.it.webshare.WebSharePreparationSession;

public final class WebShareActivity extends BaseActivity {
    /**
     * Bundle key for the visit id, so a recreated activity keeps its visit instead of beginning a
     * new one.
     */
    private static final String STATE_PREPARATION_VISIT = "web_preparation_visit";
    /**
     * Limit on consecutive automatic restarts after the hotspot stops; the counter is reset by a
     * successful start, by Retry and by a new intent.
     */
    private static final int MAX_START_ATTEMPTS = 10;

    /**
     * Every delayed task is posted here, so removeCallbacksAndMessages(null) in
     * finishIfExpiredPreparation and onNewIntent cancels all of them at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Readiness poll; each path removes it before posting it again, so at most one poll is
     * pending.
     */
    private final Runnable addressPoll = this::refreshReadiness;
    private final NativeHotspotOwner.Listener ownerListener = new NativeHotspotOwner.Listener() {
        @Override
        public void onStarted() {
            handleHotspotStarted();
        }

        @Override
        public void onFailed(int reason) {
            handleHotspotFailure(reason);
        }

        @Override
        public void onStopped() {
            handleHotspotStopped();
        }
    };
    /**
     * Registered in onResume and removed in onPause, so session events reach the activity only
     * while it is in the foreground.
     */
    private final WebSharePreparationSession.Listener sessionListener =
            new WebSharePreparationSession.Listener() {
                @Override
                public void onStateChanged(WebSharePreparationSession.Snapshot snapshot) {
                    if (finishIfExpiredPreparation()) {
                        return;
                    }
                    // A FAILED server phase shows the failure state even if the hotspot is up;
                    // other phases re-render only once the hotspot has started.
                    if (snapshot.phase() == WebSharePreparationSession.Phase.FAILED) {
                        showFailureState(R.string.webshare_wifi_server_failed);
                    } else if (ownerStarted) {
                        renderReadiness();
                    }
                }

                @Override
                public void onBrowserConnected() {
                    if (!finishIfExpiredPreparation()) {
                        // Remembered so that renderReady can route the connection later if the
                        // screen is not ready yet.
                        browserConnectionPending = true;
                        if (ready) {
                            openConnectedDestination();
                        }
                    }
                }
            };

    private TextView createMessage;
    private View infoPane;
    private TextView ssidValue;
    private View passphraseLabel;
    private TextView passphraseValue;
    private ProgressBar progress;
    private View errorIcon;
    private View errorHint;
    private View nextStep;
    private View stepTwoPane;
    private TextView urlValue;
    private ImageView qrCode;
    private ImageView wifiQr;
    /**
     * Payload behind the current Wi-Fi QR bitmap, used to skip re-encoding an unchanged payload.
     */
    private String lastWifiPayload;
    private View errorPane;
    private View checked;
    private String currentAddress;
    private WebSharePreparationSession session;
    private NativeHotspotOwner owner;
    private String preparationVisit;
    /**
     * Launch extras read from the intent; they feed the routing policy and the selection-clearing
     * decision on exit.
     */
    private boolean entry;
    private int source;
    private boolean fromScanner;
    private boolean resumed;
    private boolean ready;
    private boolean ownerStarted;
    private boolean webStarted;
    private boolean exiting;
    /**
     * A browser connection that arrived before the screen was ready; cleared when routing succeeds
     * or the hotspot stops.
     */
    private boolean browserConnectionPending;
    /**
     * Set once the connected destination has been started; reset on each resume, and it stops
     * onDestroy from ending the preparation after a hand-off.
     */
    private boolean routed;
    private boolean destroyed;
    private boolean awaitingManualReturn;
    private boolean awaitingExistingReturn;
    /**
     * Consecutive restarts after stops, compared against MAX_START_ATTEMPTS.
     */
    private int restartAttempts;
    /**
     * Connection id already routed; saved across recreation so the same connection is never routed
     * twice.
     */
    private String handledBrowserConnection;
    private String lastQrUrl;
    private AlertDialog exitDialog;
    private AlertDialog manualDialog;
    private AlertDialog existingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If permissions are missing the activity finishes before any view or session is set, so
        // startOwner in onPostCreate returns at once because session is null.
        if (!ensureHotspotPermissions()) {
            return;
        }
        setContentView(R.layout.sl_web_activity_hotspot_share);
        entry = getIntent().getBooleanExtra("entry", false);
        source = getIntent().getIntExtra("source", 0);
        fromScanner = getIntent().getBooleanExtra("com.share.anyshare.it.extra.WEB_FROM_SCANNER", false);
        // Restored before routing can run, so a connection already handled before recreation is
        // not opened again.
        if (savedInstanceState != null) {
            handledBrowserConnection = savedInstanceState.getString("handled_browser_connection");
        }
        bindViews();
        configureToolbar();
        session = WebSharePreparationSession.get(this);
        // A new visit starts only on first creation; a recreated activity reuses the saved id,
        // which finishIfExpiredPreparation may then reject.
        preparationVisit = savedInstanceState == null
                ? session.beginPreparationVisit(WebShareMode.HOTSPOT)
                : savedInstanceState.getString(STATE_PREPARATION_VISIT);
        if (finishIfExpiredPreparation()) {
            return;
        }
        // Back press asks for confirmation instead of leaving directly.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                showExitConfirmation();
            }
        });
        showPreparing();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The hotspot starts after onCreate finishes; an early return there leaves session null or
        // exiting set, and the guard in startOwner stops it.
        startOwner();
    }

    private void bindViews() {
        createMessage = findViewById(R.id.sl_web_create_message);
        infoPane = findViewById(R.id.sl_web_layoutName);
        ssidValue = findViewById(R.id.sl_web_txt_hotspot);
        passphraseLabel = findViewById(R.id.sl_web_lyPass);
        passphraseValue = findViewById(R.id.sl_web_txt_pass_host);
        progress = findViewById(R.id.sl_web_create_progress);
        errorIcon = findViewById(R.id.sl_web_imgError);
        errorHint = findViewById(R.id.sl_web_txtDetailError);
        nextStep = findViewById(R.id.sl_web_txtNextStep);
        stepTwoPane = findViewById(R.id.sl_web_ly_connect);
        urlValue = findViewById(R.id.sl_web_txt_download);
        qrCode = findViewById(R.id.sl_web_img_qr_scan);
        wifiQr = findViewById(R.id.sl_web_imgQrHotspot);
        errorPane = findViewById(R.id.sl_web_lyError);
        checked = findViewById(R.id.sl_web_imgChecked);

        // Retry resets the restart counter and webStarted, so the server is ensured again, and
        // closes the old owner so startOwner attaches a fresh one.
        findViewById(R.id.sl_web_btnRetry).setOnClickListener(view -> {
            if (!ensureHotspotPermissions()) {
                return;
            }
            restartAttempts = 0;
            webStarted = false;
            closeOwner();
            startOwner();
        });
        nextStep.setOnClickListener(view -> {
            // The tag records that the user moved on to step two; renderReady reads it to keep
            // step two open across re-renders, and showPreparing clears it.
            view.setTag(Boolean.TRUE);
            view.setVisibility(View.GONE);
            stepTwoPane.setVisibility(View.VISIBLE);
        });
        // Both QR views open an enlarged dialog, which only appears once the view's tag holds an
        // encoded bitmap.
        qrCode.setOnClickListener(this::showQrDialog);
        wifiQr.setOnClickListener(this::showQrDialog);
    }

    /**
     * Returns false after handing the same extras to the permission activity and finishing this
     * one.
     */
    private boolean ensureHotspotPermissions() {
        if (WebHotspotPermissionActivity.mayStart(this)) {
            return true;
        }
        startActivity(new Intent(this, WebHotspotPermissionActivity.class)
                .putExtras(getIntent()));
        finish();
        return false;
    }

    private void configureToolbar() {
        Toolbar toolbar = findViewById(R.id.sl_web_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.sl_web_ic_arrowleft);
            actionBar.setTitle(R.string.sl_web_hotspot_mode);
        }
        toolbar.setNavigationContentDescription(androidx.appcompat.R.string.abc_action_bar_up_description);
        toolbar.setNavigationOnClickListener(view -> showExitConfirmation());
    }

    /**
     * The ownerStarted check stops a second start while a hotspot is already running.
     */
    private void startOwner() {
        if (session == null || isFinishing() || exiting || destroyed
                || finishIfExpiredPreparation() || ownerStarted) {
            return;
        }
        // Reuses the attached owner if there is one; otherwise the session supplies one and
        // receives ownerListener.
        NativeHotspotOwner current = owner;
        if (current == null) {
            current = session.attachHotspotListener(ownerListener);
            owner = current;
        }
        // An owner the session already has running skips straight to the started path.
        if (current.isStarted()) {
            handleHotspotStarted();
            return;
        }
        // On API 26 and above, a hotspot the user already has enabled leads to a prompt instead of
        // a new start.
        if (Build.VERSION.SDK_INT >= 26 && NativeHotspotOwner.existingHotspotEnabled(this)) {
            showExistingHotspotPrompt();
            return;
        }
        showPreparing();
        try {
            // webStarted makes the session server start at most once per start cycle; it is reset
            // by Retry and by a new intent.
            if (!webStarted) {
                session.ensureStarted(preparationVisit, source);
                webStarted = true;
            }
            owner.start();
        } catch (RuntimeException ignored) {
            handleHotspotFailure(1);
        }
    }

    private void handleHotspotStarted() {
        if (exiting || destroyed || finishIfExpiredPreparation()) {
            return;
        }
        // Marks the hotspot as up and closes any settings prompt, since neither is needed any
        // longer.
        ownerStarted = true;
        restartAttempts = 0;
        dismissDialog(manualDialog);
        manualDialog = null;
        dismissDialog(existingDialog);
        existingDialog = null;
        if (!webStarted) {
            session.ensureStarted(preparationVisit, source);
            webStarted = true;
        }
        // Removing the pending poll first keeps a single poll chain once refreshReadiness reposts
        // it.
        main.removeCallbacks(addressPoll);
        refreshReadiness();
    }

    private void handleHotspotFailure(int reason) {
        if (exiting || destroyed || finishIfExpiredPreparation()) {
            return;
        }
        main.removeCallbacks(addressPoll);
        ownerStarted = false;
        ready = false;
        closeOwner();
        showFailureState(R.string.sl_web_hotspot_creation_failed);
        // Code 2 asks the user to turn the hotspot on by hand and code 3 shows the
        // existing-hotspot prompt; any other code shows only the failure state.
        if (reason == 2) {
            showManualHotspotPrompt();
        } else if (reason == 3) {
            showExistingHotspotPrompt();
        }
    }

    private void handleHotspotStopped() {
        if (exiting || destroyed || finishIfExpiredPreparation()) {
            return;
        }
        main.removeCallbacks(addressPoll);
        ownerStarted = false;
        ready = false;
        browserConnectionPending = false;
        closeOwner();
        showNotReady();
        // Pre-increment: with a limit of 10, stops 1 through 10 each schedule startOwner one
        // second later, and the 11th stop shows the failure state instead.
        if (++restartAttempts <= MAX_START_ATTEMPTS) {
            main.postDelayed(this::startOwner, 1_000);
        } else {
            showFailureState(R.string.sl_web_hotspot_creation_failed);
        }
    }

    /**
     * Reads the hotspot address and session snapshot, then lets WebShareHotspotPolicy build the
     * URL and decide whether ready can be shown. While it cannot, the poll is reposted every 100
     * ms until the state changes, a failure appears or the activity pauses.
     */
    private void refreshReadiness() {
        main.removeCallbacks(addressPoll);
        if (exiting || destroyed || finishIfExpiredPreparation() || !ownerStarted) {
            return;
        }
        // Stored so openConnectedDestination builds its URL from the same address that is on
        // screen.
        currentAddress = NativeHotspotOwner.address(this);
        WebSharePreparationSession.Snapshot snapshot = session.snapshot();
        if (snapshot.phase() == WebSharePreparationSession.Phase.FAILED) {
            showFailureState(R.string.webshare_wifi_server_failed);
            return;
        }
        boolean listening = snapshot.phase() == WebSharePreparationSession.Phase.LISTENING;
        // Null when the address or port does not yet allow a URL, which keeps the not-ready branch
        // below.
        String url = WebShareHotspotPolicy.readyUrl(currentAddress, listening, snapshot.port());
        boolean displayReady = WebShareHotspotPolicy.canShowReady(
                owner != null && owner.isStarted(), owner == null ? null : owner.ssid(),
                listening, currentAddress, snapshot.port());
        if (displayReady && url != null) {
            renderReady(url);
        } else {
            showNotReady();
            main.postDelayed(addressPoll, 100);
        }
    }

    /**
     * Entry from the session listener; it applies the same gates before refreshing.
     */
    private void renderReadiness() {
        if (!exiting && !destroyed && ownerStarted) {
            refreshReadiness();
        }
    }

    /**
     * Sets ready before building the QR codes; if either QR fails, showFailureState runs
     * showNotReady, which sets ready back to false.
     */
    private void renderReady(String url) {
        ready = true;
        errorPane.setVisibility(View.GONE);
        errorIcon.setVisibility(View.GONE);
        errorHint.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        infoPane.setVisibility(View.VISIBLE);
        createMessage.setText(R.string.sl_web_connect_to_hotspot);
        String ssid = owner == null ? null : owner.ssid();
        String passphrase = owner == null ? null : owner.passphrase();
        // A leading space separates the value from its label in the layout; a missing SSID shows
        // an empty field.
        ssidValue.setText(ssid == null ? "" : " " + ssid);
        boolean showPassphrase = WebShareHotspotPolicy.shouldShowPassphrase(
                Build.VERSION.SDK_INT, passphrase);
        passphraseLabel.setVisibility(showPassphrase ? View.VISIBLE : View.GONE);
        passphraseValue.setVisibility(showPassphrase ? View.VISIBLE : View.GONE);
        passphraseValue.setText(showPassphrase ? " " + passphrase : "");
        urlValue.setText(url);
        // Short-circuit: the Wi-Fi QR is not built when the URL QR fails.
        if (!updateQrCode(url) || !updateWifiQr(ssid, passphrase)) {
            showFailureState(R.string.sl_web_qr_failed);
            return;
        }
        wifiQr.setVisibility(View.VISIBLE);
        checked.setVisibility(View.VISIBLE);
        // A null tag means the user has not pressed next step yet, so step one is shown; otherwise
        // step two stays open.
        if (nextStep.getTag() == null) {
            nextStep.setVisibility(View.VISIBLE);
            stepTwoPane.setVisibility(View.GONE);
        } else {
            nextStep.setVisibility(View.GONE);
            stepTwoPane.setVisibility(View.VISIBLE);
        }
        // Routes a browser connection that arrived while the screen was still preparing.
        if (browserConnectionPending) {
            openConnectedDestination();
        }
    }

    /**
     * Unlike showNotReady, also clears currentAddress and the step-two marker, so a fresh start
     * goes back to step one.
     */
    private void showPreparing() {
        ready = false;
        currentAddress = null;
        lastQrUrl = null;
        nextStep.setTag(null);
        clearWifiQr();
        errorPane.setVisibility(View.GONE);
        createMessage.setText(R.string.webshare_hotspot_creating);
        infoPane.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        errorIcon.setVisibility(View.GONE);
        errorHint.setVisibility(View.GONE);
        nextStep.setVisibility(View.GONE);
        stepTwoPane.setVisibility(View.GONE);
        ssidValue.setText("");
        passphraseLabel.setVisibility(View.GONE);
        passphraseValue.setText("");
        passphraseValue.setVisibility(View.GONE);
        urlValue.setText("");
        qrCode.setTag(null);
        qrCode.setImageDrawable(null);
    }

    /**
     * Hides every result view and clears both QR caches, so the next ready render re-encodes the
     * codes.
     */
    private void showNotReady() {
        ready = false;
        clearWifiQr();
        errorPane.setVisibility(View.GONE);
        infoPane.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        errorIcon.setVisibility(View.GONE);
        errorHint.setVisibility(View.GONE);
        nextStep.setVisibility(View.GONE);
        stepTwoPane.setVisibility(View.GONE);
        createMessage.setText(R.string.webshare_hotspot_creating);
        ssidValue.setText("");
        passphraseLabel.setVisibility(View.GONE);
        passphraseValue.setText("");
        passphraseValue.setVisibility(View.GONE);
        urlValue.setText("");
        qrCode.setTag(null);
        qrCode.setImageDrawable(null);
        lastQrUrl = null;
    }

    /**
     * The check icon becomes INVISIBLE rather than GONE, so it keeps its layout space.
     */
    private void clearWifiQr() {
        lastWifiPayload = null;
        wifiQr.setTag(null);
        wifiQr.setImageDrawable(null);
        wifiQr.setVisibility(View.GONE);
        checked.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds on showNotReady, then swaps the progress bar for the error pane and stops polling so
     * the failure stays on screen.
     */
    private void showFailureState(int messageRes) {
        main.removeCallbacks(addressPoll);
        showNotReady();
        progress.setVisibility(View.GONE);
        createMessage.setText(R.string.sl_web_connect_to_hotspot);
        errorPane.setVisibility(View.VISIBLE);
        errorIcon.setVisibility(View.VISIBLE);
        errorHint.setVisibility(View.VISIBLE);
        ((TextView) errorHint).setText(messageRes);
    }

    /**
     * Returns false when no payload can be formed or encoding throws; a cache hit needs both the
     * same payload and a bitmap already in the tag.
     */
    private boolean updateWifiQr(String ssid, String passphrase) {
        String payload = InviteHotspotQr.wifiPayload(ssid, passphrase);
        if (payload == null) {
            return false;
        }
        if (payload.equals(lastWifiPayload) && wifiQr.getTag() instanceof Bitmap) {
            return true;
        }
        try {
            Bitmap image = InviteHotspotQr.encode(payload);
            wifiQr.setTag(image);
            wifiQr.setImageBitmap(image);
            lastWifiPayload = payload;
            return true;
        } catch (WriterException error) {
            clearWifiQr();
            return false;
        } catch (IllegalArgumentException error) {
            clearWifiQr();
            return false;
        }
    }

    /**
     * Same cache rule as the Wi-Fi QR, keyed on the URL; on failure the tag is cleared, so the
     * enlarge dialog will not open.
     */
    private boolean updateQrCode(String url) {
        if (url.equals(lastQrUrl) && qrCode.getTag() instanceof Bitmap) {
            return true;
        }
        try {
            Bitmap image = bitmap(InviteQrEncoder.encode(url, 600));
            lastQrUrl = url;
            qrCode.setTag(image);
            qrCode.setImageBitmap(image);
            return true;
        } catch (WriterException error) {
            lastQrUrl = null;
            qrCode.setTag(null);
            qrCode.setImageDrawable(null);
            return false;
        } catch (IllegalArgumentException error) {
            lastQrUrl = null;
            qrCode.setTag(null);
            qrCode.setImageDrawable(null);
            return false;
        }
    }

    /**
     * Fills a row-major ARGB array: pixel (x, y) sits at y * width + x, so in a 600-wide matrix
     * (5, 2) is at index 1205. Set modules become opaque black and the rest opaque white.
     */
    private static Bitmap bitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                pixels[row + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Sizes scale by display density: at density 2.0 the image is at least 520 px with 52 px
     * padding, and the window height is set to 626 px. The window height is changed after show().
     */
    private void showQrDialog(View target) {
        Object tag = target.getTag();
        if (!(tag instanceof Bitmap)) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int size = Math.round(260 * density);
        int margin = Math.round(26 * density);
        ImageView image = new ImageView(this);
        image.setMinimumWidth(size);
        image.setMinimumHeight(size);
        image.setPadding(margin, margin, margin, margin);
        image.setImageBitmap((Bitmap) tag);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(image).create();
        dialog.show();
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.height = Math.round(313 * density);
        dialog.getWindow().setAttributes(attributes);
    }

    /**
     * Routes only while resumed, ready, not already routed and not exiting; each connection id is
     * routed at most once.
     */
    private void openConnectedDestination() {
        if (!resumed || !ready || routed || exiting || isFinishing() || finishIfExpiredPreparation()) {
            return;
        }
        String connectionId = session.browserConnectionId();
        if (connectionId == null || connectionId.equals(handledBrowserConnection)) {
            return;
        }
        WebSharePreparationSession.Snapshot snapshot = session.snapshot();
        if (snapshot.phase() != WebSharePreparationSession.Phase.LISTENING) {
            return;
        }
        // Passes listening as true because the phase was just checked, using the address shown on
        // screen.
        String url = WebShareHotspotPolicy.readyUrl(currentAddress, true, snapshot.port());
        if (url == null) {
            return;
        }
        // The policy chooses between web transfer and the other connected destination from the
        // visit's selected item count and the launch extras.
        WebShareHotspotPolicy.Route route = WebShareHotspotPolicy.route(
                session.selectedItemCountForVisit(preparationVisit), entry, source, fromScanner);
        Intent intent = WebActivityIntents.connected(this,
                        route == WebShareHotspotPolicy.Route.WEB_TRANSFER)
                .putExtra("entry", entry)
                .putExtra("action_", "ok")
                .putExtra("url", url)
                .putExtra("com.share.anyshare.it.extra.WEB_CONNECTION", connectionId)
                .putExtra("type", 0);
        try {
            startActivity(intent);
            // State changes only after startActivity succeeds; on failure the pending flag stays
            // set, so a later renderReady can try again.
            routed = true;
            browserConnectionPending = false;
            handledBrowserConnection = connectionId;
            if (route == WebShareHotspotPolicy.Route.WEB_TRANSFER) {
                session.acknowledgeTransferRequest(connectionId);
            }
        } catch (ActivityNotFoundException | SecurityException error) {
            Toast.makeText(this, R.string.navigation_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void showManualHotspotPrompt() {
        // && binds tighter than ||, so this returns when exiting, when destroyed, or when the
        // manual dialog is already showing. Cancel in this dialog exits the preparation.
        if (exiting || destroyed || manualDialog != null && manualDialog.isShowing()) {
            return;
        }
        manualDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.webshare_hotspot_manual_title)
                .setMessage(R.string.webshare_hotspot_manual_message)
                .setPositiveButton(R.string.open, (dialog, which) -> {
                    // onResume reads this flag after the user comes back from settings and tries
                    // to adopt the hotspot they enabled.
                    awaitingManualReturn = true;
                    openHotspotSettings();
                })
                .setNegativeButton(R.string.webshare_cancel, (dialog, which) -> exitPreparation())
                .setCancelable(false)
                .create();
        // Clears the field when the dialog closes; dismissDialog removes this listener first, and
        // its callers clear the field themselves.
        manualDialog.setOnDismissListener(dialog -> manualDialog = null);
        manualDialog.show();
    }

    /**
     * Same guard as the manual prompt; here Cancel leaves the activity on the failure screen
     * instead of exiting.
     */
    private void showExistingHotspotPrompt() {
        if (exiting || destroyed || existingDialog != null && existingDialog.isShowing()) {
            return;
        }
        existingDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.webshare_hotspot_manual_title)
                .setMessage(R.string.webshare_hotspot_manual_message)
                .setPositiveButton(R.string.open, (dialog, which) -> {
                    awaitingExistingReturn = true;
                    openHotspotSettings();
                })
                .setNegativeButton(R.string.webshare_cancel, (dialog, which) ->
                        showFailureState(R.string.sl_web_hotspot_creation_failed))
                .setCancelable(false)
                .create();
        existingDialog.setOnDismissListener(dialog -> existingDialog = null);
        existingDialog.show();
    }

    /**
     * Tries the tethering settings component first and falls back to the general wireless
     * settings; if neither opens, nothing else happens.
     */
    private void openHotspotSettings() {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setComponent(new ComponentName("com.android.settings",
                        "com.android.settings.TetherSettings"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException error) {
            try {
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            } catch (ActivityNotFoundException | SecurityException ignored) {
                // No settings screen could be opened.
            }
        }
    }

    /**
     * Returns when already exiting or finishing, or when the exit dialog is already showing;
     * Cancel just dismisses it.
     */
    private void showExitConfirmation() {
        if (exiting || isFinishing() || finishIfExpiredPreparation() || exitDialog != null && exitDialog.isShowing()) {
            return;
        }
        exitDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.webshare_exit_title)
                .setMessage(R.string.webshare_exit_message)
                .setNegativeButton(R.string.webshare_cancel, null)
                .setPositiveButton(R.string.webshare_exit, (dialog, which) -> exitPreparation())
                .create();
        exitDialog.setOnDismissListener(dialog -> exitDialog = null);
        exitDialog.show();
    }

    /**
     * exiting is set first so owner and session callbacks raised by the steps below are ignored;
     * the preparation is stopped before the owner is closed and the activity finishes.
     */
    private void exitPreparation() {
        if (exiting || finishIfExpiredPreparation()) {
            return;
        }
        exiting = true;
        main.removeCallbacks(addressPoll);
        TransferAnalytics.record(this, TransferAnalytics.Event.FLOW_EXIT,
                "web_prepare", "user_back", "no_observed_blocker", null, null,
                session.browserConnectionId(), 2);
        session.stopPreparation(preparationVisit,
                WebShareHotspotPolicy.shouldClearSelectionOnExit(entry, source));
        closeOwner();
        if (WebShareHotspotPolicy.shouldReturnToMainOnExit(entry)) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    /**
     * Hands the owner back to the session and forgets it, so the next startOwner attaches a new
     * one.
     */
    private void closeOwner() {
        NativeHotspotOwner current = owner;
        if (current == null) {
            return;
        }
        session.closeHotspot(current);
        owner = null;
        ownerStarted = false;
    }

    /**
     * Resets routed so a new browser connection can route after returning from a destination. A
     * return from the manual prompt tries to adopt the user's hotspot and prompts again if that
     * fails; a return from the existing prompt prompts again while that hotspot is still on,
     * otherwise starts normally.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (exiting || finishIfExpiredPreparation()) {
            return;
        }
        resumed = true;
        routed = false;
        if (session != null) {
            session.addListener(sessionListener);
        }
        if (awaitingManualReturn) {
            awaitingManualReturn = false;
            if (owner == null && session != null) {
                owner = session.attachHotspotListener(ownerListener);
            }
            if (owner == null || !owner.adoptManualHotspot()) {
                showManualHotspotPrompt();
            }
        } else if (awaitingExistingReturn) {
            awaitingExistingReturn = false;
            if (NativeHotspotOwner.existingHotspotEnabled(this)) {
                showExistingHotspotPrompt();
            } else {
                startOwner();
            }
        } else if (ownerStarted) {
            main.removeCallbacks(addressPoll);
            refreshReadiness();
        }
    }

    /**
     * Stops session events and polling while in the background; onResume restarts the poll if the
     * hotspot is up.
     */
    @Override
    protected void onPause() {
        resumed = false;
        if (session != null) {
            session.removeListener(sessionListener);
        }
        main.removeCallbacks(addressPoll);
        super.onPause();
    }

    /**
     * Saves the handled connection and visit id so recreation neither re-routes nor starts a new
     * visit.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("handled_browser_connection", handledBrowserConnection);
        outState.putString(STATE_PREPARATION_VISIT, preparationVisit);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns false while the session is missing or still accepts this visit. Otherwise it cancels
     * all posted work and detaches both listeners, dropping the owner without closing it through
     * the session, then finishes.
     */
    private boolean finishIfExpiredPreparation() {
        if (session == null || session.isPreparationVisit(preparationVisit)) {
            return false;
        }
        exiting = true;
        ready = false;
        browserConnectionPending = false;
        main.removeCallbacksAndMessages(null);
        session.removeListener(sessionListener);
        session.detachHotspotListener(ownerListener);
        owner = null;
        ownerStarted = false;
        finish();
        return true;
    }

    /**
     * The preparation is stopped only when truly finishing and not after a hand-off, so recreation
     * and routing to a destination keep it running.
     */
    @Override
    protected void onDestroy() {
        destroyed = true;
        main.removeCallbacks(addressPoll);
        if (session != null && isFinishing() && !routed) {
            session.stopPreparation(preparationVisit,
                    WebShareHotspotPolicy.shouldClearSelectionOnExit(entry, source));
        }
        if (session != null) {
            session.removeListener(sessionListener);
            session.detachHotspotListener(ownerListener);
        }
        owner = null;
        dismissDialog(exitDialog);
        dismissDialog(manualDialog);
        dismissDialog(existingDialog);
        exitDialog = null;
        manualDialog = null;
        existingDialog = null;
        super.onDestroy();
    }

    /**
     * Removes the dismiss listener first so the listener does not run while callers clear the
     * dialog fields.
     */
    private static void dismissDialog(AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        dialog.setOnDismissListener(null);
        dialog.dismiss();
    }

    /**
     * Starts over with a new visit for the new intent: pending work, listeners and dialogs are
     * dropped, flags and launch extras are reset, and the hotspot is started again. The previous
     * owner is detached, not closed through the session.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        main.removeCallbacksAndMessages(null);
        session.detachHotspotListener(ownerListener);
        dismissDialog(exitDialog);
        dismissDialog(manualDialog);
        dismissDialog(existingDialog);
        exitDialog = null;
        manualDialog = null;
        existingDialog = null;
        preparationVisit = session.beginPreparationVisit(WebShareMode.HOTSPOT);
        owner = null;
        ownerStarted = false;
        webStarted = false;
        exiting = false;
        awaitingManualReturn = false;
        awaitingExistingReturn = false;
        restartAttempts = 0;
        setIntent(intent);
        entry = intent.getBooleanExtra("entry", false);
        source = intent.getIntExtra("source", 0);
        fromScanner = intent.getBooleanExtra("com.share.anyshare.it.extra.WEB_FROM_SCANNER", false);
        handledBrowserConnection = null;
        routed = false;
        browserConnectionPending = false;
        showPreparing();
        startOwner();
    }
}
