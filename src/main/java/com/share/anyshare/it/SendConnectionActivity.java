/*
 * Runs the sender's side of connecting to a receiver. The user either scans a QR code with the
 * camera or picks a receiver found by network discovery, and the chosen ConnectionDescriptor
 * becomes scan.pending. A pending target goes through SendPreparationActivity when network
 * permissions are missing; runtime.connectTo then starts an attempt whose outcome arrives through
 * onConnectionChanged, and an authenticated session finishes the activity with RESULT_OK. Durable
 * progress lives in the ScanState ViewModel, whose Phase resumeFlow reads to pick the one panel or
 * page to show, so most handlers only set the phase and call resumeFlow. A scanned shareitPeer
 * code hands over to ShareitTransferModel instead, and the send-to-PC button validates the
 * selection off the main thread before opening the web share screens.
 */
package com.share.anyshare.it;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.BarcodeFormat;
import com.king.zxing.CaptureHelper;
import com.king.zxing.ViewfinderView;
import com.share.anyshare.it.analytics.TransferAnalytics;
import com.share.anyshare.it.connection.ConnectionDescriptor;
import com.share.anyshare.it.connection.ConnectionGuidePreferences;
import com.share.anyshare.it.connection.ConnectionGuideState;
import com.share.anyshare.it.connection.DiscoveredReceiver;
import com.share.anyshare.it.connection.DiscoveryController;
import com.share.anyshare.it.connection.ReceiveController;
import com.share.anyshare.it.connection.SenderConnectionFailure;
import com.share.anyshare.it.connection.SenderConnectionFlow;
import com.share.anyshare.it.connection.SenderFailureMessages;
import com.share.anyshare.it.connection.permission.CameraPermissionPolicy;
import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.files.SendDispatch;
import com.share.anyshare.it.files.SenderSelectionTicket;
import com.share.anyshare.it.shareit.AndroidTransferQr;
import com.share.anyshare.it.shareit.ShareitQr;
import com.share.anyshare.it.shareit.ShareitTransferModel;
import com.share.anyshare.it.shareit.ShareitTransferScreen;
import com.share.anyshare.it.shareit.ShareitTransferState;
import com.share.anyshare.it.shareme.ShareMeQr;
import com.share.anyshare.it.transfer.TransferSession;
import com.share.anyshare.it.transferui.CompletionFileLauncher;
import com.share.anyshare.it.ui.NavigationBarAppearance;
import com.share.anyshare.it.webshare.WebPickerDispatch;
import com.share.anyshare.it.webshare.WebSelectionDraft;
import com.share.anyshare.it.webshare.WebSharePreferences;
import com.share.anyshare.it.webshare.WebSharePreparationSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Registered as a runtime observer only between onStart and onStop, so connection events raised
 * while stopped never reach this activity; onResume re-reads the flow state to catch a success
 * that happened meanwhile.
 */
public final class SendConnectionActivity extends BaseActivity
        implements ConnectionRuntime.Observer {

    /** Durable flow state. */
    public static final class ScanState extends ViewModel {
        /**
         * Read by resumeFlow to choose what to render. onCreate resets the phases listed in
         * isScanOnlyPhase to CAMERA_READY after recreation, so only connection-related phases and
         * SHAREIT carry over a rotation.
         */
        private Phase phase = Phase.CAMERA_READY;
        /**
         * Receiver chosen for the current attempt. While non-null, the attempt belongs to this
         * activity: openWebShare, chooseReceiver and retryDiscovery refuse to run, renderPanel
         * switches to the opaque connection chrome, and onDestroy cancels the runtime's connection
         * if the activity finishes without success.
         */
        private ConnectionDescriptor pending;
        /**
         * Coarse runtime failure category. resolveCurrentState uses it to choose between the Wi-Fi
         * panel, location settings and returning to the scanner.
         */
        private ReceiveController.Failure failure;
        // Why the last connection attempt failed.
        private SenderConnectionFailure failureDetails;
        /**
         * Mirrors the password field through its TextWatcher. The field does not save its own
         * state, so this copy is what survives recreation and what renderPassword puts back.
         */
        private String passwordDraft = "";
        /**
         * String resource for the QR_INVALID panel, kept so resumeFlow can show the same message
         * again after a pause; rejectQr and selectShareit overwrite it.
         */
        private int qrErrorMessage = R.string.sl_conn_scan_invalid_qr;
        /**
         * Decoded target that is still waiting for its nearby or location permission. startShareit
         * clears it just before starting the model, so a non-null value means the transfer has not
         * been started.
         */
        private ShareitQr shareitQr;
        /**
         * Set on the first permission request for that branch. Together with a missing rationale
         * it makes the panel button open the app settings page instead of a system prompt.
         */
        private boolean shareitPermissionAsked;
        // Selection handed to Web Share from this screen.
        private WebSelectionDraft webDraft;
        /**
         * Tracks the hand-off to web share. Its isBusy check blocks the QR, discovery, send-to-PC
         * and connection entry points while a hand-off is under way.
         */
        private final SendDispatch webDispatch = new SendDispatch();
        /**
         * Last discovery state and failure that were logged. onDiscoveryChanged records
         * DISCOVERY_STATE only when either differs, and beginAvatarDiscovery resets both to null
         * so the first state of a new search is always logged.
         */
        private DiscoveryController.State discoveryState;
        private DiscoveryController.Failure discoveryError;
        // Whether SCAN_START was already recorded for the current scan.
        private boolean scanStarted;
        /**
         * Null until the first check, so checkCameraPermission always logs the first observation
         * and afterwards logs only changes between granted and denied.
         */
        private Boolean cameraGranted;
        /**
         * Passed with each connectTo call: "qr" after a decoded code, "discovery" after choosing a
         * receiver row.
         */
        private String connectionMethod = "unknown";
        /**
         * Created lazily in onCreate; while it says the guide should show automatically,
         * resumeFlow opens the sheet and startDiscovery and chooseReceiver do nothing.
         */
        private ConnectionGuideState guide;
        /**
         * Tracks the attempt lifecycle: start, retry, failed, connected and claimHandoff each take
         * the attempt they belong to, so events for an older attempt can be refused by returning
         * false or null.
         */
        private final SenderConnectionFlow connectionFlow = new SenderConnectionFlow();

        /**
         * Runs only when the ViewModel is discarded for good, not on a configuration change. It
         * drops the attempt and password, revokes the web draft and cancels the web dispatch.
         */
        @Override
        protected void onCleared() {
            pending = null;
            failureDetails = null;
            connectionFlow.clear();
            passwordDraft = "";
            if (webDraft != null) {
                webDraft.revoke();
            }
            webDraft = null;
            webDispatch.cancel();
        }
    }

    /**
     * Phases that only show the camera, its error panels or discovery. After recreation onCreate
     * turns them into CAMERA_READY, so the camera and the search restart only after the user taps
     * again. For example, rotating during SCANNING shows the camera intro rather than reopening
     * the camera.
     */
    private static boolean isScanOnlyPhase(Phase phase) {
        return phase == Phase.CAMERA_READY || phase == Phase.SCANNING
                || phase == Phase.CAMERA_PERMISSION || phase == Phase.CAMERA_ERROR
                || phase == Phase.QR_INVALID || phase == Phase.DISCOVERY;
    }

    /**
     * One value per screen state. resumeFlow has a branch for most of them; PASSWORD and
     * NETWORK_PERMISSION are acted on only while a pending target exists, and otherwise fall
     * through to CAMERA_READY.
     */
    private enum Phase {
        CAMERA_READY,
        SCANNING,
        CAMERA_PERMISSION,
        CAMERA_ERROR,
        QR_INVALID,
        DISCOVERY,
        NETWORK_PERMISSION,
        PASSWORD,
        CONNECTING,
        FAILED,
        SHAREIT
    }

    private final Handler main = new Handler(Looper.getMainLooper());

    private ScanState scan;
    /**
     * Holds the alternate-family transfer state; its screen LiveData being non-null at creation
     * forces the SHAREIT phase.
     */
    private ShareitTransferModel shareit;
    /**
     * Created once, when a shareit transfer first reports a connection, and closed in onDestroy.
     */
    private ShareitTransferScreen transferScreen;
    /**
     * Built lazily on the first startCapture and then only paused and resumed, with onDestroy
     * releasing it.
     */
    private CaptureHelper capture;

    private TextView status;
    private Button action;
    private TextView toolbarTitle;
    private View backButton;
    private View sendPcButton;
    private View helpButton;
    private View bottomActions;
    private View cameraIntro;
    private LinearLayout permissionPanel;

    private SurfaceView surface;

    private ViewfinderView viewfinder;

    private View tips;

    private View discoveryPanel;
    private TextView discoveryTitle;
    private View discoverySearchPage;
    private View discoveryRetryPage;
    private com.airbnb.lottie.LottieAnimationView discoveryRadar;
    private RecyclerView discoveryList;
    private ReceiverRows receiverRows;
    private DiscoveryController discovery;
    private DiscoveryController.Failure discoveryFailure;

    /**
     * Vertical shift applied to the decoder's framing rectangle so decoding lines up with the
     * drawn viewfinder frame; computed once in onCreate.
     */
    private int framingOffset;
    private View qrAction;
    private View avatarAction;
    private View connectingPage;
    private View passwordPage;
    private View connectionFailurePage;
    private LottieAnimationView connectionAnimation;
    private EditText passwordInput;

    private View failureRetry;

    private TextView failureCode;
    private TextView failureReason;
    private View failureRepairPanel;
    private TextView failureRepairMessage;
    private TextView failureRepairAction;
    /**
     * Process-wide connection runtime shared with the rest of the app; this activity only starts,
     * cancels and observes attempts on it.
     */
    private ConnectionRuntime runtime;
    /**
     * Non-null exactly while the guide sheet is shown. The entry points and resumeFlow treat it as
     * a modal block.
     */
    private BottomSheetDialog guide;
    /**
     * True from launching SendPreparationActivity until its result arrives. It is saved in the
     * instance state so a recreated activity neither launches preparation again nor renders a
     * screen underneath it.
     */
    private boolean preparationInFlight;
    /**
     * Set while a system permission prompt is open. It disables the panel button and blocks the
     * scan, discovery, web share and receiver choice actions.
     */
    private boolean permissionRequestInFlight;
    /**
     * Tracks the onResume to onPause window. Nearly every handler checks it, so results that
     * arrive while paused only update state and leave rendering to the next resumeFlow.
     */
    private boolean resumed;
    private boolean started;
    /**
     * Set once the hand-off is claimed; it makes completeAuthenticatedConnection run once and
     * keeps onDestroy from cancelling the connection that was handed over.
     */
    private boolean successful;
    /**
     * True between capture.onResume and the matching onPause. startCapture and stopCapture check
     * it so those calls stay paired however often they are invoked.
     */
    private boolean captureResumed;
    // Validates the web selection off the main thread.
    private final ExecutorService webSelectionWorker = Executors.newSingleThreadExecutor();
    /**
     * The validation currently owned by this activity. onPause releases it, and the worker's
     * result is dropped unless the dispatch still considers it current.
     */
    private SendDispatch.Validation webValidation;

    /**
     * Moves CAMERA_PERMISSION to SCANNING only when the prompt was granted; any other phase means
     * the user has moved on and is left alone. If paused, the next onResume runs resumeFlow
     * instead.
     */
    private final ActivityResultLauncher<String> cameraPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                permissionRequestInFlight = false;
                recordCameraResult();
                if (granted && scan.phase == Phase.CAMERA_PERMISSION) {
                    scan.phase = Phase.SCANNING;
                }
                if (!isFinishing() && resumed) {
                    resumeFlow();
                }
            });

    /**
     * The settings page reports no grant, so permission is re-checked on return before leaving
     * CAMERA_PERMISSION.
     */
    private final ActivityResultLauncher<Intent> cameraSettings =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                permissionRequestInFlight = false;
                recordCameraResult();
                if (hasCameraPermission() && scan.phase == Phase.CAMERA_PERMISSION) {
                    scan.phase = Phase.SCANNING;
                }
                if (!isFinishing() && resumed) {
                    resumeFlow();
                }
            });

    /**
     * A result other than RESULT_OK abandons the whole flow. On success the phase is chosen again:
     * with a pending target it becomes NETWORK_PERMISSION so resumeFlow connects, otherwise it
     * keeps DISCOVERY or falls back to SCANNING.
     */
    private final ActivityResultLauncher<Intent> preparation =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                preparationInFlight = false;
                if (isFinishing()) {
                    return;
                }
                if (result.getResultCode() != RESULT_OK) {
                    cancelAndFinish();
                    return;
                }
                scan.failure = null;
                scan.failureDetails = null;
                scan.phase = scan.pending != null
                        ? Phase.NETWORK_PERMISSION
                        : scan.phase == Phase.DISCOVERY
                                ? Phase.DISCOVERY
                                : Phase.SCANNING;
                if (resumed) {
                    resumeFlow();
                }
            });

    /**
     * Shared by the Wi-Fi and location settings screens. With a pending target the flow re-enters
     * NETWORK_PERMISSION so resumeFlow re-checks permissions and connects; without one the user
     * came from a discovery failure, so discovery is forced to restart, and startDiscovery still
     * only starts when the phase is DISCOVERY.
     */
    private final ActivityResultLauncher<Intent> networkSettings =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (scan != null && scan.pending != null && !isFinishing()) {
                    scan.phase = Phase.NETWORK_PERMISSION;
                    if (resumed) {
                        resumeFlow();
                    }
                } else if (resumed) {
                    startDiscovery(true);
                }
            });

    /**
     * The individual grants are not read here; resumeFlow reaches startShareit, which checks the
     * permission itself and either starts or shows the panel again.
     */
    private final ActivityResultLauncher<String[]> shareitPermissions =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grants -> {
                permissionRequestInFlight = false;
                if (resumed && !isFinishing()) {
                    resumeFlow();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exit that does not reach completeAuthenticatedConnection reports RESULT_CANCELED to
        // the caller.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.sl_conn_scan);
        findViewById(android.R.id.content).setBackgroundColor(0xFFFFFFFF);
        getWindow().setStatusBarColor(0xFFFFFFFF);
        NavigationBarAppearance.applyLightSurface(getWindow());
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(true);
        // Both ViewModels survive configuration changes, so state set before a rotation is still
        // there when the views below are rebuilt.
        scan = new ViewModelProvider(this).get(ScanState.class);
        shareit = new ViewModelProvider(this).get(ShareitTransferModel.class);
        // The shareit model is restored from the bundle only when onSaveInstanceState wrote it,
        // which happens only in the SHAREIT phase.
        if (savedInstanceState != null) {
            shareit.restore(savedInstanceState.getBundle("shareit_transfer"));
        }
        // A restored or surviving transfer screen means the shareit branch was running, so the
        // phase is forced back to SHAREIT.
        if (shareit.screen().getValue() != null) {
            scan.phase = Phase.SHAREIT;
        }
        if (scan.guide == null) {
            scan.guide = new ConnectionGuideState(new ConnectionGuidePreferences(this));
        }
        // The flag restored here keeps the guide from popping up again after recreation once the
        // user has dismissed it.
        if (savedInstanceState != null) {
            scan.guide.restoreDismissed(savedInstanceState.getBoolean("guide_acknowledged"));
        }
        if (savedInstanceState != null && isScanOnlyPhase(scan.phase)) {
            scan.phase = Phase.CAMERA_READY;
        }
        if (savedInstanceState != null) {
            // Restored so a preparation result still on its way is not raced by a second launch
            // from resumeFlow.
            preparationInFlight = savedInstanceState.getBoolean("preparation_in_flight");
        }
        runtime = ConnectionRuntime.get(this);
        toolbarTitle = findViewById(R.id.sl_conn_scan_title);
        backButton = findViewById(R.id.sl_conn_scan_back);
        backButton.setOnClickListener(v -> exitConnectionFlow());
        sendPcButton = findViewById(R.id.sl_conn_scan_send_pc);
        sendPcButton.setOnClickListener(v -> openWebShare());
        // The net_err extra hides the send-to-PC button; setScanChrome applies the same rule
        // whenever the scan chrome is restored.
        sendPcButton.setVisibility(getIntent()
                .getBooleanExtra("net_err", false)
                ? View.GONE
                : View.VISIBLE);
        helpButton = findViewById(R.id.sl_conn_scan_help);
        helpButton.setOnClickListener(v -> showGuide());
        bottomActions = findViewById(R.id.sl_conn_scan_actions);
        qrAction = findViewById(R.id.sl_conn_scan_qr_action);
        avatarAction = findViewById(R.id.sl_conn_scan_avatar_action);
        qrAction.setOnClickListener(v -> beginQrScan());
        avatarAction.setOnClickListener(v -> beginAvatarDiscovery());

        FrameLayout stage = findViewById(R.id.sl_conn_scan_stage);
        View cameraView = getLayoutInflater().inflate(R.layout.sl_conn_scan_camera, stage, false);
        stage.addView(cameraView);
        surface = cameraView.findViewById(R.id.sl_conn_scan_surface);
        viewfinder = cameraView.findViewById(R.id.sl_conn_scan_viewfinder);
        tips = cameraView.findViewById(R.id.sl_conn_scan_tips);
        // Places the viewfinder frame at 16% of the height left below the status and action bars,
        // then sets framingOffset to that frame top minus the top a vertically centred frame would
        // have. Example: a 2000 px screen, 150 px action bar, 50 px status bar and 600 px frame
        // give a frame top of 288, a centred top of 1000 - 50 - 150 - 300 = 500, and an offset of
        // -212.
        Point screen = new Point();
        getWindowManager().getDefaultDisplay().getSize(screen);
        int actionBar = 0;
        TypedValue actionBarHeight = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, actionBarHeight, true)) {
            actionBar = TypedValue.complexToDimensionPixelSize(
                    actionBarHeight.data, getResources().getDisplayMetrics());
        }
        int statusHeight = referenceStatusBarHeight();
        viewfinder.setFrameTop((int) ((screen.y - actionBar - statusHeight) * 0.16f));
        ViewGroup.MarginLayoutParams messageMargins =
                (ViewGroup.MarginLayoutParams) tips.getLayoutParams();
        // The tips text sits just below the frame, so the frame top must be set before this margin
        // is read.
        messageMargins.topMargin = viewfinder.getFrameBottom()
                + getResources().getDimensionPixelSize(R.dimen.scan_frame_msg_1_top);
        tips.setLayoutParams(messageMargins);
        framingOffset = viewfinder.getFrameTop() - (screen.y / 2 - statusHeight
                - actionBar - viewfinder.getFrameHeight() / 2);
        // Overlay pages are stacked in the order they are added, so later views (discovery, status
        // panel, connection pages) draw above the camera views.
        cameraIntro = getLayoutInflater().inflate(R.layout.sl_conn_scan_camera_intro, stage, false);
        stage.addView(cameraIntro, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        cameraIntro.findViewById(R.id.sl_conn_scan_open_camera).setOnClickListener(v -> beginQrScan());
        createDiscoveryPanel(stage);
        createStatusPanel(stage);
        createConnectionPages(stage);

        // Snapshots are drawn only while the phase is SHAREIT; in other phases the observer stays
        // registered but does nothing.
        shareit.screen().observe(this, snapshot -> {
            if (scan.phase == Phase.SHAREIT) {
                showShareitTransfer(snapshot);
            }
        });
        // On a fresh start the camera intro is shown; resumeFlow later decides the real screen
        // once the activity is resumed.
        if (scan.phase == Phase.SHAREIT) {
            renderShareit();
        } else {
            showCameraReady();
        }

        // Back goes through the same exit path as the toolbar arrow, so analytics and cleanup run
        // the same way for both.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                exitConnectionFlow();
            }
        });
    }

    // Status bar height from the system dimension, falling back to the window insets.
    private int referenceStatusBarHeight() {
        // getIdentifier returns 0 when the system dimension is missing, which selects the insets
        // fallback.
        int resource = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resource > 0) {
            return getResources().getDimensionPixelSize(resource);
        }
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
        // Insets are null before the decor view is attached, and the height then counts as 0.
        if (insets == null) {
            return 0;
        }
        return insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
    }

    /**
     * The observer is added when started, not resumed, so connection results still arrive while a
     * settings or preparation screen covers this one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        runtime.addObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The dispatch is told on every resume that the foreground is back, before resumeFlow
        // reads its stage.
        scan.webDispatch.transferReturned();
        // A success can be reached while this activity was stopped and not observing; completing
        // the hand-off here keeps it from staying on the connecting page.
        if (scan.connectionFlow.state() == SenderConnectionFlow.State.SUCCESS) {
            completeAuthenticatedConnection(scan.connectionFlow.activeAttempt());
        }
        // completeAuthenticatedConnection may have just called finish, in which case nothing else
        // should render.
        if (isFinishing()) {
            return;
        }
        resumeFlow();
    }

    /**
     * Work started while resumed is undone here: the validation is released so its late result is
     * ignored, animations pause, the camera and discovery stop, and any queued handler messages
     * are dropped.
     */
    @Override
    protected void onPause() {
        resumed = false;
        scan.webDispatch.releaseValidation(webValidation);
        webValidation = null;
        pauseConnectionAnimation();
        pauseDiscoveryRadar();
        stopCapture();
        if (discovery != null) {
            discovery.stop();
        }
        main.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * The observer is removed before super.onStop so no connection callback reaches a stopped
     * activity.
     */
    @Override
    protected void onStop() {
        started = false;
        runtime.removeObserver(this);
        super.onStop();
    }

    /**
     * Teardown runs in two layers: per-instance views, worker, guide, discovery and camera are
     * always released, while the sender selection ticket and web draft are dropped only when the
     * activity is finishing, because a recreated instance still needs them.
     */
    @Override
    protected void onDestroy() {
        if (transferScreen != null) {
            transferScreen.close();
        }
        // Interrupts a running validation; a result posted afterwards fails the isDestroyed check
        // in the UI callback.
        webSelectionWorker.shutdownNow();
        if (isFinishing()) {
            SenderSelectionTicket.revoke(getIntent()
                    .getStringExtra("com.share.anyshare.it.extra.SENDER_SELECTION_TICKET"));
            discardWebDraft();
        }
        cancelConnectionAnimation();
        cancelDiscoveryRadar();
        // The dismiss listener is removed first so dismissing the sheet does not call resumeFlow
        // on a destroyed activity.
        if (guide != null) {
            guide.setOnDismissListener(null);
            guide.dismiss();
            guide = null;
        }
        main.removeCallbacksAndMessages(null);
        if (discovery != null) {
            discovery.close();
        }
        if (capture != null) {
            capture.onDestroy();
        }
        // Cancel only this activity's unfinished connection request.
        if (isFinishing() && !successful && scan != null && scan.pending != null) {
            // After a successful hand-off successful is true, so the connection that was passed to
            // the caller is not cancelled.
            runtime.cancelConnecting();
            scan.pending = null;
        }
        super.onDestroy();
    }

    // Let the running capture handle touches before normal dispatch.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The capture only sees touches while it is running; otherwise the event takes the normal
        // activity path.
        if (captureResumed && capture != null && capture.onTouchEvent(event)) {
            return true;
        }
        if (super.onTouchEvent(event)) {
            return true;
        }
        return false;
    }

    /**
     * Builds in code the one message panel reused for camera permission, camera errors, invalid
     * codes, discovery failures, shareit permission and network permission. Its button always
     * calls resolveCurrentState, which picks the action from the current phase. It is clickable so
     * taps do not reach the camera views underneath.
     */
    private void createStatusPanel(FrameLayout stage) {
        permissionPanel = new LinearLayout(this);
        permissionPanel.setId(R.id.scanner_permission_panel);
        permissionPanel.setOrientation(LinearLayout.VERTICAL);
        permissionPanel.setGravity(Gravity.CENTER);
        permissionPanel.setPadding(dp(32), dp(24), dp(32), dp(24));
        // renderPanel replaces this dark background with white and sets dark text each time it
        // shows the panel.
        permissionPanel.setBackgroundColor(0xEE000000);
        permissionPanel.setClickable(true);
        permissionPanel.setVisibility(View.GONE);

        status = new TextView(this);
        status.setId(R.id.scanner_status);
        status.setTextColor(0xFFFFFFFF);
        status.setTextSize(16f);
        status.setGravity(Gravity.CENTER);
        // Screen readers announce each new status text politely.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        permissionPanel.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        action = new Button(this);
        action.setId(R.id.scanner_permission_action);
        action.setVisibility(View.GONE);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        buttonParams.topMargin = dp(20);
        permissionPanel.addView(action, buttonParams);
        action.setOnClickListener(v -> resolveCurrentState());

        stage.addView(permissionPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Central dispatcher that renders the current phase and starts any work it needs. The order
     * matters: a web validation that is still owed runs first, a pending preparation result
     * suppresses all rendering, SHAREIT has its own path, and an open or automatic guide blocks
     * every phase below it. Example: NETWORK_PERMISSION with a pending target connects when
     * permissions are granted and opens preparation otherwise.
     */
    private void resumeFlow() {
        if (!resumed || isFinishing()) {
            return;
        }
        if (scan.webDispatch.stage() == SendDispatch.Stage.VALIDATING) {
            validateWebSelection();
            return;
        }
        // Re-enabled here because validateWebSelection disables it while a validation runs.
        sendPcButton.setEnabled(true);
        if (preparationInFlight) {
            return;
        }
        if (scan.phase == Phase.SHAREIT) {
            if (scan.shareitQr != null) {
                startShareit();
            } else {
                renderShareit();
            }
            return;
        }
        // The guide is shown automatically until the user dismisses it; while shown, its dismiss
        // listener is what calls resumeFlow again.
        if (scan.guide.shouldShowAutomatically() || guide != null) {
            if (guide == null) {
                showGuide();
            }
            return;
        }
        if (scan.phase == Phase.CONNECTING) {
            renderConnecting();
        } else if (scan.phase == Phase.PASSWORD && scan.pending != null) {
            renderPassword();
        } else if (scan.phase == Phase.NETWORK_PERMISSION && scan.pending != null) {
            if (hasNetworkPermissions()) {
                connectPending();
            } else {
                openPreparation();
            }
        } else if (scan.phase == Phase.FAILED) {
            renderFailure();
        } else if (scan.phase == Phase.SCANNING) {
            // Permission can be revoked while paused, so SCANNING is re-checked on each resume and
            // falls back to the permission panel.
            if (hasCameraPermission()) {
                startCapture();
            } else {
                scan.phase = Phase.CAMERA_PERMISSION;
                renderCameraPermission();
            }
        } else if (scan.phase == Phase.CAMERA_PERMISSION) {
            renderCameraPermission();
        } else if (scan.phase == Phase.CAMERA_ERROR) {
            renderPanel(R.string.sl_conn_scan_camera_unavailable, R.string.sl_conn_scan_camera_retry);
        } else if (scan.phase == Phase.QR_INVALID) {
            renderPanel(scan.qrErrorMessage, R.string.sl_conn_scan_camera_retry);
        } else if (scan.phase == Phase.DISCOVERY) {
            showDiscovery();
            startDiscovery(false);
        } else {
            // Catches CAMERA_READY and any PASSWORD or NETWORK_PERMISSION left without a pending
            // target.
            scan.phase = Phase.CAMERA_READY;
            showCameraReady();
        }
    }

    /**
     * Idle scan screen: intro card and bottom actions visible, camera views kept INVISIBLE so the
     * surface still has a size.
     */
    private void showCameraReady() {
        hideConnectionPages();
        setScanChrome();
        cameraIntro.setVisibility(View.VISIBLE);
        discoveryPanel.setVisibility(View.GONE);
        permissionPanel.setVisibility(View.GONE);
        surface.setVisibility(View.INVISIBLE);
        viewfinder.setVisibility(View.INVISIBLE);
        tips.setVisibility(View.INVISIBLE);
        bottomActions.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the discovery panel over the hidden camera views; renderDiscovery later fills in its
     * pages.
     */
    private void showDiscovery() {
        hideConnectionPages();
        setScanChrome();
        cameraIntro.setVisibility(View.GONE);
        permissionPanel.setVisibility(View.GONE);
        surface.setVisibility(View.INVISIBLE);
        viewfinder.setVisibility(View.INVISIBLE);
        tips.setVisibility(View.INVISIBLE);
        discoveryPanel.setVisibility(View.VISIBLE);
        bottomActions.setVisibility(View.VISIBLE);
    }

    /**
     * Starts a fresh QR scan from the intro, the bottom action or a retry. It refuses while
     * another modal or request is active, clears the previous attempt and then either resumes
     * scanning or shows the permission panel. The camera prompt opens automatically only when
     * CameraPermissionPolicy allows it, given whether the camera was ever requested before.
     */
    private void beginQrScan() {
        if (!resumed || isFinishing() || guide != null || preparationInFlight
                || permissionRequestInFlight || scan.webDispatch.isBusy()) {
            return;
        }
        TransferAnalytics.record(this, TransferAnalytics.Event.SCAN_CLICK);
        // Cleared so the next preview start records SCAN_START again.
        scan.scanStarted = false;
        // Logs the camera grant only when it differs from the last value seen.
        checkCameraPermission();
        stopCapture();
        if (discovery != null) {
            discovery.stop();
        }
        scan.pending = null;
        scan.failure = null;
        scan.failureDetails = null;
        scan.connectionFlow.clear();
        scan.passwordDraft = "";
        // With permission the SCANNING phase is rendered through resumeFlow, which opens the
        // camera.
        scan.phase = hasCameraPermission() ? Phase.SCANNING : Phase.CAMERA_PERMISSION;
        if (scan.phase == Phase.SCANNING) {
            resumeFlow();
        } else {
            renderCameraPermission();
            if (CameraPermissionPolicy.shouldRequestAutomatically(
                    false, wasPermissionRequested("camera"),
                    permissionRequestInFlight)) {
                requestCamera();
            }
        }
    }

    /**
     * Switches to finding receivers on the network. Any attempt still pending on the runtime is
     * cancelled, attempt state is cleared and the search is started with force, so a search
     * already running restarts.
     */
    private void beginAvatarDiscovery() {
        if (!resumed || isFinishing() || guide != null || preparationInFlight
                || permissionRequestInFlight || scan.webDispatch.isBusy()) {
            return;
        }
        TransferAnalytics.record(this, TransferAnalytics.Event.FIND_DEVICE_CLICK);
        // Resetting these makes the first state of the new search count as a change for analytics.
        scan.discoveryState = null;
        scan.discoveryError = null;
        stopCapture();
        if (scan.pending != null) {
            runtime.cancelConnecting();
        }
        scan.pending = null;
        scan.failure = null;
        scan.failureDetails = null;
        scan.connectionFlow.clear();
        scan.phase = Phase.DISCOVERY;
        showDiscovery();
        startDiscovery(true);
    }

    /**
     * Passing false as the grant state selects the button label for the not-yet-granted case: open
     * settings when the policy says prompts can no longer appear, otherwise ask for the camera.
     */
    private void renderCameraPermission() {
        int action = cameraPermissionState(false) == CameraPermissionPolicy.State.OPEN_SETTINGS
                ? R.string.sl_conn_scan_open_settings
                : R.string.sl_conn_scan_camera_action;
        renderPanel(R.string.sl_conn_scan_camera_permission, action);
    }

    /**
     * Hands the current selection to web share. The selection ticket from the intent is consumed
     * once into a draft that lives in ScanState, so a second tap reuses the draft and does not
     * claim the ticket again.
     */
    private void openWebShare() {
        if (!resumed || isFinishing() || scan.pending != null || guide != null
                || preparationInFlight || permissionRequestInFlight
                || scan.webDispatch.isBusy()) {
            return;
        }
        if (scan.webDraft == null) {
            List<FileEntry> claimed = SenderSelectionTicket.consume(
                    getIntent().getStringExtra("com.share.anyshare.it.extra.SENDER_SELECTION_TICKET"));
            scan.webDraft = new WebSelectionDraft(
                    claimed == null ? Collections.emptyList() : claimed);
        } else if (!scan.webDraft.canRetry()) {
            // A draft that can no longer be retried is replaced by an empty one.
            scan.webDraft = new WebSelectionDraft(Collections.emptyList());
        }
        // An empty selection still opens web share, through the connection-only dispatch. The
        // local started flag is the dispatch's answer, not the lifecycle field of the same name.
        List<FileEntry> entries = scan.webDraft.entries();
        boolean started = entries.isEmpty()
                ? scan.webDispatch.beginConnectionOnly()
                : scan.webDispatch.begin(entries);
        // Camera and discovery stop only when the dispatch actually accepted the request.
        if (started) {
            stopCapture();
            discovery.stop();
            validateWebSelection();
        }
    }

    /**
     * Runs WebPickerDispatch.validate on the single worker thread and applies its result back on
     * the UI thread. Only one validation is owned at a time, and a result is dropped if the
     * activity paused, finished or was destroyed, or if the dispatch has moved on to another
     * validation.
     */
    private void validateWebSelection() {
        if (!resumed || webValidation != null || isFinishing()) {
            return;
        }
        // Null means there is nothing to validate, and nothing is started.
        SendDispatch.Validation validation = scan.webDispatch.claimValidation();
        if (validation == null) {
            return;
        }
        // The draft is captured now so the callback acts on the draft that was validated even if
        // ScanState later holds a new one.
        WebSelectionDraft draft = scan.webDraft;
        webValidation = validation;
        sendPcButton.setEnabled(false);
        webSelectionWorker.execute(() -> {
            WebPickerDispatch.ValidatedSelection selection =
                    WebPickerDispatch.validate(validation);
            runOnUiThread(() -> {
                if (!resumed || isFinishing() || isDestroyed()
                        || !scan.webDispatch.isCurrent(validation)) {
                    return;
                }
                webValidation = null;
                // A null consume result means the selection could not be read; the draft is
                // discarded and the flow continues on this screen.
                if (WebPickerDispatch.consume(scan.webDispatch, selection) == null) {
                    WebSharePreparationSession.get(this).discardSelectionDraft(draft);
                    Toast.makeText(this, R.string.picker_unreadable_selection, Toast.LENGTH_SHORT).show();
                    resumeFlow();
                    return;
                }
                WebSharePreparationSession preparation = WebSharePreparationSession.get(this);
                // When the draft cannot replace the session's draft, the dispatch is returned so
                // the buttons work again.
                if (!preparation.replaceSelectionDraft(draft)) {
                    scan.webDispatch.transferReturned();
                    Toast.makeText(this, R.string.picker_unreadable_selection, Toast.LENGTH_SHORT).show();
                    resumeFlow();
                    return;
                }
                // First-time users see the web share intro; later ones go straight to mode
                // selection.
                Class<?> destination = new WebSharePreferences(this).introShown()
                        ? WebShareModeSelectActivity.class
                        : WebShareIntroActivity.class;
                try {
                    startActivity(new Intent(this, destination)
                            .putExtra("entry", getIntent().getBooleanExtra("entry", false))
                            .putExtra("source", 1)
                            .putExtra("analytics_direction", "send")
                            .putExtra("com.share.anyshare.it.extra.WEB_FROM_SCANNER", true));
                } catch (ActivityNotFoundException | SecurityException error) {
                    // If the screen cannot be started, the draft is discarded and the dispatch
                    // returned, leaving this screen usable.
                    preparation.discardSelectionDraft(draft);
                    scan.webDispatch.transferReturned();
                    Toast.makeText(this, R.string.navigation_unavailable, Toast.LENGTH_SHORT).show();
                    resumeFlow();
                }
            });
        });
    }

    /**
     * Shows the help bottom sheet and pauses the camera and discovery beneath it. Dismissing the
     * sheet records the dismissal in the guide state and calls resumeFlow, which restarts whatever
     * the phase requires.
     */
    private void showGuide() {
        if (!resumed || isFinishing() || guide != null) {
            return;
        }
        stopCapture();
        if (discovery != null) {
            discovery.stop();
        }
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        guide = dialog;
        // A throwaway parent lets the layout be inflated with layout params before the dialog owns
        // it.
        FrameLayout parent = new FrameLayout(dialog.getContext());
        View content = getLayoutInflater().inflate(R.layout.sl_conn_scan_help_sheet, parent, false);
        content.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        content.findViewById(R.id.sl_conn_scan_help_got_it).setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(content);
        // The sheet opens fully expanded, and its container is made transparent so the layout's
        // own background shows.
        dialog.setOnShowListener(v -> {
            dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            View bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        dialog.setOnDismissListener(v -> {
            guide = null;
            scan.guide.dismissed();
            resumeFlow();
        });
        dialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keep the guide acknowledged across recreation.
        outState.putBoolean("guide_acknowledged", scan.guide.dismissedThisActivity());
        // Remember that a preparation result is still pending.
        outState.putBoolean("preparation_in_flight", preparationInFlight);
        // The shareit model is saved only in its own phase; onCreate restores it only when the
        // bundle entry exists.
        if (scan.phase == Phase.SHAREIT) {
            outState.putBundle("shareit_transfer", shareit.save());
        }
        super.onSaveInstanceState(outState);
    }

    /** Starts or resumes the camera capture. */
    private void startCapture() {
        // Repeat calls are no-ops while the capture is running, and nothing opens without
        // permission or while paused.
        if (!resumed || !hasCameraPermission() || captureResumed || isFinishing()) {
            return;
        }
        hideConnectionPages();
        setScanChrome();
        cameraIntro.setVisibility(View.GONE);
        discoveryPanel.setVisibility(View.GONE);
        permissionPanel.setVisibility(View.GONE);
        surface.setVisibility(View.VISIBLE);
        viewfinder.setVisibility(View.VISIBLE);
        tips.setVisibility(View.VISIBLE);
        bottomActions.setVisibility(View.VISIBLE);
        // Configured for QR codes only, with no beep or vibration, scanning the full screen, and
        // with the framing rectangle shifted by framingOffset to match the drawn frame.
        if (capture == null) {
            capture = new CaptureHelper(this, surface, viewfinder, null)
                    .decodeFormats(Collections.singleton(BarcodeFormat.QR_CODE))
                    .continuousScan(true)
                    .autoRestartPreviewAndDecode(false)
                    .playBeep(false)
                    .vibrate(false)
                    .fullScreenScan(true)
                    .framingRectRatio(1.0f)
                    .framingRectVerticalOffset(framingOffset)
                    .setOnPreviewStarted(() -> {
                        // Preview restarts call this again, so the scanStarted flag limits
                        // SCAN_START to one record per scan.
                        if (scan.scanStarted) {
                            return;
                        }
                        scan.scanStarted = true;
                        TransferAnalytics.record(this, TransferAnalytics.Event.SCAN_START);
                    })
                    .setOnCameraErrorListener(() -> {
                        // A camera failure becomes CAMERA_ERROR when permission is still granted
                        // and CAMERA_PERMISSION when it was revoked, and resumeFlow shows the
                        // matching panel.
                        stopCapture();
                        scan.phase = hasCameraPermission()
                                ? Phase.CAMERA_ERROR
                                : Phase.CAMERA_PERMISSION;
                        resumeFlow();
                    });
            // Decoded text goes to onDecoded, which always reports it as consumed.
            capture.setOnCaptureCallback(this::onDecoded);
            capture.onCreate();
        }
        // Marked before onResume so a nested call sees the capture as already running.
        captureResumed = true;
        capture.onResume();
    }

    /**
     * Pauses only a running capture, keeping onResume and onPause paired.
     */
    private void stopCapture() {
        if (!captureResumed) {
            return;
        }
        captureResumed = false;
        capture.onPause();
    }

    /**
     * Turns a decoded QR text into the next step. Every path returns true, so the capture treats
     * the result as handled. A shareitPeer code leaves the native path; a native peer is checked
     * against this device's own identity and then starts a connection; parse errors become
     * QR_INVALID panels with a reject reason logged.
     */
    private boolean onDecoded(String text) {
        // Results that arrive after scanning stopped or the phase changed are ignored.
        if (!resumed || !captureResumed || scan.phase != Phase.SCANNING) {
            return true;
        }
        ConnectionDescriptor target;
        try {
            AndroidTransferQr decoded = AndroidTransferQr.decode(text);
            if (decoded.shareitPeer != null) {
                selectShareit(decoded.shareitPeer);
                return true;
            }
            target = decoded.nativePeer;
        } catch (ShareitQr.UnsupportedFamilyException unsupported) {
            // A code of an unsupported family is reported as not a Share Lite code, with its own
            // message.
            rejectQr("invalid_descriptor",
                    ConnectionDescriptor.QrRejectReason.NOT_SHARE_LITE.wireValue,
                    R.string.sl_conn_scan_shareit_mode);
            return true;
        } catch (ConnectionDescriptor.QrParseException e) {
            // A ShareMe receiver code gets its own message instead of the parse failure.
            if (ShareMeQr.isReceiverCode(text)) {
                rejectQr("invalid_descriptor",
                        ConnectionDescriptor.QrRejectReason.NOT_SHARE_LITE.wireValue,
                        R.string.sl_conn_scan_shareme_receiver);
                return true;
            }
            // Other parse failures log the parser's own reject reason with the generic
            // invalid-code message.
            rejectQr("invalid_descriptor", e.reason().wireValue);
            return true;
        } catch (JSONException e) {
            // Malformed JSON has no specific reason, so it is logged as UNKNOWN.
            rejectQr("invalid_descriptor", ConnectionDescriptor.QrRejectReason.UNKNOWN.wireValue);
            return true;
        }
        // Scanning this device's own code is rejected as self_peer instead of connecting to
        // itself.
        if (target.peerId.equals(runtime.identity().getId())) {
            rejectQr("self_peer", "self_peer");
            return true;
        }
        TransferAnalytics.record(this, TransferAnalytics.Event.QR_RESULT, "accepted", null, null);
        scan.connectionMethod = "qr";
        beginConnection(target);
        return true;
    }

    /**
     * Stops the camera and moves to the shareit branch. Devices below Android 10 cannot take that
     * path and get a QR_INVALID panel whose retry button starts a new scan.
     */
    private void selectShareit(ShareitQr target) {
        stopCapture();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            scan.phase = Phase.QR_INVALID;
            scan.qrErrorMessage = R.string.sl_shareit_android_version;
            renderPanel(scan.qrErrorMessage, R.string.sl_conn_scan_camera_retry);
            return;
        }
        TransferAnalytics.record(this, TransferAnalytics.Event.QR_RESULT, "accepted", null, null);
        scan.shareitQr = target;
        scan.phase = Phase.SHAREIT;
        startShareit();
    }

    /**
     * Starts the model with the scanned target once the permission is granted. Without it the
     * target stays in shareitQr and the permission panel is shown; resumeFlow calls this again
     * after the prompt returns.
     */
    private void startShareit() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || scan.shareitQr == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, shareitPermission())
                != PackageManager.PERMISSION_GRANTED) {
            renderShareit();
            return;
        }
        ShareitQr target = scan.shareitQr;
        // Cleared before start so a later resumeFlow renders the running transfer instead of
        // starting it a second time.
        scan.shareitQr = null;
        // The sender's selection ticket is consumed here; it can be claimed only once, as in
        // openWebShare.
        List<FileEntry> entries = SenderSelectionTicket.consume(
                getIntent().getStringExtra("com.share.anyshare.it.extra.SENDER_SELECTION_TICKET"));
        shareit.start(target, false, entries);
        renderShareit();
    }

    /**
     * While a target still waits for permission, shows the permission panel with the scan title
     * and no other actions; the button reads "open settings" once prompts can no longer appear.
     * Otherwise draws the model's latest snapshot.
     */
    private void renderShareit() {
        if (scan.shareitQr != null) {
            renderPanel(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? R.string.sl_shareit_nearby : R.string.sl_shareit_location,
                    shareitNeedsSettings()
                            ? R.string.sl_conn_scan_open_settings : R.string.allow);
            toolbarTitle.setText(R.string.sl_conn_scan_title);
            bottomActions.setVisibility(View.GONE);
            helpButton.setVisibility(View.GONE);
            sendPcButton.setVisibility(View.GONE);
            return;
        }
        showShareitTransfer(shareit.screen().getValue());
    }

    /**
     * Renders a shareit snapshot. Once the model reports a connection, the whole content view is
     * swapped for the transfer layout, a one-way switch after which the scan views are detached.
     * Before that, JOINING shows the connecting page, CANCELED finishes, and every other phase
     * reuses the failure page with the retry hint hidden and the model's detail text if any.
     */
    private void showShareitTransfer(ShareitTransferState.Snapshot screen) {
        if (screen == null) {
            return;
        }
        if (shareit.hasConnected()) {
            // The transfer layout is inflated only once; later snapshots only re-render it.
            if (transferScreen == null) {
                cancelConnectionAnimation();
                View content = getLayoutInflater().inflate(
                        R.layout.sl_transfer_activity, findViewById(android.R.id.content), false);
                setContentView(content);
                setStatusBarBackground(ContextCompat.getColor(this, R.color.sl_transfer_primary));
                transferScreen = new ShareitTransferScreen(content, this::exitConnectionFlow,
                        shareit::cancelRecord,
                        file -> CompletionFileLauncher.open(this, file));
            }
            transferScreen.render(screen);
            return;
        }
        if (screen.phase == ShareitTransferState.Phase.JOINING) {
            renderConnecting(getString(R.string.sl_shareit_name));
        } else if (screen.phase == ShareitTransferState.Phase.CANCELED) {
            finish();
        } else {
            renderConnectionFailure();
            connectionFailurePage.findViewById(R.id.sl_conn_failure_or)
                    .setVisibility(View.INVISIBLE);
            connectionFailurePage.findViewById(R.id.sl_conn_failure_hint)
                    .setVisibility(View.GONE);
            if (screen.detail != null) {
                failureReason.setText(screen.detail);
            }
        }
    }

    /**
     * Android 13 and later need NEARBY_WIFI_DEVICES; earlier versions need fine location.
     */
    private String shareitPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.NEARBY_WIFI_DEVICES
                : Manifest.permission.ACCESS_FINE_LOCATION;
    }

    /**
     * False before the first request. After it, a missing rationale means the system no longer
     * shows the prompt, so only the settings page can grant it.
     */
    private boolean shareitNeedsSettings() {
        return scan.shareitPermissionAsked
                && !shouldShowRequestPermissionRationale(shareitPermission());
    }

    /**
     * Asks for the shareit permission, or opens the app settings when prompts can no longer
     * appear. Below Android 13 coarse location is requested together with fine.
     */
    private void requestShareitPermission() {
        if (shareitNeedsSettings()) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
            return;
        }
        scan.shareitPermissionAsked = true;
        permissionRequestInFlight = true;
        shareitPermissions.launch(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{shareitPermission()}
                : new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        shareitPermission()});
    }

    /**
     * Shortcut that uses the generic invalid-code message.
     */
    private void rejectQr(String failure, String reason) {
        rejectQr(failure, reason, R.string.sl_conn_scan_invalid_qr);
    }

    /**
     * Logs the rejection, stops the camera and drops any attempt, then shows the message in
     * QR_INVALID, whose button starts a new scan through resolveCurrentState.
     */
    private void rejectQr(String failure, String reason, int message) {
        TransferAnalytics.record(this, TransferAnalytics.Event.QR_RESULT, "rejected", failure, reason);
        stopCapture();
        scan.pending = null;
        scan.connectionFlow.clear();
        scan.phase = Phase.QR_INVALID;
        scan.qrErrorMessage = message;
        renderPanel(message, R.string.sl_conn_scan_camera_retry);
    }

    /**
     * Common start for QR and discovery targets. When the app is not ready yet, preparation opens
     * before the target is stored, so openPreparation sees no pending transfer and afterwards
     * returns to scanning or discovery without this target.
     */
    private void beginConnection(ConnectionDescriptor target) {
        if (scan.webDispatch.isBusy()) {
            return;
        }
        if (!SendPreparationActivity.isReady(this)) {
            openPreparation();
            return;
        }
        stopCapture();
        discovery.stop();
        // Any earlier attempt is cleared before the new target becomes pending, so the flow starts
        // from a clean state.
        scan.connectionFlow.clear();
        scan.pending = target;
        // NETWORK_PERMISSION is set first so that, if preparation is needed, its result and
        // resumeFlow come back to connect this target.
        scan.phase = Phase.NETWORK_PERMISSION;
        if (hasNetworkPermissions()) {
            connectPending();
        } else {
            openPreparation();
        }
    }

    /**
     * Starts a first attempt for the pending target. It returns when already CONNECTING so a
     * repeated resumeFlow does not open a second connection, and sends missing permissions back
     * through resumeFlow to preparation.
     */
    private void connectPending() {
        if (!resumed || scan.pending == null || scan.phase == Phase.CONNECTING) {
            return;
        }
        if (!hasNetworkPermissions()) {
            scan.phase = Phase.NETWORK_PERMISSION;
            resumeFlow();
            return;
        }
        beginConnectionAttempt(false);
    }

    /**
     * Asks the flow for an attempt (new or retry), shows the connecting page and calls
     * runtime.connectTo; the outcome arrives later in onConnectionChanged. A null attempt means
     * the flow refused to start it, and the failure page uses the flow's own failure or
     * INVALID_DESCRIPTOR.
     */
    private void beginConnectionAttempt(boolean retry) {
        // Without a target there is nothing to connect, so the missing-target failure is shown
        // instead.
        if (!resumed || isFinishing() || scan.pending == null) {
            showMissingConnectionFailure();
            return;
        }
        ConnectionDescriptor target = scan.pending;
        SenderConnectionFlow.Attempt attempt = retry
                ? scan.connectionFlow.retry()
                : scan.connectionFlow.start(target);
        if (attempt == null) {
            scan.failure = ReceiveController.Failure.CREATE;
            scan.failureDetails = scan.connectionFlow.failure() == null
                    ? SenderConnectionFailure.of(SenderConnectionFailure.Code.INVALID_DESCRIPTOR)
                    : scan.connectionFlow.failure();
            scan.phase = Phase.FAILED;
            renderConnectionFailure();
            return;
        }
        // The phase and page change before connectTo, so a synchronous callback from the runtime
        // already sees CONNECTING.
        scan.phase = Phase.CONNECTING;
        scan.failure = null;
        scan.failureDetails = null;
        scan.passwordDraft = "";
        renderConnecting();
        try {
            runtime.connectTo(target, scan.connectionMethod);
        } catch (IllegalArgumentException | IllegalStateException e) {
            // Exceptions thrown synchronously by connectTo are turned into a failure of this
            // attempt and shown right away.
            SenderConnectionFailure failure = SenderConnectionFailure.fromConnect(e);
            scan.connectionFlow.failed(attempt, failure);
            scan.failure = ReceiveController.Failure.CREATE;
            scan.failureDetails = failure;
            scan.phase = Phase.FAILED;
            renderConnectionFailure();
        }
    }

    /**
     * Retry button handler. Only a FAILED screen can retry; the target must still exist and
     * permissions are checked again before the flow's retry attempt starts.
     */
    private void retryConnection() {
        if (!resumed || isFinishing() || scan.phase != Phase.FAILED) {
            return;
        }
        if (scan.pending == null) {
            showMissingConnectionFailure();
            return;
        }
        if (!hasNetworkPermissions()) {
            scan.phase = Phase.NETWORK_PERMISSION;
            resumeFlow();
            return;
        }
        beginConnectionAttempt(true);
    }

    /**
     * Shows INVALID_DESCRIPTOR when there is no target to connect. start(null) records the missing
     * target in the flow, and since pending is null the failure page hides its retry button. When
     * paused, resumeFlow renders FAILED later.
     */
    private void showMissingConnectionFailure() {
        SenderConnectionFailure failure = SenderConnectionFailure.of(
                SenderConnectionFailure.Code.INVALID_DESCRIPTOR);
        scan.connectionFlow.start(null);
        scan.failure = ReceiveController.Failure.CREATE;
        scan.failureDetails = failure;
        scan.phase = Phase.FAILED;
        if (resumed) {
            renderConnectionFailure();
        }
    }

    /**
     * Handles runtime state changes for this activity's attempt. Events are ignored while stopped
     * or finishing, and for any target other than scan.pending. CONNECTED hands off only when the
     * flow accepts it for the active attempt and the session is authenticated; FAILED is applied
     * only if the flow accepts it for that attempt, so a stale failure cannot overwrite a newer
     * attempt.
     */
    @Override
    public void onConnectionChanged(
            ConnectionRuntime.State state, ConnectionDescriptor target, ReceiveController.Failure failure) {
        if (!started || isFinishing()) {
            return;
        }
        SenderConnectionFlow.Attempt active = scan.connectionFlow.activeAttempt();
        // IDLE after the flow reached SUCCESS means the session went away before the hand-off, and
        // is handled even without a matching target.
        if (state == ConnectionRuntime.State.IDLE
                && scan.connectionFlow.state() == SenderConnectionFlow.State.SUCCESS) {
            handleAuthenticatedSessionLoss(active);
            return;
        }
        if (scan.pending == null || !sameAttempt(target)) {
            return;
        }
        if (state == ConnectionRuntime.State.CONNECTED) {
            if (!scan.connectionFlow.connected(active, target, hasAuthenticatedSession())) {
                return;
            }
            // Tells the guide state that a connection succeeded, before the activity finishes.
            scan.guide.connectionEstablished(true, true);
            scan.failure = null;
            scan.failureDetails = null;
            completeAuthenticatedConnection(active);
        } else if (state == ConnectionRuntime.State.FAILED) {
            // The runtime's detailed failure is preferred; without one the failure counts as
            // CONNECTION_CLOSED.
            SenderConnectionFailure details = runtime.senderFailure();
            if (details == null) {
                details = SenderConnectionFailure.of(
                        SenderConnectionFailure.Code.CONNECTION_CLOSED);
            }
            if (!scan.connectionFlow.failed(active, details)) {
                return;
            }
            scan.failure = failure;
            scan.failureDetails = details;
            // A permission failure while permissions are still missing goes to NETWORK_PERMISSION
            // so resumeFlow opens preparation; every other failure shows the failure page.
            scan.phase = failure == ReceiveController.Failure.PERMISSION && !hasNetworkPermissions()
                    ? Phase.NETWORK_PERMISSION : Phase.FAILED;
            resumeFlow();
        }
    }

    /**
     * Turns a lost session after SUCCESS into a CONNECTION_CLOSED failure with the LISTEN
     * category. It does nothing if the flow is no longer SUCCESS or the session is actually still
     * live.
     */
    private void handleAuthenticatedSessionLoss(SenderConnectionFlow.Attempt active) {
        if (scan.connectionFlow.state() != SenderConnectionFlow.State.SUCCESS
                || hasAuthenticatedSession()) {
            return;
        }
        SenderConnectionFailure failure = SenderConnectionFailure.of(
                SenderConnectionFailure.Code.CONNECTION_CLOSED);
        if (scan.connectionFlow.failed(active, failure)) {
            scan.failure = ReceiveController.Failure.LISTEN;
            scan.failureDetails = failure;
            scan.phase = Phase.FAILED;
            resumeFlow();
        }
    }

    /**
     * An attempt is identified by both peerId and token. Example: rescanning the same receiver
     * with a new token gives a different attempt, so events for the old token are ignored.
     */
    private boolean sameAttempt(ConnectionDescriptor target) {
        return target != null
                && scan.pending != null
                && scan.pending.peerId.equals(target.peerId)
                && scan.pending.token.equals(target.token);
    }

    private boolean hasAuthenticatedSession() {
        // Requires the runtime's current session to be the connection's session
        // and to be connected.
        final TransferSession active = runtime.session();
        return runtime.state() == ConnectionRuntime.State.CONNECTED
                && active != null
                && active == runtime.connectionSession()
                && active.getState() == TransferSession.State.CONNECTED;
    }

    /**
     * Hands an authenticated connection back to the caller exactly once. It is reached from
     * onConnectionChanged and from onResume, so successful guards against a double finish. If the
     * flow is SUCCESS but the hand-off cannot be claimed because the session is gone, the attempt
     * fails as CONNECTION_CLOSED.
     */
    private void completeAuthenticatedConnection(
            SenderConnectionFlow.Attempt attempt) {
        if (successful || isFinishing()) {
            return;
        }
        if (scan.connectionFlow.claimHandoff(attempt, hasAuthenticatedSession())) {
            successful = true;
            // Clearing pending together with successful keeps onDestroy from cancelling the
            // connection that was handed over.
            scan.pending = null;
            setResult(RESULT_OK);
            finish();
        } else if (scan.connectionFlow.state()
                == SenderConnectionFlow.State.SUCCESS) {
            SenderConnectionFailure failure = SenderConnectionFailure.of(
                    SenderConnectionFailure.Code.CONNECTION_CLOSED);
            if (scan.connectionFlow.failed(attempt, failure)) {
                scan.failure = ReceiveController.Failure.LISTEN;
                scan.failureDetails = failure;
                scan.phase = Phase.FAILED;
                if (resumed) {
                    renderConnectionFailure();
                }
            }
        }
    }

    private void renderFailure() {
        renderConnectionFailure();
    }

    /**
     * Shows the shared message panel. With a pending target it uses the opaque connection chrome
     * and hides the bottom actions; otherwise it keeps the scan chrome. A buttonMessage of 0 hides
     * the button, and the button stays disabled while a permission prompt is open.
     */
    private void renderPanel(int message, int buttonMessage) {
        hideConnectionPages();
        boolean opaque = scan.pending != null;
        if (opaque) {
            setConnectionChrome(true);
        } else {
            setScanChrome();
        }
        cameraIntro.setVisibility(View.GONE);
        discoveryPanel.setVisibility(View.GONE);
        surface.setVisibility(View.INVISIBLE);
        viewfinder.setVisibility(View.INVISIBLE);
        tips.setVisibility(View.INVISIBLE);
        bottomActions.setVisibility(opaque ? View.GONE : View.VISIBLE);
        permissionPanel.setBackgroundColor(0xFFFFFFFF);
        status.setTextColor(0xFF282828);
        status.setText(message);
        action.setVisibility(buttonMessage != 0 ? View.VISIBLE : View.GONE);
        if (buttonMessage != 0) {
            action.setText(buttonMessage);
        }
        action.setEnabled(!permissionRequestInFlight);
        permissionPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Action for the message panel's single button, picked from the phase. In SHAREIT it asks for
     * the permission or exits when nothing is waiting; for camera permission it resumes, opens
     * settings or prompts; invalid-code and camera errors rescan; discovery retries;
     * NETWORK_PERMISSION opens preparation. FAILED opens Wi-Fi or location settings for those
     * categories and otherwise returns to the scanner. Other phases do nothing.
     */
    private void resolveCurrentState() {
        if (scan.phase == Phase.SHAREIT) {
            if (scan.shareitQr != null) {
                requestShareitPermission();
            } else {
                exitConnectionFlow();
            }
        } else if (scan.phase == Phase.CAMERA_PERMISSION) {
            if (hasCameraPermission()) {
                scan.phase = Phase.SCANNING;
                resumeFlow();
            } else if (cameraPermissionState() == CameraPermissionPolicy.State.OPEN_SETTINGS) {
                openApplicationSettings();
            } else {
                requestCamera();
            }
        } else if (scan.phase == Phase.QR_INVALID || scan.phase == Phase.CAMERA_ERROR) {
            beginQrScan();
        } else if (scan.phase == Phase.DISCOVERY) {
            retryDiscovery();
        } else if (scan.phase == Phase.NETWORK_PERMISSION) {
            openPreparation();
        } else if (scan.phase == Phase.FAILED && (scan.failure == ReceiveController.Failure.WIFI_DISABLED
                || scan.failure == ReceiveController.Failure.NETWORK_REQUIRED)) {
            // Android 10 and later open the Wi-Fi panel over this screen; older versions open the
            // full Wi-Fi settings.
            networkSettings.launch(new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? Settings.Panel.ACTION_WIFI : Settings.ACTION_WIFI_SETTINGS));
        } else if (scan.phase == Phase.FAILED && scan.failure == ReceiveController.Failure.LOCATION_DISABLED) {
            networkSettings.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else if (scan.phase == Phase.FAILED) {
            returnToScanner();
        }
    }

    /**
     * Builds the connecting, password and failure pages as full-screen overlays on the stage. They
     * are clickable so touches do not fall through to the camera or discovery views beneath, and
     * hideConnectionPages keeps at most one of them visible.
     */
    private void createConnectionPages(FrameLayout stage) {
        connectingPage = getLayoutInflater().inflate(R.layout.sl_conn_connecting, stage, false);
        passwordPage = getLayoutInflater().inflate(R.layout.frag_oreo_scan, stage, false);
        connectionFailurePage = getLayoutInflater().inflate(R.layout.sl_conn_failure, stage, false);
        for (View page : new View[]{connectingPage, passwordPage, connectionFailurePage}) {
            page.setVisibility(View.GONE);
            page.setClickable(true);
            stage.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        connectionAnimation = connectingPage.findViewById(R.id.sl_conn_connecting_animation);

        connectingPage.findViewById(R.id.sl_conn_connecting_hint)
                .setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        passwordInput = passwordPage.findViewById(R.id.edittext);
        // Keep the password out of the saved instance state.
        passwordInput.setSaveEnabled(false);
        // Plain visible text with no suggestions, so the typed password is shown and not offered
        // to the keyboard's suggestions.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        passwordInput.setSingleLine(true);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) { scan.passwordDraft = s.toString(); }
        });
        // While focused, a bottom placeholder grows to the soft keyboard height so the page
        // content moves up; it collapses to 0 when focus is lost.
        passwordInput.setOnFocusChangeListener((v, focused) -> {
            View placeholder = passwordPage.findViewById(R.id.bottom_placeholder);
            ViewGroup.LayoutParams params = placeholder.getLayoutParams();
            params.height = focused ? getResources().getDimensionPixelSize(R.dimen.soft_input_height) : 0;
            placeholder.setLayoutParams(params);
        });
        // Leaving the password page drops the whole attempt, not only the password.
        passwordPage.findViewById(R.id.scan_qr).setOnClickListener(v -> returnToScanner());
        passwordPage.findViewById(R.id.ok).setOnClickListener(v -> connectWithEnteredPassword());

        failureRetry = connectionFailurePage.findViewById(R.id.sl_conn_failure_retry);
        failureRetry.setContentDescription(getString(R.string.sl_conn_failure_retry));
        failureRetry.setOnClickListener(v -> retryConnection());
        failureReason = connectionFailurePage.findViewById(R.id.sl_conn_failure_reason);
        failureReason.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        failureCode = connectionFailurePage.findViewById(R.id.sl_conn_failure_code);
        failureRepairPanel = connectionFailurePage.findViewById(R.id.sl_conn_failure_repair_panel);
        failureRepairMessage = connectionFailurePage.findViewById(R.id.sl_conn_failure_repair_message);
        failureRepairAction = connectionFailurePage.findViewById(R.id.sl_conn_failure_repair_action);
        failureRepairAction.setOnClickListener(v -> repairConnectionPrerequisite());
    }

    /**
     * Does nothing without a pending target, since the hint needs a device name.
     */
    private void renderConnecting() {
        if (scan.pending != null) {
            renderConnecting(scan.pending.displayName);
        }
    }

    /**
     * Shows the connecting page with the device name highlighted and underlined inside the hint.
     * If the translated hint does not contain the name literally, indexOf gives -1 and no span is
     * set. Example: in "Connecting to Den" the name starts at 14 and the spans cover 14 to 17.
     */
    private void renderConnecting(String deviceName) {
        hideConnectionPages();
        setConnectionChrome(true);
        toolbarTitle.setText(R.string.sl_conn_scan_title);
        permissionPanel.setVisibility(View.GONE);
        String hint = getString(R.string.sl_conn_connecting_to, deviceName);
        SpannableString styled = new SpannableString(hint);
        int start = hint.indexOf(deviceName);
        if (start >= 0) {
            styled.setSpan(new ForegroundColorSpan(0xFF00FF00), start, start + deviceName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (start >= 0) {
            styled.setSpan(new UnderlineSpan(), start, start + deviceName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ((TextView) connectingPage.findViewById(R.id.sl_conn_connecting_hint)).setText(styled);
        connectingPage.setVisibility(View.VISIBLE);
        playConnectionAnimation();
    }

    /**
     * Shows the password page with the draft from ScanState restored into the field.
     */
    private void renderPassword() {
        hideConnectionPages();
        setConnectionChrome(true);
        permissionPanel.setVisibility(View.GONE);
        // setText is skipped when the text already matches, so the cursor position is kept and the
        // watcher is not triggered for nothing.
        if (!passwordInput.getText().toString().equals(scan.passwordDraft)) {
            passwordInput.setText(scan.passwordDraft);
            passwordInput.setSelection(passwordInput.length());
        }
        passwordPage.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the typed password to the pending target and continues through connectPending. An empty
     * field is ignored, and a password the descriptor rejects shows an inline error without
     * leaving the page.
     */
    private void connectWithEnteredPassword() {
        if (!resumed || scan.pending == null || scan.phase != Phase.PASSWORD) {
            return;
        }
        String password = passwordInput.getText().toString();
        if (password.isEmpty()) {
            return;
        }
        try {
            scan.pending = scan.pending.withPassphrase(password);
        } catch (IllegalArgumentException invalid) {
            passwordInput.setError(getString(R.string.connection_password_invalid));
            return;
        }
        hidePasswordKeyboard();
        // NETWORK_PERMISSION must be set because connectPending returns when the phase is
        // CONNECTING.
        scan.phase = Phase.NETWORK_PERMISSION;
        connectPending();
    }

    /**
     * Fills the failure page from failureDetails: a message for the code (null is passed when
     * there are no details), the diagnostic code only when details exist, and retry only for a
     * failed attempt with a target. Wi-Fi, location and network codes add a settings repair
     * action, and PERMISSION_REQUIRED adds a permissions action.
     */
    private void renderConnectionFailure() {
        hideConnectionPages();
        setConnectionChrome(true);
        toolbarTitle.setText(R.string.sl_conn_failure_title);
        permissionPanel.setVisibility(View.GONE);
        SenderConnectionFailure details = scan.failureDetails;
        failureReason.setText(SenderFailureMessages.message(
                details == null ? null : details.code()));
        failureCode.setText(details == null ? ""
                : getString(R.string.connection_failure_code, details.diagnosticCode()));
        failureCode.setVisibility(details == null ? View.GONE : View.VISIBLE);
        // Retry only after a failed attempt for the selected receiver.
        boolean retryable = scan.pending != null
                && scan.connectionFlow.state() == SenderConnectionFlow.State.FAILED;
        failureRetry.setVisibility(retryable ? View.VISIBLE : View.GONE);
        failureRetry.setEnabled(retryable);
        SenderConnectionFailure.Code failureCode = details == null ? null : details.code();
        boolean networkRepair = failureCode == SenderConnectionFailure.Code.WIFI_DISABLED
                || failureCode == SenderConnectionFailure.Code.LOCATION_DISABLED
                || failureCode == SenderConnectionFailure.Code.NETWORK_REQUIRED;
        boolean permissionRepair = failureCode == SenderConnectionFailure.Code.PERMISSION_REQUIRED;
        failureRepairPanel.setVisibility(networkRepair || permissionRepair
                ? View.VISIBLE : View.GONE);
        // WIFI_DISABLED and NETWORK_REQUIRED share the Wi-Fi text and action.
        if (failureCode == SenderConnectionFailure.Code.WIFI_DISABLED
                || failureCode == SenderConnectionFailure.Code.NETWORK_REQUIRED) {
            failureRepairMessage.setText(R.string.sl_conn_failure_turn_on_wifi);
            failureRepairAction.setText(R.string.sl_conn_failure_open_wifi);
        } else if (failureCode == SenderConnectionFailure.Code.LOCATION_DISABLED) {
            failureRepairMessage.setText(SenderFailureMessages.message(failureCode));
            failureRepairAction.setText(R.string.sl_conn_failure_open_location);
        } else if (permissionRepair) {
            failureRepairMessage.setText(SenderFailureMessages.message(failureCode));
            failureRepairAction.setText(R.string.sl_conn_failure_allow_permissions);
        }
        connectionFailurePage.setVisibility(View.VISIBLE);
    }

    /**
     * Repair button handler, keyed on the detailed failure code rather than the coarse category
     * used by resolveCurrentState.
     */
    private void repairConnectionPrerequisite() {
        if (!resumed || isFinishing() || scan.phase != Phase.FAILED) {
            return;
        }
        SenderConnectionFailure.Code failureCode = scan.failureDetails == null
                ? null : scan.failureDetails.code();
        if (failureCode == SenderConnectionFailure.Code.PERMISSION_REQUIRED) {
            // Keep the pending receiver while permissions are prepared.
            scan.phase = Phase.NETWORK_PERMISSION;
            openPreparation();
        } else if (failureCode == SenderConnectionFailure.Code.LOCATION_DISABLED) {
            // The networkSettings result sees the pending target and re-enters NETWORK_PERMISSION,
            // which reconnects.
            networkSettings.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else if (failureCode == SenderConnectionFailure.Code.WIFI_DISABLED
                || failureCode == SenderConnectionFailure.Code.NETWORK_REQUIRED) {
            networkSettings.launch(new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? Settings.Panel.ACTION_WIFI : Settings.ACTION_WIFI_SETTINGS));
        }
    }

    /**
     * Drops the whole attempt, including any runtime connection, password draft and field text,
     * and goes back to the camera intro through resumeFlow.
     */
    private void returnToScanner() {
        runtime.cancelConnecting();
        stopCapture();
        if (discovery != null) {
            discovery.stop();
        }
        hidePasswordKeyboard();
        scan.pending = null;
        scan.failure = null;
        scan.failureDetails = null;
        scan.connectionFlow.clear();
        scan.passwordDraft = "";
        passwordInput.setText("");
        scan.phase = Phase.CAMERA_READY;
        resumeFlow();
    }

    private void hidePasswordKeyboard() {
        // Clearing focus also collapses the keyboard placeholder through the focus listener.
        passwordInput.clearFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        }
    }

    /**
     * Hides all three connection pages and resets the connecting animation to its start.
     */
    private void hideConnectionPages() {
        cancelConnectionAnimation();
        connectingPage.setVisibility(View.GONE);
        passwordPage.setVisibility(View.GONE);
        connectionFailurePage.setVisibility(View.GONE);
    }

    private void playConnectionAnimation() {
        // isShown is false while the page or any ancestor is hidden, so the animation only plays
        // when it can be seen.
        if (resumed && connectingPage.isShown() && connectionAnimation != null) {
            connectionAnimation.playAnimation();
        }
    }

    /**
     * Pause keeps the animation's progress; cancel below also rewinds it to 0.
     */
    private void pauseConnectionAnimation() {
        if (connectionAnimation != null) {
            connectionAnimation.pauseAnimation();
        }
    }

    private void cancelConnectionAnimation() {
        if (connectionAnimation == null) {
            return;
        }
        connectionAnimation.cancelAnimation();
        connectionAnimation.setProgress(0f);
    }

    private void pauseDiscoveryRadar() {
        if (discoveryRadar != null) {
            discoveryRadar.pauseAnimation();
        }
    }

    private void cancelDiscoveryRadar() {
        if (discoveryRadar == null) {
            return;
        }
        discoveryRadar.cancelAnimation();
        discoveryRadar.setProgress(0f);
    }

    /**
     * Switches to the white connection look with a black title and a black back arrow, and hides
     * every scan view, including the message panel, which renderPanel shows again afterwards when
     * needed.
     */
    private void setConnectionChrome(boolean showsWhiteSurface) {
        findViewById(android.R.id.content).setBackgroundColor(0xFFFFFFFF);
        toolbarTitle.setText(R.string.connect_rec);
        toolbarTitle.setTextColor(0xFF000000);
        Drawable backIcon = ContextCompat.getDrawable(this, R.drawable.ic_icon_back_white);
        if (backIcon != null) {
            // mutate gives this icon its own state, so the tint does not change other users of the
            // same drawable.
            backIcon = backIcon.mutate();
            backIcon.setTint(0xFF000000);
        }
        backButton.setBackgroundResource(android.R.color.transparent);
        ((ImageView) backButton).setImageDrawable(backIcon);
        getWindow().setStatusBarColor(0xFFFFFFFF);
        NavigationBarAppearance.applyLightSurface(getWindow());
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(true);
        helpButton.setVisibility(View.GONE);
        sendPcButton.setVisibility(View.GONE);
        bottomActions.setVisibility(View.GONE);
        cameraIntro.setVisibility(View.GONE);
        discoveryPanel.setVisibility(View.GONE);
        surface.setVisibility(View.INVISIBLE);
        viewfinder.setVisibility(View.INVISIBLE);
        tips.setVisibility(View.INVISIBLE);
        permissionPanel.setVisibility(View.GONE);
    }

    /**
     * Restores the scan look: scan title and colour, a borderless ripple behind the back arrow
     * when the theme provides one, and the help, send-to-PC and bottom actions.
     */
    private void setScanChrome() {
        findViewById(android.R.id.content).setBackgroundColor(0xFFFFFFFF);
        toolbarTitle.setText(R.string.sl_conn_scan_title);
        toolbarTitle.setTextColor(ContextCompat.getColor(this, R.color.sl_conn_receive_primary_text));
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true)) {
            backButton.setBackgroundResource(value.resourceId);
        } else {
            backButton.setBackground(null);
        }
        ((ImageView) backButton).setImageResource(R.drawable.ic_icon_back);
        getWindow().setStatusBarColor(0xFFFFFFFF);
        NavigationBarAppearance.applyLightSurface(getWindow());
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(true);
        helpButton.setVisibility(View.VISIBLE);
        sendPcButton.setVisibility(getIntent().getBooleanExtra(
                "net_err", false)
                ? View.GONE : View.VISIBLE);
        bottomActions.setVisibility(View.VISIBLE);
    }

    /**
     * Launches the system camera prompt at most once at a time. The request is saved to
     * preferences first so CameraPermissionPolicy can later tell a permanent denial from a first
     * run, and the panel button is disabled until the result arrives.
     */
    private void requestCamera() {
        if (!resumed || permissionRequestInFlight) {
            return;
        }
        recordPermissionRequest("camera");
        permissionRequestInFlight = true;
        action.setEnabled(false);
        TransferAnalytics.record(this, TransferAnalytics.Event.PERMISSION_REQUEST, "camera");
        cameraPermission.launch(Manifest.permission.CAMERA);
    }

    /**
     * Keeps the pending target only when one exists.
     */
    private void openPreparation() {
        openPreparation(scan.pending != null);
    }

    /**
     * Launches SendPreparationActivity in check-only mode and sets the phase its result returns
     * to. Without preservation any pending runtime connection is cancelled and the attempt
     * dropped. Example: opened from DISCOVERY with no target, the phase stays DISCOVERY, and a
     * RESULT_OK brings the search back.
     */
    private void openPreparation(boolean preservePendingTransfer) {
        if (!resumed || preparationInFlight || isFinishing()) {
            return;
        }
        // Read before the phase is changed below, because that change would lose DISCOVERY.
        boolean returnToDiscovery = scan.phase == Phase.DISCOVERY;
        stopCapture();
        discovery.stop();
        if (!preservePendingTransfer) {
            if (scan.pending != null) {
                runtime.cancelConnecting();
            }
            scan.pending = null;
            scan.connectionFlow.clear();
        }
        scan.failure = null;
        scan.failureDetails = null;
        scan.phase = preservePendingTransfer
                ? Phase.NETWORK_PERMISSION
                : returnToDiscovery ? Phase.DISCOVERY : Phase.SCANNING;
        // Set before launch so resumeFlow does not render or launch again until the result
        // callback clears it.
        preparationInFlight = true;
        preparation.launch(new Intent(this, SendPreparationActivity.class)
                .putExtra("check_only", true));
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    // Records a PERMISSION_CHECK event whenever the camera grant differs from the last one seen.
    private void checkCameraPermission() {
        boolean granted = hasCameraPermission();
        if (scan.cameraGranted != null && scan.cameraGranted == granted) {
            return;
        }
        scan.cameraGranted = granted;
        TransferAnalytics.record(this, TransferAnalytics.Event.PERMISSION_CHECK, "camera",
                granted ? "granted" : "denied");
    }

    /**
     * Logs a PERMISSION_RESULT for every returned prompt or settings visit, then updates the
     * granted state through checkCameraPermission.
     */
    private void recordCameraResult() {
        TransferAnalytics.record(this, TransferAnalytics.Event.PERMISSION_RESULT, "camera",
                hasCameraPermission() ? "granted" : "denied");
        checkCameraPermission();
    }

    /**
     * Network permissions this flow needs: coarse and fine location, plus NEARBY_WIFI_DEVICES on
     * Android 13 and later.
     */
    private String[] requiredNetworkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.NEARBY_WIFI_DEVICES
            };
        }
        return new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
    }

    /**
     * True only when every required permission is granted; one missing permission makes it false.
     */
    private boolean hasNetworkPermissions() {
        for (String permission : requiredNetworkPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private CameraPermissionPolicy.State cameraPermissionState() {
        return cameraPermissionState(hasCameraPermission());
    }

    /**
     * Feeds the policy whether the camera is granted, whether it was ever requested, whether a
     * rationale should show (asked only when not granted) and whether the camera is in
     * CAMERA_ERROR.
     */
    private CameraPermissionPolicy.State cameraPermissionState(boolean granted) {
        return CameraPermissionPolicy.state(
                granted,
                wasPermissionRequested("camera"),
                !granted && shouldShowRequestPermissionRationale(Manifest.permission.CAMERA),
                scan.phase == Phase.CAMERA_ERROR);
    }

    /**
     * Stored in private preferences so it survives restarts; false until requestCamera records the
     * first request.
     */
    private boolean wasPermissionRequested(String permission) {
        return getSharedPreferences("scanner_permissions", MODE_PRIVATE)
                .getBoolean(permission, false);
    }

    private void recordPermissionRequest(String permission) {
        getSharedPreferences("scanner_permissions", MODE_PRIVATE).edit()
                .putBoolean(permission, true).apply();
    }

    /**
     * The return from this screen is handled by cameraSettings, which re-checks the grant.
     */
    private void openApplicationSettings() {
        TransferAnalytics.record(this, TransferAnalytics.Event.PERMISSION_REQUEST, "camera");
        cameraSettings.launch(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    /**
     * User exit from the toolbar or back. In SHAREIT an unfinished transfer is cancelled and the
     * screen stays until a snapshot reaches CANCELED or a later back finds the transfer finished.
     * Every other phase logs FLOW_EXIT with the phase and the runtime's attempt id, then cancels
     * and finishes.
     */
    private void exitConnectionFlow() {
        if (isFinishing()) {
            return;
        }
        if (scan.phase == Phase.SHAREIT) {
            if (shareit.screen().getValue() != null && !shareit.isFinished()) {
                shareit.cancel();
            } else {
                finish();
            }
            return;
        }
        TransferAnalytics.record(this, TransferAnalytics.Event.FLOW_EXIT,
                TransferAnalytics.code(scan.phase), "user_back", "no_observed_blocker",
                null, null, runtime.analyticsAttemptId(), 2L);
        cancelAndFinish();
    }

    /**
     * Cancels everything this screen started and finishes with RESULT_CANCELED.
     */
    private void cancelAndFinish() {
        scan.webDispatch.cancel();
        discardWebDraft();
        stopCapture();
        // Recorded before discovery.stop so the state read still reflects the search in progress.
        recordAbandonedDiscovery();
        if (discovery != null) {
            discovery.stop();
        }
        runtime.cancelConnecting();
        // Clearing pending here means onDestroy does not cancel the runtime a second time.
        scan.pending = null;
        scan.connectionFlow.clear();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Logs an abandoned search only while in DISCOVERY and while the controller is preparing,
     * searching or has found peers.
     */
    private void recordAbandonedDiscovery() {
        if (discovery == null || scan.phase != Phase.DISCOVERY) {
            return;
        }
        DiscoveryController.State state = discovery.getState();
        if (state == DiscoveryController.State.PREPARING
                || state == DiscoveryController.State.SEARCHING
                || state == DiscoveryController.State.PEERS_FOUND) {
            recordDiscoveryState("abandoned", null, discovery.summary());
        }
    }

    /**
     * Sends the state, optional failure and every summary counter as one DISCOVERY_STATE event.
     */
    private void recordDiscoveryState(
            String state, String failure, DiscoveryController.Summary summary) {
        TransferAnalytics.record(this, TransferAnalytics.Event.DISCOVERY_STATE,
                state, failure, summary.ptrCount, summary.txtCount, summary.acceptedCount,
                summary.rejectedDomainCount, summary.rejectedAddressCount,
                summary.rejectedSizeCount, summary.rejectedAppCount,
                summary.rejectedSchemaCount, summary.rejectedSelfCount,
                summary.rejectedEndpointCount, summary.rejectedTokenCount,
                summary.rejectedNetworkCount, summary.rejectedPeerCount,
                summary.rejectedFieldCount, summary.rejectedOtherCount);
    }

    /**
     * Null-safe because it runs both from onDestroy and from cancelAndFinish.
     */
    private void discardWebDraft() {
        if (scan != null && scan.webDraft != null) {
            WebSharePreparationSession.get(this).discardSelectionDraft(scan.webDraft);
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. Example: dp(32) at density 2.625 is 84
     * px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Inflates the discovery panel with a three-column receiver grid and creates the
     * DiscoveryController bound to this device's id. Both the not-found page and its retry button
     * go to retryDiscovery. State changes are logged only while in DISCOVERY, never for IDLE, and
     * only when the state or failure differs from the last one logged; every change is rendered.
     */
    private void createDiscoveryPanel(FrameLayout stage) {
        discoveryPanel = getLayoutInflater().inflate(R.layout.sl_conn_scan_discovery, stage, false);
        stage.addView(discoveryPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        discoveryTitle = discoveryPanel.findViewById(R.id.sl_conn_scan_discovery_title);
        discoverySearchPage = discoveryPanel.findViewById(R.id.sl_conn_scan_discovery_search);
        discoveryRetryPage = discoveryPanel.findViewById(R.id.sl_conn_scan_discovery_not_found);
        discoveryRadar = discoveryPanel.findViewById(R.id.sl_conn_scan_discovery_radar);
        discoveryList = discoveryPanel.findViewById(R.id.sl_conn_scan_discovery_list);
        discoveryList.setLayoutManager(new GridLayoutManager(this, 3));
        receiverRows = new ReceiverRows();
        discoveryList.setAdapter(receiverRows);
        View retry = discoveryPanel.findViewById(R.id.sl_conn_scan_discovery_retry);
        retry.setContentDescription(getString(R.string.please_retry));
        retry.setOnClickListener(v -> retryDiscovery());
        discoveryRetryPage.setOnClickListener(v -> retryDiscovery());
        discoveryTitle.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        discovery = new DiscoveryController(this, runtime.identity().getId(),
                new DiscoveryController.Listener() {
                    @Override
                    public void onDiscoveryChanged(
                            DiscoveryController.State state, DiscoveryController.Failure failure) {
                        if (scan.phase == Phase.DISCOVERY && state != DiscoveryController.State.IDLE
                                && (scan.discoveryState != state || scan.discoveryError != failure)) {
                            scan.discoveryState = state;
                            scan.discoveryError = failure;
                            DiscoveryController controller = discovery;
                            if (controller != null) {
                                recordDiscoveryState(TransferAnalytics.code(state),
                                        failure == null ? null : TransferAnalytics.code(failure),
                                        controller.summary());
                            }
                        }
                        renderDiscovery(state, failure);
                    }

                    @Override
                    public void onReceiversChanged(List<DiscoveredReceiver> receivers) {
                        // The last failure is reused because this callback brings no state of its
                        // own.
                        receiverRows.replace(receivers);
                        if (discovery != null) {
                            renderDiscovery(discovery.getState(), discoveryFailure);
                        }
                    }
                });
        discoveryPanel.setVisibility(View.GONE);
    }

    /**
     * Starts the search only in DISCOVERY with no pending target and no guide showing or due.
     * Without force it starts only from IDLE, so the resumeFlow call does not restart a search
     * already running; with force the controller is started again even when running.
     */
    private void startDiscovery(boolean force) {
        if (resumed && !isFinishing() && scan.pending == null && scan.phase == Phase.DISCOVERY
                && discovery != null && !scan.guide.shouldShowAutomatically() && guide == null
                && (force || discovery.getState() == DiscoveryController.State.IDLE)) {
            discovery.start();
        }
    }

    /**
     * Renders a discovery state and remembers its failure for retryDiscovery and receiver updates.
     * FAILED shows the failure panel whatever the phase; other states draw only in DISCOVERY.
     * Example: SEARCHING with no rows shows the radar page, PEERS_FOUND with two rows shows the
     * grid, and any non-searching state shows the not-found page.
     */
    private void renderDiscovery(DiscoveryController.State state, DiscoveryController.Failure failure) {
        discoveryFailure = failure;
        if (state == DiscoveryController.State.FAILED) {
            renderDiscoveryFailure(failure);
            return;
        }
        if (scan.phase != Phase.DISCOVERY) {
            return;
        }
        setScanChrome();
        cameraIntro.setVisibility(View.GONE);
        permissionPanel.setVisibility(View.GONE);
        surface.setVisibility(View.INVISIBLE);
        viewfinder.setVisibility(View.INVISIBLE);
        tips.setVisibility(View.INVISIBLE);
        discoveryPanel.setVisibility(View.VISIBLE);
        bottomActions.setVisibility(View.VISIBLE);
        boolean searching = state == DiscoveryController.State.SEARCHING
                || state == DiscoveryController.State.PREPARING
                || state == DiscoveryController.State.PEERS_FOUND;
        boolean hasPeers = searching && receiverRows.getItemCount() > 0;
        discoveryTitle.setText(searching ? R.string.sl_conn_scan_searching : R.string.sl_conn_scan_not_found_title);
        discoverySearchPage.setVisibility(searching && !hasPeers ? View.VISIBLE : View.GONE);
        discoveryList.setVisibility(hasPeers ? View.VISIBLE : View.GONE);
        discoveryRetryPage.setVisibility(searching ? View.GONE : View.VISIBLE);
        // Retry stays disabled while a connection to a chosen receiver is pending.
        discoveryRetryPage.setEnabled(scan.pending == null);
        discoveryPanel.findViewById(R.id.sl_conn_scan_discovery_retry).setEnabled(scan.pending == null);
        // The radar runs only while searching with no receivers yet, and is started only if not
        // already animating.
        if (!searching || hasPeers) {
            discoveryRadar.pauseAnimation();
        } else if (!discoveryRadar.isAnimating()) {
            discoveryRadar.playAnimation();
        }
    }

    /**
     * Maps a discovery failure to a panel message and button. UNSUPPORTED gets no button;
     * PERMISSION, Wi-Fi and location get actions that resolveCurrentState routes to
     * retryDiscovery.
     */
    private void renderDiscoveryFailure(DiscoveryController.Failure failure) {
        stopCapture();
        if (failure == DiscoveryController.Failure.PERMISSION) {
            renderPanel(R.string.sl_conn_scan_discovery_permission, R.string.allow);
        } else if (failure == DiscoveryController.Failure.WIFI_DISABLED) {
            renderPanel(R.string.connection_enable_wifi, R.string.scanner_network_settings);
        } else if (failure == DiscoveryController.Failure.LOCATION_DISABLED) {
            renderPanel(R.string.connection_enable_location, R.string.scanner_network_settings);
        } else if (failure == DiscoveryController.Failure.UNSUPPORTED) {
            renderPanel(R.string.sl_conn_scan_discovery_unavailable, 0);
        } else {
            renderPanel(R.string.sl_conn_scan_discovery_unavailable, R.string.please_retry);
        }
    }

    /**
     * Tap on a receiver row. The row is looked up again by device address, and the tap is ignored
     * if that receiver is gone or its peerId or token changed since the row was bound, so a stale
     * row cannot start a connection to an old identity.
     */
    private void chooseReceiver(DiscoveredReceiver row) {
        if (!resumed || isFinishing() || scan.pending != null || guide != null
                || scan.guide.shouldShowAutomatically() || permissionRequestInFlight) {
            return;
        }
        DiscoveredReceiver current = discovery.receiver(row.deviceAddress);
        if (current == null || !row.connection.peerId.equals(current.connection.peerId)
                || !row.connection.token.equals(current.connection.token)) {
            return;
        }
        TransferAnalytics.record(this, TransferAnalytics.Event.DEVICE_SELECT_CLICK);
        scan.connectionMethod = "discovery";
        beginConnection(current.connection);
    }

    /**
     * Retry for discovery, picked from the last failure: preparation for permissions, settings for
     * Wi-Fi or location, and a forced restart for anything else.
     */
    private void retryDiscovery() {
        if (!resumed || scan.pending != null || permissionRequestInFlight) {
            return;
        }
        if (discoveryFailure == DiscoveryController.Failure.PERMISSION) {
            openPreparation();
        } else if (discoveryFailure == DiscoveryController.Failure.WIFI_DISABLED) {
            networkSettings.launch(new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? Settings.Panel.ACTION_WIFI : Settings.ACTION_WIFI_SETTINGS));
        } else if (discoveryFailure == DiscoveryController.Failure.LOCATION_DISABLED) {
            networkSettings.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            startDiscovery(true);
        }
    }

    /**
     * Plain holder; its views are looked up during each bind.
     */
    private static final class ReceiverRow extends RecyclerView.ViewHolder {
        ReceiverRow(View itemView) {
            super(itemView);
        }
    }

    /**
     * Grid adapter over the latest receiver list from the discovery controller.
     */
    private final class ReceiverRows extends RecyclerView.Adapter<ReceiverRow> {
        private final List<DiscoveredReceiver> receivers = new ArrayList<>();

        void replace(List<DiscoveredReceiver> next) {
            // Rebind only when the shown receivers actually changed.
            boolean changed = receivers.size() != next.size();
            // Compared pairwise in order. Example: the same two receivers in the same order with
            // unchanged names and avatars cause no rebind.
            for (int index = 0; !changed && index < receivers.size(); index++) {
                DiscoveredReceiver current = receivers.get(index);
                DiscoveredReceiver replacement = next.get(index);
                changed = !current.deviceAddress.equals(replacement.deviceAddress)
                        || !current.connection.peerId.equals(replacement.connection.peerId)
                        || !current.connection.token.equals(replacement.connection.token)
                        || !current.connection.displayName.equals(replacement.connection.displayName)
                        || current.avatar != replacement.avatar;
            }
            // The list is replaced even when unchanged, so receivers holds the newest objects for
            // binding.
            receivers.clear();
            receivers.addAll(next);
            if (changed) {
                notifyDataSetChanged();
            }
        }

        @Override
        public ReceiverRow onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ReceiverRow(getLayoutInflater()
                    .inflate(R.layout.sl_conn_scan_receiver_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ReceiverRow holder, int position) {
            DiscoveredReceiver row = receivers.get(position);
            ((TextView) holder.itemView.findViewById(R.id.sl_conn_scan_receiver_name))
                    .setText(row.connection.displayName);
            ((ImageView) holder.itemView.findViewById(R.id.sl_conn_scan_receiver_avatar))
                    .setImageResource(ProfileFragment.avatarResource(row.avatar));
            holder.itemView.setContentDescription(row.connection.displayName);
            // The click carries the row bound here; chooseReceiver checks it against the
            // controller's current entry before connecting.
            holder.itemView.setOnClickListener(view -> chooseReceiver(row));
        }

        @Override
        public int getItemCount() {
            return receivers.size();
        }
    }
}
