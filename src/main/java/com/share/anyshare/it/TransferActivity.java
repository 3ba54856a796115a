/*
 * Displays one transfer session, keyed by a transfer-history session id, while it runs and after
 * it ends. Persisted history rows arrive through LiveData, and live runtime callbacks record which
 * items were observed, active or cancelling. refresh() merges both into a SessionSnapshot, and
 * that snapshot's pending, failed and complete flags drive every header, button and message.
 * Retrying failed sends issues a selection ticket, leaves the current connection and opens
 * SendPreparationActivity; onActivityResult then queues the files on the new connection. The
 * monitor sets survive recreation in a token-named file under the app's files directory, while the
 * token itself goes into the saved-state bundle.
 */
package com.share.anyshare.it;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.share.anyshare.it.analytics.TransferAnalytics;
import com.share.anyshare.it.connection.ConnectionDescriptor;
import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.files.FileIconLoader;
import com.share.anyshare.it.files.SenderSelectionTicket;
import com.share.anyshare.it.history.HistoryCallerContext;
import com.share.anyshare.it.history.HistoryStorageError;
import com.share.anyshare.it.history.SessionCompletion;
import com.share.anyshare.it.history.SessionHistoryRows;
import com.share.anyshare.it.history.TransferBatchRecord;
import com.share.anyshare.it.history.TransferHistoryStore;
import com.share.anyshare.it.history.TransferRecord;
import com.share.anyshare.it.state.SavedStateFile;
import com.share.anyshare.it.transfer.SendSelectionPreflight;
import com.share.anyshare.it.transfer.TransferBatch;
import com.share.anyshare.it.transfer.TransferItem;
import com.share.anyshare.it.transfer.TransferListener;
import com.share.anyshare.it.transfer.TransferReceipt;
import com.share.anyshare.it.transfer.TransferSession;
import com.share.anyshare.it.transferui.CompletedExitPolicy;
import com.share.anyshare.it.transferui.CompletedTransferExitHelper;
import com.share.anyshare.it.transferui.CompletionFileLauncher;
import com.share.anyshare.it.transferui.CompletionFileOpenPolicy;
import com.share.anyshare.it.transferui.LiveTransferProgress;
import com.share.anyshare.it.transferui.LiveTransferSpeed;
import com.share.anyshare.it.transferui.ReceiveMonitorReconnect;
import com.share.anyshare.it.transferui.RemainingTransferTime;
import com.share.anyshare.it.transferui.TransferDisplayGroups;
import com.share.anyshare.it.transferui.TransferMonitorState;
import com.share.anyshare.it.transferui.TransferResultFormatter;
import com.share.anyshare.it.transferui.TransferRetrySelection;
import com.share.anyshare.it.ui.battery.BatteryAdviceController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Almost all mutable state is touched only on the main thread, from lifecycle methods, LiveData
 * observers, view listeners, the clock handler and runtime callbacks. Each of these funnels into
 * refresh(), which rebuilds the snapshot from scratch.
 */
public final class TransferActivity extends BaseActivity {
    /**
     * The session extra carries the id that TransferHistoryStore assigns to a session, not the
     * live session object; onCreate and onNewIntent resolve it back to a live session through
     * resolveSession().
     */
    private static final String EXTRA_SESSION = "com.share.anyshare.it.transfer.HISTORY_SESSION";
    private static final String EXTRA_PEER = "com.share.anyshare.it.transfer.PEER_NAME";
    /**
     * forSession sets this flag to true only when the caller is a WaitingActivity. While it is
     * true, connectionObserver may move the screen to a newer receive connection from the same
     * peer.
     */
    private static final String EXTRA_FOLLOW_RECEIVER =
            "com.share.anyshare.it.transfer.FOLLOW_RECEIVER";
    private static final String EXTRA_HISTORY_CALLER_TYPE =
            "com.share.anyshare.it.transfer.HISTORY_CALLER_TYPE";
    private static final String EXTRA_HISTORY_CALLER_ENTRY =
            "com.share.anyshare.it.transfer.HISTORY_CALLER_ENTRY";
    /**
     * These keys store the caller context in the saved-state bundle, separately from the intent
     * extras, so a recreated activity keeps the context it had even after onNewIntent replaced it.
     */
    private static final String STATE_HISTORY_CALLER_TYPE = "history_caller_type";
    private static final String STATE_HISTORY_CALLER_ENTRY = "history_caller_entry";
    /**
     * The bundle holds only the token that names the monitor-state file, not the item sets
     * themselves, which writeMonitorState puts on disk.
     */
    private static final String STATE_MONITOR_FILE = "monitorFile";
    /**
     * The retry paths and retry packages are parallel lists, so the entry at index i of one
     * belongs to the entry at index i of the other.
     */
    private static final String STATE_RETRY_PATHS = "retryPaths";
    private static final String STATE_RETRY_PACKAGES = "retryPackages";
    private static final String STATE_RETRY_TICKET = "retryTicket";
    /**
     * Request code for SendPreparationActivity; onActivityResult ignores results that carry any
     * other code.
     */
    private static final int REQUEST_RETRY = 2201;
    /**
     * Subdirectory of getFilesDir() that holds one monitor-state file per activity token.
     */
    private static final String MONITOR_STATE_DIRECTORY = "transfer-monitor-state";
    /**
     * This is an identity marker. onBindViewHolder compares payloads against it with ==, and both
     * progressChanged and DisplayRow.getChangePayload send it when only the byte count of a row
     * has changed.
     */
    private static final Object PROGRESS_PAYLOAD = new Object();

    /**
     * A ViewModel, so the reconnect tracker and its retained session outlive configuration
     * changes; onCreate reads retainedSessionId() from it before resolving the session.
     */
    public static final class ReceiveMonitorState extends ViewModel {
        final ReceiveMonitorReconnect<TransferSession, ConnectionDescriptor> reconnect =
                new ReceiveMonitorReconnect<>();
    }

    /**
     * Runs the one-second clock; every posting to it happens on the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Batch-level and state callbacks only trigger a refresh for the matching session. Item
     * callbacks go through observeItem, where started and cancelling count as active and
     * completed, failed and cancelled count as finished.
     */
    private final TransferListener transferObserver = new TransferListener() {
        @Override
        public void onBatchStarted(TransferSession value, TransferBatch batch) {
            if (matches(value)) refresh();
        }

        @Override
        public void onBatchCompleted(TransferSession value, TransferBatch batch) {
            if (matches(value)) refresh();
        }

        @Override
        public void onBatchFailed(TransferSession value, TransferBatch batch, IOException error) {
            if (matches(value)) refresh();
        }

        @Override
        public void onStateChanged(TransferSession value, TransferSession.State state) {
            if (matches(value)) refresh();
        }

        @Override
        public void onStarted(TransferSession value, TransferItem item) {
            observeItem(value, item, true);
        }

        // Progress ticks do not call refresh(). updateProgress adjusts the byte total and rebinds
        // one row, which keeps frequent ticks cheap.
        @Override
        public void onProgress(TransferSession value, TransferItem item, long bytesTransferred) {
            updateProgress(value, item, bytesTransferred);
        }

        @Override
        public void onCompleted(TransferSession value, TransferReceipt receipt) {
            observeItem(value, receipt.getItem(), false);
        }

        @Override
        public void onFailed(TransferSession value, TransferItem item, IOException error) {
            observeItem(value, item, false);
        }

        @Override
        public void onCancelled(TransferSession value, TransferItem item) {
            observeItem(value, item, false);
        }

        @Override
        public void onCancelling(TransferSession value, TransferItem item) {
            // Events from other sessions, or events without an item, are dropped.
            if (!matches(value) || item == null) return;
            final String key = itemKey(item.getDirection().name(), item.getId());
            final TransferRecord current = progressRecords.get(key);
            // When history already shows the item as terminal, a late cancelling event is ignored
            // so the row does not turn back into "cancelling".
            if (current != null && terminal(current)) return;
            cancellingItems.add(key);
            observeItem(value, item, true);
            // A full rebind is needed because rows read cancellingItems while they bind, and
            // DisplayRow contents do not include that set, so DiffUtil would not see the change.
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * Re-renders once per second while the activity is started, so the speed and remaining-time
     * estimates advance even when no transfer event arrives.
     */
    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            // Once started is false the runnable stops posting itself; onStop also removes any
            // pending posting.
            if (!started) return;
            refresh();
            main.postDelayed(this, 1000L);
        }
    };

    private ConnectionRuntime runtime;
    private TransferHistoryStore history;
    private FileIconLoader icons;
    /**
     * This comes from the ReceiveMonitorState ViewModel in onCreate, so it is shared across
     * recreations of this screen.
     */
    private ReceiveMonitorReconnect<TransferSession, ConnectionDescriptor> receiveReconnect;
    /**
     * The LiveData references are kept only so stopObservingHistory can detach them before the
     * screen is bound to another session id.
     */
    private LiveData<List<TransferRecord>> recordHistory;
    private LiveData<List<TransferBatchRecord>> batchHistory;
    private LiveData<HistoryStorageError> storageErrors;
    /**
     * True between onStart and onStop. It gates both the clock and connectionObserver.
     */
    private boolean started;
    private boolean followReceiver;
    /**
     * Names this instance's monitor-state file. It is reused from the saved bundle when valid, so
     * a recreated activity overwrites the same file.
     */
    private String monitorStateToken;
    /**
     * Every event, history row and error is matched against this id. When it is null,
     * observeHistory subscribes to nothing and marks the screen as loaded with no rows.
     */
    private String historySessionId;
    private String peerName;
    private HistoryCallerContext historyCallerContext;
    /**
     * The live session resolved for historySessionId; it may be null when nothing in the runtime
     * matches, for example after a disconnect.
     */
    private TransferSession session;
    private final RemainingTransferTime remainingTime = new RemainingTransferTime();
    private final LiveTransferProgress liveProgress = new LiveTransferProgress();
    private final LiveTransferSpeed liveSpeed = new LiveTransferSpeed();
    /**
     * Maps "DIRECTION:itemId" keys to the latest history row. It is rebuilt on every record
     * emission so progress callbacks can find their row.
     */
    private final Map<String, TransferRecord> progressRecords = new HashMap<String, TransferRecord>();
    /**
     * Persisted rows for the session, in the order the store emits them; the adapter, the retry
     * logic and the snapshot all read this list.
     */
    private final List<TransferRecord> records = new ArrayList<TransferRecord>();

    /**
     * Persisted batch rows. A RECEIVE batch counts as recorded only once it appears here, and
     * completion is checked against these groups.
     */
    private final List<TransferBatchRecord> groups = new ArrayList<TransferBatchRecord>();
    /**
     * Item keys seen through runtime callbacks. The snapshot stays pending until each of them also
     * appears in the history rows.
     */
    private final Set<String> observedItems = new HashSet<String>();
    /**
     * Keys of items started but not yet finished. The snapshot stays pending until history shows
     * each of them as terminal.
     */
    private final Set<String> activeItems = new HashSet<String>();
    /**
     * Keys marked as cancelling by the runtime; they are removed once the item finishes (see
     * observeItem).
     */
    private final Set<String> cancellingItems = new HashSet<String>();
    /**
     * Item ids of the runtime's current send batch, copied only while that batch belongs to this
     * session. Pending holds until each id has a SEND row, and complete requires each id to be
     * terminal.
     */
    private List<String> batchItems = Collections.emptyList();
    /**
     * Starts with no records. This gives count 0, so complete is false, and with empty sets every
     * containment check passes, so pending is also false.
     */
    private SessionSnapshot snapshot = SessionSnapshot.create(
            Collections.<TransferRecord>emptyList(),
            false,
            false,
            false,
            Collections.<String>emptyList(),
            Collections.<String>emptySet(),
            Collections.<String>emptySet());
    /**
     * Set once the first record emission arrives, or at once when there is no session id; until
     * then stateText reports loading and the message overlay stays visible.
     */
    private boolean loaded;

    /**
     * Until the batch rows arrive, the session cannot count as complete, and the speed and
     * remaining-time estimates are not updated.
     */
    private boolean groupsLoaded;

    private boolean batchFailed;

    /**
     * A failure code reported by the runtime. Codes that start with "PREFLIGHT_" select specific
     * messages and can hide the list (see refresh and stateText).
     */
    private String batchFailureCode;

    /**
     * Set only by a storage error that blocks this session. It is cleared only when
     * bindHistorySession switches sessions, and it takes priority over every other title.
     */
    private boolean historyFailed;
    /**
     * Tracks the last connected state that was rendered, so rows are rebound once when it flips;
     * the visibility of each row's cancel button depends on isCurrentConnected().
     */
    private boolean lastConnectedUi;
    /**
     * refresh() recomputes this from all records, and updateProgress raises it between refreshes
     * by each row's displayed-byte delta.
     */
    private long displayedTransferredBytes;
    private final List<String> pendingRetryPaths = new ArrayList<String>();
    private final List<String> pendingRetryPackages = new ArrayList<String>();
    /**
     * A ticket from SenderSelectionTicket.issue for the retry in flight. It is saved across
     * recreation and revoked by abandonRetryAttempt.
     */
    private String pendingRetryTicket;
    /**
     * The retry count sent to analytics and to sendSelected; it defaults to 1 when restored
     * without a saved value.
     */
    private int pendingAnalyticsRetryCount;

    private TextView toolbarTitle;
    private View activeHeader;
    private View completedHeader;
    private TextView transferredSize;
    private TextView elapsed;
    private TextView completedSize;
    private TextView completedElapsed;
    private TextView speedValue;
    private TextView completedSpeedValue;
    private TextView sendMore;
    private TextView sendMoreComplete;
    private TextView retryButton;
    private LinearLayout completeActions;
    private TextView finishButton;
    private ImageView progressAnimation;
    private AnimationDrawable progressAnimationDrawable;
    private TextView stateMessage;
    private Rows adapter;
    /**
     * A single dialog slot shared by the active-disconnect prompt and the completed-exit prompt,
     * so at most one of them is shown; each dismiss listener clears it.
     */
    private AlertDialog disconnectDialog;
    private AlertDialog retryDialog;

    /**
     * Runtime connection changes. In follow-receiver mode the reconnect tracker may switch the
     * screen to the newer connection. Every accepted event ends in a refresh.
     */
    private final ConnectionRuntime.Observer connectionObserver = (state, peer, reason) -> {
        // Events that arrive after onStop or while the activity is going away are ignored
        // entirely.
        if (started && !isFinishing() && !isDestroyed()) {
            if (followReceiver) {
                final TransferSession currentService = runtime.session();
                // Enrolling happens on every event, whatever its state, so the tracker always
                // knows the peer, the displayed session and the runtime's current sessions.
                receiveReconnect.enroll(peer, session, historySessionId, currentService,
                        runtime.connectionSession());
                // Only a CONNECTED event that the runtime still reports as current can trigger a
                // follow, which guards against acting on a stale event.
                if (state == ConnectionRuntime.State.CONNECTED && runtime.state() == state) {
                    if (receiveReconnect.shouldFollow(
                            peer,
                            session,
                            session != null && session.getState() == TransferSession.State.CONNECTED,
                            currentService,
                            runtime.connectionSession(),
                            currentService != null
                                    && currentService.getState() == TransferSession.State.CONNECTED)) {
                        final String serviceSessionId = history.sessionId(currentService);
                        if (receiveReconnect.follow(session, currentService, serviceSessionId)) {
                            // The intent extras are rewritten before rebinding, so any later read
                            // of getIntent(), including after recreation, points at the followed
                            // session.
                            getIntent().putExtra(EXTRA_SESSION, serviceSessionId)
                                    .putExtra(EXTRA_PEER, currentService.getRemotePeer().getDisplayName());
                            bindHistorySession(serviceSessionId,
                                    currentService.getRemotePeer().getDisplayName());
                        }
                    }
                }
            }
            refresh();
            // Battery advice is offered only when this screen's own session is the connected one,
            // not merely when some connection came up.
            if (state == ConnectionRuntime.State.CONNECTED && isCurrentConnected()) {
                BatteryAdviceController.showIfEligible(this, session);
            }
        }
    };

    /**
     * Infers the caller context from the launching activity; the three-argument form validates it.
     */
    public static Intent forSession(Context context, TransferSession session) {
        return forSession(context, session, inferHistoryCaller(context));
    }

    public static Intent forSession(
            Context context,
            TransferSession session,
            HistoryCallerContext historyCallerContext) {
        // Both checks throw IllegalArgumentException: a session is required, and a caller context,
        // when given, must carry a caller type.
        if (session == null) throw new IllegalArgumentException("Authenticated session required");
        if (historyCallerContext != null && !historyCallerContext.hasCallerType()) {
            throw new IllegalArgumentException("Transfer History caller type required");
        }
        // With CLEAR_TOP and SINGLE_TOP, an existing instance is reused and receives onNewIntent
        // instead of a second instance being stacked.
        final Intent intent = new Intent(context, TransferActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(
                        EXTRA_SESSION,
                        TransferHistoryStore.getInstance(context).sessionId(session))
                .putExtra(EXTRA_PEER, session.getRemotePeer().getDisplayName())
                .putExtra(EXTRA_FOLLOW_RECEIVER, context instanceof WaitingActivity);
        // The caller extras are written only when a context is given; callerContextFrom treats
        // their absence as null, which hides the history link on group headers.
        if (historyCallerContext != null) {
            intent.putExtra(EXTRA_HISTORY_CALLER_TYPE, historyCallerContext.type())
                    .putExtra(EXTRA_HISTORY_CALLER_ENTRY, historyCallerContext.entry());
        }
        return intent;
    }

    /**
     * A file picker caller yields a send context, with entry taken from its "entry" boolean extra;
     * a waiting caller yields a receive context; any other caller gets null.
     */
    private static HistoryCallerContext inferHistoryCaller(Context context) {
        if (context instanceof FilePickerActivity) {
            final Intent intent = ((FilePickerActivity) context).getIntent();
            return HistoryCallerContext.send(intent != null
                    && intent.getBooleanExtra("entry", false));
        }
        if (context instanceof WaitingActivity) return HistoryCallerContext.receive();
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token is reused only when the saved one passes validation; otherwise a fresh one is
        // created, so a malformed or missing token never names a file.
        final String savedMonitorToken = savedInstanceState == null
                ? null
                : savedInstanceState.getString(STATE_MONITOR_FILE);
        monitorStateToken = SavedStateFile.isValidToken(savedMonitorToken)
                ? savedMonitorToken
                : SavedStateFile.newToken();
        // Pruning runs only on a fresh start, never on recreation, so a file this activity still
        // needs is kept. The age limit is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which is seven
        // days.
        if (savedInstanceState == null) {
            SavedStateFile.pruneOlderThan(monitorStateDirectory(), 7L * 24L * 60L * 60L * 1000L);
        }
        runtime = ConnectionRuntime.get(this);
        history = TransferHistoryStore.getInstance(this);
        icons = new FileIconLoader(this);
        // Read from the current intent on every creation; onNewIntent updates it later.
        followReceiver = getIntent().getBooleanExtra(EXTRA_FOLLOW_RECEIVER, false);
        receiveReconnect = new ViewModelProvider(this).get(ReceiveMonitorState.class).reconnect;
        // After recreation the saved id wins over the intent, because the screen may have rebound
        // to another session since launch.
        historySessionId = savedInstanceState == null
                ? getIntent().getStringExtra(EXTRA_SESSION)
                : savedInstanceState.getString("session");
        peerName = savedInstanceState == null
                ? getIntent().getStringExtra(EXTRA_PEER)
                : savedInstanceState.getString("peer");
        // When following a receiver, the ViewModel's retained id overrides both sources. The peer
        // name is dropped when that id differs, since it named the old session; resolveSession can
        // refill it from the retained session.
        if (followReceiver && receiveReconnect.retainedSessionId() != null) {
            if (!receiveReconnect.retainedSessionId().equals(historySessionId)) peerName = null;
            historySessionId = receiveReconnect.retainedSessionId();
        }
        historyCallerContext = savedInstanceState == null
                ? callerContextFrom(getIntent())
                : callerContextFromState(savedInstanceState);
        // This must run before the restore check below, because it may replace a null id with the
        // active session's id.
        resolveSession();
        // Monitor sets and failure flags are restored only when the resolved id still equals the
        // saved one; sets belonging to another session would keep this one pending forever.
        if (savedInstanceState != null
                && historySessionId != null
                && historySessionId.equals(savedInstanceState.getString("session"))) {
            final TransferMonitorState.Snapshot restoredMonitor =
                    restoreMonitorState(savedInstanceState);
            if (restoredMonitor != null) {
                observedItems.addAll(restoredMonitor.observed);
                activeItems.addAll(restoredMonitor.active);
                batchItems = restoredMonitor.batch;
            }

            batchFailed = savedInstanceState.getBoolean("batchFailed");

            batchFailureCode = savedInstanceState.getString("batchFailureCode");

            historyFailed = savedInstanceState.getBoolean("historyFailed");
        }
        // Views are bound only after session and history state are settled, but before anything
        // calls refresh(), which returns early until toolbarTitle is set.
        setContentView(R.layout.sl_transfer_activity);
        // System back and the close button both go through requestExit with the same origin, so
        // the exit policy treats them identically.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                requestExit(CompletedExitPolicy.ExitOrigin.BACK_OR_CLOSE);
            }
        });
        configureSystemBars();
        toolbarTitle = findViewById(R.id.sl_transfer_toolbar_title);
        findViewById(R.id.sl_transfer_close).setOnClickListener(
                v -> requestExit(CompletedExitPolicy.ExitOrigin.BACK_OR_CLOSE));
        activeHeader = findViewById(R.id.sl_transfer_progress_pane);
        completedHeader = findViewById(R.id.sl_transfer_complete_bg);
        transferredSize = findViewById(R.id.sl_transfer_transferred_size);
        elapsed = findViewById(R.id.sl_transfer_time_remain);
        completedSize = findViewById(R.id.sl_transfer_completed_size);
        completedElapsed = findViewById(R.id.sl_transfer_time_total);
        speedValue = findViewById(R.id.sl_transfer_speed);
        completedSpeedValue = findViewById(R.id.sl_transfer_completed_speed);
        ((TextView) findViewById(R.id.sl_transfer_time_unit))
                .setText(R.string.transfer_remaining_unit);
        ((TextView) findViewById(R.id.sl_transfer_time_unit_total))
                .setText(R.string.transfer_elapsed_unit);
        sendMore = findViewById(R.id.sl_transfer_send_more);
        sendMore.setOnClickListener(v -> openSendMore());
        sendMoreComplete = findViewById(R.id.sl_transfer_send_more_complete);
        sendMoreComplete.setOnClickListener(v -> openSendMore());
        retryButton = findViewById(R.id.sl_transfer_retry);
        retryButton.setOnClickListener(v -> confirmRetry());
        completeActions = findViewById(R.id.sl_transfer_complete_actions);
        finishButton = findViewById(R.id.sl_transfer_finish);
        finishButton.setOnClickListener(
                v -> requestExit(CompletedExitPolicy.ExitOrigin.COMPLETE_BUTTON));
        progressAnimation = findViewById(R.id.sl_transfer_animation);
        // The animation is kept only when the layout's image is an AnimationDrawable; onStart and
        // onStop start and stop it.
        final Drawable drawable = progressAnimation.getDrawable();
        progressAnimationDrawable =
                drawable instanceof AnimationDrawable ? (AnimationDrawable) drawable : null;
        final RecyclerView recycler = findViewById(R.id.sl_transfer_recyclerview);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Rows();
        recycler.setAdapter(adapter);
        // The message view is built in code and inserted as the content frame's second child. Its
        // 58dp bottom margin keeps it above whatever occupies the bottom of that frame.
        final FrameLayout content = findViewById(R.id.sl_transfer_content);
        stateMessage = new TextView(this);
        stateMessage.setTextSize(16f);
        stateMessage.setTextColor(Color.rgb(100, 100, 100));
        stateMessage.setGravity(Gravity.CENTER);
        stateMessage.setPadding(dp(24), dp(24), dp(24), dp(24));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.bottomMargin = dp(58);
        content.addView(stateMessage, 1, params);
        // Observers are attached after the adapter exists, because their callbacks call
        // adapter.replace and refresh.
        observeHistory();
        // Pending retry state is restored so onActivityResult can still finish a retry that was in
        // progress when the activity was recreated.
        if (savedInstanceState != null) {
            final ArrayList<String> savedRetryPaths =
                    savedInstanceState.getStringArrayList(STATE_RETRY_PATHS);
            if (savedRetryPaths != null) pendingRetryPaths.addAll(savedRetryPaths);
            final ArrayList<String> savedRetryPackages =
                    savedInstanceState.getStringArrayList(STATE_RETRY_PACKAGES);
            if (savedRetryPackages != null) pendingRetryPackages.addAll(savedRetryPackages);
            pendingRetryTicket = savedInstanceState.getString(STATE_RETRY_TICKET);
            pendingAnalyticsRetryCount =
                    savedInstanceState.getInt("analytics_retry_count", 1);
        }
        // An initial render, so the UI reflects resolved state before any LiveData or runtime
        // event arrives.
        refresh();
    }

    private void openSendMore() {
        // Uses the same rule as canAddMore in refresh: only while connected and nothing is
        // pending.
        if (!isCurrentConnected() || snapshot.pending) return;
        startActivity(new Intent(this, FilePickerActivity.class));
    }

    private void confirmRetry() {
        // The candidates come from the current history rows; the dialog captures this list, so
        // later row changes do not alter what the confirm button retries.
        final List<File> files = TransferRetrySelection.candidates(records);
        // Nothing happens when there are no candidates or a retry dialog is already showing; the
        // dismiss listener clears the field so a later tap can open a new one.
        if (files.isEmpty() || retryDialog != null && retryDialog.isShowing()) return;
        retryDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.transfer_retry_title)
                .setMessage(getString(R.string.transfer_retry_message, files.size()))
                .setNegativeButton(R.string.transfer_complete_cancel, null)
                .setPositiveButton(R.string.transfer_retry_action,
                        (dialog, which) -> startRetry(files))
                .create();
        retryDialog.setOnDismissListener(dialog -> retryDialog = null);
        retryDialog.show();
    }

    /**
     * Records the click, validates the files, builds entries, issues a ticket, leaves the current
     * connection and opens preparation. Each failure exit reports analytics, shows a toast and
     * returns.
     */
    private void startRetry(List<File> requested) {
        String sessionId = null;
        int retryCount = 1;
        // Failed or cancelled SEND rows whose absolute path was requested feed the analytics. The
        // session id is the first match's batchId, and the count is one more than the highest
        // previous retry count; for example, previous counts 0 and 2 give 3.
        for (TransferRecord record : records) {
            if ("SEND".equals(record.direction)
                    && ("FAILED".equals(record.status)
                    || "CANCELLED".equals(record.status))
                    && requested.contains(
                            new File(record.actualPath).getAbsoluteFile())) {
                if (sessionId == null) sessionId = record.batchId;
                retryCount = Math.max(
                        retryCount,
                        runtime.analyticsPreviousRetryCount(record) + 1);
            }
        }
        TransferAnalytics.record(
                this,
                TransferAnalytics.Event.RETRY_CLICK,
                sessionId,
                retryCount);
        final TransferRetrySelection.Result selection =
                TransferRetrySelection.validate(requested);
        // A missing source and any other non-READY state produce different analytics reasons and
        // toasts.
        if (selection.state == TransferRetrySelection.State.SOURCE_MISSING) {
            TransferAnalytics.record(
                    this,
                    TransferAnalytics.Event.RETRY_PREPARE_RESULT,
                    "failed",
                    "source_missing");
            Toast.makeText(
                    this,
                    R.string.transfer_retry_source_missing,
                    Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (selection.state != TransferRetrySelection.State.READY) {
            TransferAnalytics.record(
                    this,
                    TransferAnalytics.Event.RETRY_PREPARE_RESULT,
                    "failed",
                    "source_unavailable");
            Toast.makeText(
                    this,
                    R.string.transfer_retry_source_unavailable,
                    Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        final List<FileEntry> entries = new ArrayList<FileEntry>();
        // Package names are looked up by File.getPath(); a file without a recorded package gets
        // null here and an empty string in pendingRetryPackages.
        final Map<String, String> packageNames =
                TransferRetrySelection.packageNames(records);
        try {
            for (File file : selection.files) {
                entries.add(new FileEntry(
                        file,
                        null,
                        FileEntry.kindOf(file),
                        packageNames.get(file.getPath()),
                        0L));
            }
        } catch (IOException | RuntimeException e) {
            TransferAnalytics.record(
                    this,
                    TransferAnalytics.Event.RETRY_PREPARE_RESULT,
                    "failed",
                    "source_unavailable");
            // Any ticket already pending from an earlier attempt is revoked and the lists are
            // cleared before reporting the failure.
            abandonRetryAttempt();
            Toast.makeText(
                    this,
                    R.string.transfer_retry_source_unavailable,
                    Toast.LENGTH_SHORT)
                    .show();
            refresh();
            return;
        }
        // The ticket, count and lists are written together, before any disconnect or launch, so
        // onSaveInstanceState captures a complete attempt if the activity is recreated while
        // preparation runs.
        pendingRetryTicket = SenderSelectionTicket.issue(entries);
        pendingAnalyticsRetryCount = retryCount;
        pendingRetryPaths.clear();
        pendingRetryPackages.clear();
        for (File file : selection.files) {
            pendingRetryPaths.add(file.getAbsolutePath());
            final String packageName = packageNames.get(file.getPath());
            // An empty string marks a missing package, which keeps the two lists the same length.
            pendingRetryPackages.add(packageName == null ? "" : packageName);
        }
        // The runtime's current session is disconnected before preparation starts; clearing
        // session when it is that object stops the screen from treating it as still connected.
        final TransferSession current = runtime.session();
        if (current != null) {
            runtime.disconnect(current);
            if (session == current) session = null;
        }
        final Intent prepare = new Intent(this, SendPreparationActivity.class)
                .putExtra("com.share.anyshare.it.extra.SENDER_SELECTION_TICKET", pendingRetryTicket);
        // When preparation cannot start, the attempt is dropped at once, since onActivityResult
        // will never be called for it.
        try {
            startActivityForResult(prepare, REQUEST_RETRY);
        } catch (ActivityNotFoundException | SecurityException unavailable) {
            TransferAnalytics.record(
                    this,
                    TransferAnalytics.Event.RETRY_PREPARE_RESULT,
                    "failed",
                    "preparation_unavailable");
            abandonRetryAttempt();
            Toast.makeText(this, R.string.transfer_retry_unavailable, Toast.LENGTH_SHORT).show();
            refresh();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored.
        if (requestCode != REQUEST_RETRY) return;
        // Pending state is cleared and the ticket revoked before anything else, so each attempt is
        // handled once, whatever the outcome.
        final RetryAttempt attempt = consumePendingRetryAttempt();
        if (resultCode != RESULT_OK) {
            // A cancellation is reported only when there was an attempt to cancel; after a
            // recreation without saved paths the lists are empty.
            if (!attempt.files.isEmpty()) {
                TransferAnalytics.record(
                        this,
                        TransferAnalytics.Event.RETRY_PREPARE_RESULT,
                        "cancelled",
                        null);
            }
            refresh();
            return;
        }
        // The files are validated again because they may have changed while preparation ran. A
        // runtime session in CONNECTED state is also required before sending.
        final TransferRetrySelection.Result selection =
                TransferRetrySelection.validate(attempt.files);
        final TransferSession current = runtime.session();
        if (selection.state != TransferRetrySelection.State.READY
                || current == null
                || current.getState() != TransferSession.State.CONNECTED) {
            // The reason code is "not_ready" when only the connection is at fault; otherwise it is
            // the validation state's own code.
            TransferAnalytics.record(
                    this,
                    TransferAnalytics.Event.RETRY_PREPARE_RESULT,
                    "failed",
                    selection.state == TransferRetrySelection.State.READY
                            ? "not_ready"
                            : TransferAnalytics.code(selection.state));
            // On any failure the new connection is dropped and the session re-resolved, so the
            // screen does not show a connection that will not be used.
            discardRetryConnection(current);
            Toast.makeText(this,
                    selection.state == TransferRetrySelection.State.SOURCE_MISSING
                            ? R.string.transfer_retry_source_missing
                            : selection.state == TransferRetrySelection.State.SOURCE_UNAVAILABLE
                                    ? R.string.transfer_retry_source_unavailable
                                    : R.string.transfer_retry_unavailable,
                    Toast.LENGTH_SHORT).show();
            refresh();
            return;
        }
        final List<FileEntry> entries = new ArrayList<FileEntry>(selection.files.size());
        try {
            for (int i = 0; i < selection.files.size(); i++) {
                final File file = selection.files.get(i);
                // Packages are matched to files by index; a file beyond the end of the saved
                // package list gets an empty package.
                final String packageName = i < attempt.packages.size()
                        ? attempt.packages.get(i) : "";
                entries.add(new FileEntry(file, null, FileEntry.kindOf(file), packageName, 0L));
            }
        } catch (IOException | RuntimeException e) {
            TransferAnalytics.record(
                    this,
                    TransferAnalytics.Event.RETRY_PREPARE_RESULT,
                    "failed",
                    "source_unavailable");
            discardRetryConnection(current);
            Toast.makeText(
                    this,
                    R.string.transfer_retry_source_unavailable,
                    Toast.LENGTH_SHORT)
                    .show();
            refresh();
            return;
        }
        // The runtime needs the entries before sendSelected; the send call itself comes last.
        runtime.setSelectedEntries(entries);
        final String currentSessionId = history.sessionId(current);
        // When the connected session's history id differs from the one on screen, the view rebinds
        // to it so progress for the retried files is shown.
        if (!currentSessionId.equals(historySessionId)) {
            bindHistorySession(
                    currentSessionId,
                    current.getRemotePeer().getDisplayName());
        }
        TransferAnalytics.record(this, TransferAnalytics.Event.RETRY_PREPARE_RESULT, "ready", null);
        // The count is clamped to at least 1.
        runtime.sendSelected(Math.max(1, pendingAnalyticsRetryCount));
        refresh();
    }

    /**
     * Copies the pending lists into a RetryAttempt, then clears them and revokes the ticket
     * through abandonRetryAttempt.
     */
    private RetryAttempt consumePendingRetryAttempt() {
        final List<File> files = new ArrayList<File>();
        for (String path : pendingRetryPaths) files.add(new File(path));
        final List<String> packages = new ArrayList<String>(pendingRetryPackages);
        abandonRetryAttempt();
        return new RetryAttempt(files, packages);
    }

    /**
     * Clears every piece of pending retry state except the analytics count, which onActivityResult
     * still reads after consuming the attempt.
     */
    private void abandonRetryAttempt() {
        SenderSelectionTicket.revoke(pendingRetryTicket);
        pendingRetryTicket = null;
        pendingRetryPaths.clear();
        pendingRetryPackages.clear();
    }

    /**
     * Disconnects the given connection, clears session if it was that object, and re-resolves, so
     * session may end up bound to another matching session in the runtime.
     */
    private void discardRetryConnection(TransferSession current) {
        if (current != null) runtime.disconnect(current);
        if (session == current) session = null;
        resolveSession();
    }

    /**
     * Holds a snapshot of the pending lists taken before they were cleared; files and packages
     * stay parallel by index.
     */
    private static final class RetryAttempt {
        final List<File> files;
        final List<String> packages;

        RetryAttempt(List<File> files, List<String> packages) {
            this.files = files;
            this.packages = packages;
        }
    }

    /**
     * Tries the runtime's session first, then its connection session, then its current batch
     * session, then, when following a receiver, the session retained by the ViewModel. The first
     * one whose history id matches wins.
     */
    private void resolveSession() {
        session = null;
        final TransferSession active = runtime.session();
        // A null id adopts the active session and its id; for example, opening with no session
        // extra while a connection exists binds to that connection.
        if (active != null
                && (historySessionId == null
                        || historySessionId.equals(history.sessionId(active)))) {
            session = active;
            historySessionId = history.sessionId(active);
        }
        // The later candidates apply only when an id is already known, so they can reattach a
        // known session but never choose a new one.
        final TransferSession selected = runtime.connectionSession();
        if (session == null
                && historySessionId != null
                && selected != null
                && historySessionId.equals(history.sessionId(selected))) {
            session = selected;
        }
        final TransferSession batchSession = runtime.currentBatchSession();
        if (session == null && historySessionId != null && batchSession != null
                && historySessionId.equals(history.sessionId(batchSession))) {
            session = batchSession;
        }
        // The retained session also provides the peer name, which replaces a name that onCreate
        // dropped.
        if (session == null && followReceiver) {
            session = receiveReconnect.retainedSession(historySessionId);
            if (session != null) peerName = session.getRemotePeer().getDisplayName();
        }
    }

    /**
     * Subscribes to three streams for the current id: record rows, batch rows and storage errors.
     * Each callback first checks the id it was created for, so late emissions for an old session
     * are ignored.
     */
    private void observeHistory() {
        // With no id there is nothing to load, so the screen is marked loaded and will show the
        // no-session or waiting message.
        if (historySessionId == null) {
            loaded = true;
            return;
        }
        final String targetSessionId = historySessionId;
        recordHistory = history.observeSession(historySessionId);
        recordHistory.observe(this, rows -> {
            if (!targetSessionId.equals(historySessionId)) return;
            // A null emission is treated as an empty list.
            final List<TransferRecord> current = rows == null
                    ? Collections.<TransferRecord>emptyList()
                    : rows;
            // Once loaded, emissions whose rows match the current ones under
            // SessionHistoryRows.same are skipped, which avoids needless rebuilds and refreshes.
            if (loaded && SessionHistoryRows.same(records, current)) return;
            records.clear();
            records.addAll(current);
            // The key map is rebuilt from scratch; terminal rows are reported to liveProgress so
            // live byte counts stop overriding their persisted values.
            progressRecords.clear();
            for (TransferRecord record : records) {
                progressRecords.put(itemKey(record.direction, record.itemId), record);
                if (terminal(record)) {
                    liveProgress.persistedTerminal(record.direction, record.itemId);
                }
            }
            loaded = true;
            adapter.replace(records);
            refresh();
        });
        batchHistory = history.observeBatches(historySessionId);
        batchHistory.observe(this, rows -> {
            if (!targetSessionId.equals(historySessionId)) return;
            groups.clear();
            if (rows != null) groups.addAll(rows);
            // Batch rows change how records are grouped on screen, so the adapter is rebuilt from
            // the current records even though the records themselves are unchanged.
            groupsLoaded = true;
            adapter.replace(records);
            refresh();
        });
        storageErrors = history.observeErrors();
        storageErrors.observe(this, error -> {
            // Only errors that block this session set the flag; errors for other sessions are
            // ignored.
            if (error != null
                    && targetSessionId.equals(historySessionId)
                    && error.blocksSession(targetSessionId)) {
                historyFailed = true;
                refresh();
            }
        });
    }

    /**
     * Detaches all three streams and drops the references; later callbacks from them are not
     * delivered here.
     */
    private void stopObservingHistory() {
        if (recordHistory != null) recordHistory.removeObservers(this);
        if (batchHistory != null) batchHistory.removeObservers(this);
        if (storageErrors != null) storageErrors.removeObservers(this);
        recordHistory = null;
        batchHistory = null;
        storageErrors = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The stored intent is replaced so later getIntent() calls and recreation read the new
        // extras.
        setIntent(intent);
        followReceiver = intent.getBooleanExtra(EXTRA_FOLLOW_RECEIVER, false);
        // Any follow state from the previous launch is discarded.
        receiveReconnect.reset();
        // The caller context is replaced even when the session stays the same.
        historyCallerContext = callerContextFrom(intent);
        final String requestedSessionId = intent.getStringExtra(EXTRA_SESSION);
        // The screen rebinds only when a different id is requested; the same id, or none, keeps
        // all current state.
        if (requestedSessionId != null && !requestedSessionId.equals(historySessionId)) {
            bindHistorySession(requestedSessionId, intent.getStringExtra(EXTRA_PEER));
        }
        refresh();
    }

    /**
     * Switches the screen to another session id: old observers are detached first, every
     * per-session field is reset, and then the new id's streams are subscribed.
     */
    private void bindHistorySession(String targetSessionId, String targetPeerName) {
        stopObservingHistory();
        // The dialog and the battery advice belong to the old session and are closed before the
        // switch.
        if (disconnectDialog != null) disconnectDialog.dismiss();
        BatteryAdviceController.dismiss(this);
        historySessionId = targetSessionId;
        peerName = targetPeerName;
        // The new id must be set before resolving, because resolveSession matches runtime sessions
        // against it.
        resolveSession();
        // Records, live progress, speed, item sets, batch flags and load flags are all cleared, so
        // nothing from the previous session affects the new snapshot.
        records.clear();
        progressRecords.clear();
        liveProgress.clear();
        liveSpeed.reset();
        displayedTransferredBytes = 0L;
        groups.clear();
        observedItems.clear();
        activeItems.clear();
        cancellingItems.clear();
        batchItems = Collections.emptyList();
        loaded = false;
        groupsLoaded = false;
        batchFailed = false;
        batchFailureCode = null;
        historyFailed = false;
        lastConnectedUi = false;
        remainingTime.reset();
        // Submitting null empties the list at once, and the list is scrolled back to the top for
        // the new session.
        adapter.reset();
        ((RecyclerView) findViewById(R.id.sl_transfer_recyclerview)).scrollToPosition(0);
        observeHistory();
    }

    private static HistoryCallerContext callerContextFrom(Intent intent) {
        // Returns null when the type extra is absent; a missing entry flag defaults to false.
        if (intent == null || !intent.hasExtra(EXTRA_HISTORY_CALLER_TYPE)) return null;
        return HistoryCallerContext.fromExtras(
                intent.getIntExtra(EXTRA_HISTORY_CALLER_TYPE, 0),
                intent.getBooleanExtra(EXTRA_HISTORY_CALLER_ENTRY, false));
    }

    /**
     * Reads the same pair from the saved bundle; when the type key is absent, the result is null.
     */
    private static HistoryCallerContext callerContextFromState(Bundle state) {
        if (!state.containsKey(STATE_HISTORY_CALLER_TYPE)) return null;
        return HistoryCallerContext.fromExtras(
                state.getInt(STATE_HISTORY_CALLER_TYPE, 0),
                state.getBoolean(STATE_HISTORY_CALLER_ENTRY, false));
    }

    /**
     * Opens history only for a context that has a caller type; the context is rebuilt from the
     * stored type and entry values.
     */
    private void openTransferHistory() {
        if (historyCallerContext != null && historyCallerContext.hasCallerType()) {
            // Caller type 2 is the receive flow.
            final HistoryCallerContext context = historyCallerContext.type() == 2
                    ? HistoryCallerContext.receive()
                    : HistoryCallerContext.send(historyCallerContext.entry());
            startActivity(HistoryActivity.createIntent(this, context));
        }
    }

    /**
     * Colours the status bar and pads the root by the system-bar insets, painting only the top
     * inset in the toolbar colour.
     */
    private void configureSystemBars() {
        final int chrome = ContextCompat.getColor(this, R.color.sl_transfer_primary);
        final Window window = getWindow();
        window.setStatusBarColor(chrome);
        // The status bar has a dark background, so dark (light-mode) icons are turned off.
        WindowCompat.getInsetsController(window, window.getDecorView())
                .setAppearanceLightStatusBars(false);
        final View root = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            final Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The padding keeps content out of the system-bar areas on every side.
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // White is the base layer. The second layer is pinned to the top at the status-bar
            // height, so only that strip shows the toolbar colour.
            final LayerDrawable background = new LayerDrawable(new Drawable[] {
                    new ColorDrawable(Color.WHITE),
                    new ColorDrawable(chrome)
            });
            background.setLayerGravity(1, Gravity.TOP);
            background.setLayerHeight(1, bars.top);
            view.setBackground(background);
            // Insets are consumed here, so child views do not apply them a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Asks the framework to deliver insets now, so the listener runs even if insets were
        // dispatched before it was set.
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * A session matches when the store maps it to the displayed id; null values never match.
     */
    private boolean matches(TransferSession value) {
        return value != null && historySessionId != null
                && historySessionId.equals(history.sessionId(value));
    }

    /**
     * Active items gain the key. Finished items lose it from the active and cancelling sets, and
     * liveProgress is told the item ended; the key stays in observedItems either way.
     */
    private void observeItem(TransferSession value, TransferItem item, boolean active) {
        if (!matches(value) || item == null) return;
        // The key format is the same as itemKey, for example "SEND:42".
        final String key = item.getDirection().name() + ':' + item.getId();
        observedItems.add(key);
        if (active) activeItems.add(key);
        else {
            activeItems.remove(key);
            cancellingItems.remove(key);
            liveProgress.finish(item.getDirection().name(), item.getId());
        }
        refresh();
    }

    /**
     * Applies one progress tick without a full refresh: it measures the row's displayed bytes
     * before and after the update and adds the difference to the header total.
     */
    private void updateProgress(TransferSession value, TransferItem item, long bytes) {
        if (!matches(value) || item == null) return;
        final String direction = item.getDirection().name();
        final String key = itemKey(direction, item.getId());
        final TransferRecord record = progressRecords.get(key);
        // The value before the update must be read first, since liveProgress.update changes what
        // displayedBytes returns.
        final long previous = record == null ? 0L : displayedBytes(record);

        // When liveProgress rejects the tick, nothing changes at all.
        if (!liveProgress.update(direction, item.getId(), bytes)) return;
        observedItems.add(key);
        activeItems.add(key);
        // Items without a history row are still marked observed and active, which keeps the
        // session pending until their row appears, but they do not change totals.
        if (record != null) {
            final long currentDisplayed = displayedBytes(record);
            // The delta is clamped at zero, so the total never moves backward; for example,
            // displayed 400 before and 650 after adds 250.
            displayedTransferredBytes = SessionSnapshot.add(
                    displayedTransferredBytes,
                    Math.max(0L, currentDisplayed - previous));
            adapter.progressChanged(record.recordId);
            renderProgressSummary();
        }
    }

    /**
     * Lets liveProgress choose between live and persisted bytes, based on the row's stored
     * transferred bytes, size and terminal status.
     */
    private long displayedBytes(TransferRecord record) {
        return liveProgress.displayed(
                record.direction,
                record.itemId,
                record.transferredBytes,
                record.sizeBytes,
                terminal(record));
    }

    /**
     * Terminal means finished in any way. This differs from verified(), which also requires
     * receiverPersisted.
     */
    private static boolean terminal(TransferRecord record) {
        return "COMPLETED".equals(record.status)
                || "FAILED".equals(record.status)
                || "CANCELLED".equals(record.status);
    }

    private static String itemKey(String direction, String itemId) {
        return direction + ':' + itemId;
    }

    /**
     * A row shows as cancelling when it is not terminal and either history says CANCELLING or the
     * runtime reported cancelling.
     */
    private boolean cancelling(TransferRecord record) {
        return !terminal(record)
                && ("CANCELLING".equals(record.status)
                || cancellingItems.contains(itemKey(record.direction, record.itemId)));
    }

    /**
     * Cancels one row's item. Nothing happens when the row is disconnected, already terminal or
     * cancelling, or belongs to another session.
     */
    private void cancelItem(TransferRecord record) {
        if (!isCurrentConnected()
                || terminal(record)
                || cancelling(record)
                || !record.sessionId.equals(historySessionId)) return;
        // Only SEND and RECEIVE map to a direction; any other value makes the click do nothing.
        final TransferItem.Direction direction;
        if ("SEND".equals(record.direction)) {
            direction = TransferItem.Direction.SEND;
        } else if ("RECEIVE".equals(record.direction)) {
            direction = TransferItem.Direction.RECEIVE;
        } else {
            return;
        }
        // The click is recorded for analytics before the runtime is asked to cancel.
        runtime.recordCancelClick(
                session,
                direction,
                record.itemId,
                record.batchId,
                "user_button");
        runtime.cancelItem(session, record.itemId, direction);
    }

    /**
     * The text shows only the transferred bytes, while the accessibility text gives transferred
     * and total.
     */
    private void renderProgressSummary() {
        transferredSize.setText(TransferResultFormatter.formatBytes(displayedTransferredBytes));
        transferredSize.setContentDescription(getString(
                R.string.transfer_progress_bytes,
                TransferResultFormatter.formatBytes(displayedTransferredBytes),
                TransferResultFormatter.formatBytes(snapshot.totalBytes)));
    }

    /**
     * A negative rate shows the unknown-rate label. Otherwise the rate is rounded to whole bytes,
     * so 1536.4 becomes 1536, formatted with "/s" appended.
     */
    private void renderSpeed(double bytesPerSecond) {
        final String value = bytesPerSecond < 0.0
                ? getString(R.string.sl_transfer_unknown_rate)
                : TransferResultFormatter.formatBytes(Math.round(bytesPerSecond)) + "/s";
        speedValue.setText(value);
        completedSpeedValue.setText(value);
        speedValue.setContentDescription(
                getString(R.string.sl_transfer_speed) + " " + value);
        completedSpeedValue.setContentDescription(
                getString(R.string.sl_transfer_speed) + " " + value);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        // The animation is restarted only if it is not already running.
        if (progressAnimationDrawable != null && !progressAnimationDrawable.isRunning()) {
            progressAnimationDrawable.start();
        }
        // Observers are registered here and removed in onStop, so events arrive only while the
        // screen is visible.
        runtime.addObserver(connectionObserver);
        runtime.addTransferObserver(transferObserver);
        // The first clock tick runs on the next pass of the main loop and then repeats every
        // second.
        main.post(clock);
    }

    @Override
    protected void onStop() {
        started = false;
        if (progressAnimationDrawable != null) progressAnimationDrawable.stop();
        // Estimates are reset so that time spent stopped does not skew the next speed or
        // remaining-time reading.
        remainingTime.reset();
        liveSpeed.reset();
        main.removeCallbacks(clock);
        runtime.removeObserver(connectionObserver);
        runtime.removeTransferObserver(transferObserver);
        super.onStop();
    }

    /**
     * Rebuilds the snapshot and renders every view from it. It is safe to call repeatedly, and
     * every event source ends here.
     */
    private void refresh() {
        // Returns before views exist and after destruction.
        if (toolbarTitle == null || isDestroyed()) return;
        final TransferSession current = runtime.currentBatchSession();
        // Only the runtime's batch session with the same history id counts; sending applies only
        // to that batch.
        final boolean correlated = current != null && historySessionId != null
                && historySessionId.equals(history.sessionId(current));
        final boolean sending = correlated && runtime.isSendingBatch();
        // Batch state is copied only when the runtime's current batch belongs to this session.
        // Otherwise the previous values stay, including ones restored after a recreation.
        if (correlated) {
            batchItems = runtime.currentBatchItemIds();
            batchFailureCode = runtime.getBatchFailure();
            batchFailed = batchFailureCode != null;
        }
        // The base snapshot comes from records, the local sets and the batch flags; the lines
        // below merge in the runtime's receive-batch state and the persisted completion check.
        snapshot = SessionSnapshot.create(
                records,
                sending,
                batchFailed,
                historyFailed,
                batchItems,
                observedItems,
                activeItems);
        final SessionCompletion completion = SessionCompletion.check(records, groups);
        // A receive batch that the runtime reports but that is not yet among the RECEIVE groups
        // counts as unrecorded. With no current receive batch id, it counts as recorded.
        final boolean receiveBatchActive = runtime.isReceivingBatch(session);
        final String currentReceiveBatch = runtime.currentReceivedBatchId(session);
        boolean receiveBatchRecorded = currentReceiveBatch == null;
        if (!receiveBatchRecorded) {
            for (TransferBatchRecord group : groups) {
                if ("RECEIVE".equals(group.direction)
                        && group.batchId.equals(currentReceiveBatch)) {
                    receiveBatchRecorded = true;
                    break;
                }
            }
        }
        // For example, when receive batch "b7" is running but no RECEIVE group for "b7" exists
        // yet, pending becomes true and complete becomes false below.
        snapshot.pending |= receiveBatchActive
                || completion.pending
                || !receiveBatchRecorded;
        snapshot.failed |= completion.failed
                || runtime.hasReceiveBatchFailure(session);
        // Complete additionally requires batch rows to be loaded, completion to be verified, no
        // receive batch active or unrecorded, and no failure.
        snapshot.complete &= groupsLoaded
                && completion.verified
                && !receiveBatchActive
                && receiveBatchRecorded
                && !snapshot.failed;
        final boolean connected = isCurrentConnected();
        // The screen is kept awake only while this screen's session is connected.
        if (connected) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final int title = stateText(connected, sending);
        toolbarTitle.setText(getString(title));
        // The two headers share space, and exactly one of them is visible.
        activeHeader.setVisibility(snapshot.complete ? View.INVISIBLE : View.VISIBLE);
        completedHeader.setVisibility(snapshot.complete ? View.VISIBLE : View.INVISIBLE);
        // The total is recomputed from every row, replacing the deltas added by updateProgress
        // since the last refresh.
        displayedTransferredBytes = 0L;
        for (TransferRecord record : records) {
            displayedTransferredBytes = SessionSnapshot.add(
                    displayedTransferredBytes,
                    displayedBytes(record));
        }
        renderProgressSummary();
        // The live speed updates only while connected, pending, loaded and not failed. A completed
        // connected session keeps its last rate, and any other case resets it to the unknown
        // value.
        renderSpeed(
                connected && snapshot.pending && groupsLoaded && !snapshot.failed
                        ? liveSpeed.update(displayedTransferredBytes,
                                SystemClock.elapsedRealtime(), true)
                        : snapshot.complete && connected
                                ? liveSpeed.current()
                                : liveSpeed.reset());
        completedSize.setText(TransferResultFormatter.formatBytes(snapshot.totalBytes));
        // The remaining-time estimate uses the same gating; the unit label switches to minutes
        // whenever the estimate does.
        final RemainingTransferTime.Estimate estimate = connected
                && snapshot.pending
                && groupsLoaded
                && !snapshot.failed
                ? remainingTime.update(records, groups, SystemClock.elapsedRealtime())
                : remainingTime.reset();
        elapsed.setText(estimate.text());
        ((TextView) findViewById(R.id.sl_transfer_time_unit)).setText(
                estimate.usesMinutes()
                        ? R.string.transfer_remaining_minutes_unit
                        : R.string.transfer_remaining_unit);
        // The total duration is derived from the rows and is shown whatever the connection state.
        final long completedDurationMs =
                TransferResultFormatter.completedDurationMs(records);
        completedElapsed.setText(
                TransferResultFormatter.formatCompletedDuration(completedDurationMs));
        ((TextView) findViewById(R.id.sl_transfer_time_unit_total)).setText(
                TransferResultFormatter.completedDurationUsesMinutes(completedDurationMs)
                        ? R.string.transfer_elapsed_minutes_unit
                        : R.string.transfer_elapsed_unit);

        // A preflight failure of this session's batch, after it has stopped pending, hides the
        // list and shows the message with the failing path.
        final boolean preflightFailure = correlated && connected
                && batchFailed && !snapshot.pending && isPreflightFailure();
        // The message also covers history failure, loading, and a session that is neither
        // connected nor complete.
        final boolean showMessage = preflightFailure
                || historyFailed
                || !loaded
                || !(connected || snapshot.complete);
        stateMessage.setVisibility(showMessage ? View.VISIBLE : View.GONE);
        findViewById(R.id.sl_transfer_recyclerview).setVisibility(
                preflightFailure ? View.INVISIBLE : View.VISIBLE);
        final String messageText = getString(stateText(connected, sending));
        // The path line is added only for preflight failures that report a non-empty relative
        // path.
        final String failedPath = preflightFailure
                ? runtime.getBatchFailureRelativePath() : null;
        stateMessage.setText(failedPath == null || failedPath.isEmpty()
                ? messageText
                : messageText + '\n'
                        + SendSelectionPreflight.displayPath(failedPath));
        // A new flow can start when nothing is pending and the session is complete or
        // disconnected; the bottom actions then replace the send-more button.
        final boolean canStartNewFlow = !snapshot.pending
                && (snapshot.complete || !connected);
        sendMore.setVisibility(canStartNewFlow ? View.GONE : View.VISIBLE);
        completeActions.setVisibility(canStartNewFlow ? View.VISIBLE : View.GONE);
        // Retry appears only for an incomplete session with retry candidates. It takes the place
        // of the second send-more button, and the weight sum grows from 2 to 3.
        final boolean canRetry = canStartNewFlow
                && !snapshot.complete
                && !TransferRetrySelection.candidates(records).isEmpty();
        retryButton.setVisibility(canRetry ? View.VISIBLE : View.GONE);
        sendMoreComplete.setVisibility(canRetry ? View.GONE : View.VISIBLE);
        completeActions.setWeightSum(canRetry ? 3f : 2f);
        // The send-more buttons stay visible but disabled at half opacity unless the session is
        // connected and idle.
        final boolean canAddMore = connected && !snapshot.pending;
        sendMore.setEnabled(canAddMore);
        sendMore.setAlpha(canAddMore ? 1f : 0.5f);
        sendMoreComplete.setEnabled(canAddMore);
        sendMoreComplete.setAlpha(canAddMore ? 1f : 0.5f);
        // The finish button reads "complete" when done, "disconnect" while connected, and OK
        // otherwise; requestExit decides what it does.
        finishButton.setText(snapshot.complete
                ? R.string.complete
                : connected ? R.string.transfer_disconnect : android.R.string.ok);
        // A connectivity flip rebinds every row once, since the cancel buttons depend on it.
        if (connected != lastConnectedUi) {
            lastConnectedUi = connected;
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    /**
     * Chooses the title and message, checked in priority order: history failure, preflight code,
     * failure, loading, no session, preparing, transferring, partial cancel, waiting, then
     * complete or canceled.
     */
    private int stateText(boolean connected, boolean sending) {
        if (historyFailed) return R.string.transfer_history_unavailable;
        // Preflight codes are used only while connected and idle; an unrecognised code falls
        // through to the general checks.
        if (connected && batchFailed && batchFailureCode != null && !snapshot.pending) {
            switch (batchFailureCode) {
                case "PREFLIGHT_EMPTY_SELECTION":
                    return R.string.transfer_preflight_empty;
                case "PREFLIGHT_TOO_MANY_FILES":
                    return R.string.transfer_preflight_too_many;
                case "PREFLIGHT_INVALID_FOLDER":
                    return R.string.transfer_preflight_invalid_folder;
                case "PREFLIGHT_INVALID_PATH":
                    return R.string.transfer_preflight_invalid_path;
                case "PREFLIGHT_SOURCE_UNAVAILABLE":
                    return R.string.transfer_preflight_unavailable;
                default:
                    break;
            }
        }
        // A preflight failure does not count as failed while the session is still pending; any
        // other batch failure, or a failed row, does.
        if ((batchFailed && !(isPreflightFailure() && snapshot.pending))
                || snapshot.failed) {
            return R.string.transfer_failed_message;
        }
        if (!loaded) return R.string.transfer_loading;
        if (!connected && !snapshot.complete) return R.string.transfer_no_session;
        // Sending before any row exists reads as "preparing".
        if (sending && records.isEmpty()) return R.string.transfer_preparing;
        // When pending with every byte sent, the title switches to waiting for the receipt. For
        // example, 10 MB transferred of a 10 MB total shows waiting; a total of 0 never does.
        if (snapshot.pending) {
            return snapshot.transferredBytes >= snapshot.totalBytes
                    && snapshot.totalBytes > 0L
                    ? R.string.transfer_waiting_receipt
                    : R.string.transfering;
        }
        // A mix of cancelled and verified rows reads as a partial cancel.
        if (snapshot.cancelledCount > 0 && snapshot.completedCount > 0) {
            return R.string.transfer_partial_cancelled;
        }
        if (records.isEmpty()) return R.string.transfer_waiting;
        // Idle rows that are not complete, such as all failed or cancelled ones, read as canceled.
        return snapshot.complete ? R.string.complete : R.string.canceled;
    }

    private boolean isPreflightFailure() {
        return batchFailureCode != null
                && batchFailureCode.startsWith("PREFLIGHT_");
    }

    /**
     * Requires the resolved session to be the very object the runtime reports as current, and that
     * object to be CONNECTED.
     */
    private boolean isCurrentConnected() {
        return session != null
                && runtime.session() == session
                && session.getState() == TransferSession.State.CONNECTED;
    }

    /**
     * Leaves the screen according to CompletedExitPolicy. It may open the completed summary, ask
     * for confirmation, or disconnect and finish.
     */
    private void requestExit(CompletedExitPolicy.ExitOrigin origin) {
        // The snapshot is refreshed first so the policy sees current values.
        refresh();
        // The sessions seen when the exit starts are captured, so replacedDuringPrompt can detect
        // a connection that changed while the user decided.
        final TransferSession targetSession = session;
        final TransferSession activeConnection = runtime.session();
        final TransferSession sessionAtPromptStart = runtime.connectionSession();
        final boolean batchAtPromptStart = isBusy(targetSession);
        final CompletedExitPolicy.EntryAction entryAction = CompletedExitPolicy.beforeExit(
                origin,
                snapshot.complete,
                historySessionId != null && !historySessionId.isEmpty(),
                isCurrentConnected(),
                snapshot.pending,
                batchAtPromptStart);
        // Without a prompt, the policy is asked again straight away, and the summary opens only if
        // it still agrees; otherwise a transfer that is still running gets a toast.
        if (entryAction == CompletedExitPolicy.EntryAction.OPEN_COMPLETED_SUMMARY) {
            final String targetHistorySessionId = historySessionId;
            final boolean entry = historyCallerContext != null
                    && historyCallerContext.entry();
            final boolean sessionReplaced =
                    CompletedExitPolicy.replacedDuringPrompt(
                            targetSession,
                            activeConnection,
                            sessionAtPromptStart,
                            runtime.session(),
                            runtime.connectionSession());
            final CompletedExitPolicy.Action action = CompletedExitPolicy.afterConfirmation(
                    targetHistorySessionId.equals(historySessionId)
                            && targetSession == session,
                    sessionReplaced,
                    snapshot.complete,
                    snapshot.pending,
                    batchAtPromptStart);
            if (action == CompletedExitPolicy.Action.OPEN_SUMMARY) {
                openCompletedSummary(
                        targetSession,
                        targetHistorySessionId,
                        entry);
                return;
            }
            if (!sessionReplaced && (snapshot.pending || batchAtPromptStart)) {
                Toast.makeText(this, R.string.transfering, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (entryAction == CompletedExitPolicy.EntryAction.SHOW_COMPLETED_CONFIRMATION) {
            // A second tap while the dialog is open does nothing.
            if (disconnectDialog != null && disconnectDialog.isShowing()) return;
            final String targetHistorySessionId = historySessionId;
            final boolean entry = historyCallerContext != null
                    && historyCallerContext.entry();
            disconnectDialog = CompletedTransferExitHelper.show(
                    this,
                    targetSession,
                    selectedSession -> {
                        // The callback runs after the user confirms, so the snapshot is refreshed
                        // and the session and batch state are checked again before acting.
                        refresh();
                        final boolean sessionReplaced =
                                CompletedExitPolicy.replacedDuringPrompt(
                                        selectedSession,
                                        activeConnection,
                                        sessionAtPromptStart,
                                        runtime.session(),
                                        runtime.connectionSession());
                        final boolean batchAtConfirmation =
                                isBusy(selectedSession);
                        final CompletedExitPolicy.Action action =
                                CompletedExitPolicy.afterConfirmation(
                                        targetHistorySessionId.equals(
                                                historySessionId)
                                                && selectedSession == session,
                                        sessionReplaced,
                                        snapshot.complete,
                                        snapshot.pending,
                                        batchAtConfirmation);
                        if (action == CompletedExitPolicy.Action.OPEN_SUMMARY) {
                            // The flow exit is recorded only on this confirmed path; the
                            // unprompted summary path above does not record it.
                            recordFlowExit();
                            openCompletedSummary(
                                    selectedSession,
                                    targetHistorySessionId,
                                    entry);
                        } else if (!sessionReplaced
                                && (snapshot.pending || batchAtConfirmation)) {
                            Toast.makeText(
                                    this,
                                    R.string.transfering,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
            if (disconnectDialog != null) {
                disconnectDialog.setOnDismissListener(dialog -> disconnectDialog = null);
            }
            return;
        }
        // An active transfer asks before disconnecting; confirmation then leaves the screen.
        if (entryAction == CompletedExitPolicy.EntryAction.CONFIRM_ACTIVE_DISCONNECT) {
            confirmDisconnect(true);
            return;
        }
        // Back or close records a flow exit; the complete button does not.
        if (origin == CompletedExitPolicy.ExitOrigin.BACK_OR_CLOSE) {
            recordFlowExit();
        }
        if (session != null) runtime.disconnect(session);
        // The result is RESULT_OK only when the snapshot is complete.
        setResult(snapshot.complete ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /**
     * Busy means this session owns the runtime's sending batch or is receiving one.
     */
    private boolean isBusy(TransferSession targetSession) {
        return (targetSession != null
                && runtime.currentBatchSession() == targetSession
                && runtime.isSendingBatch())
                || runtime.isReceivingBatch(targetSession);
    }

    /**
     * Sends a fixed FLOW_EXIT event tagged with the analytics connection id for the displayed
     * session id.
     */
    private void recordFlowExit() {
        TransferAnalytics.record(
                this,
                TransferAnalytics.Event.FLOW_EXIT,
                "transfer",
                "user_back",
                "no_observed_blocker",
                null,
                null,
                runtime.analyticsConnectionId(historySessionId),
                2L);
    }

    /**
     * Disconnects, opens the summary by history id so it does not need the live session, and
     * finishes with RESULT_OK.
     */
    private void openCompletedSummary(
            TransferSession targetSession,
            String targetHistorySessionId,
            boolean entry) {
        runtime.disconnect(targetSession);
        startActivity(CompletedTransferActivity.forHistorySession(
                this,
                targetHistorySessionId,
                entry));
        setResult(RESULT_OK);
        finish();
    }

    private void confirmDisconnect(boolean leaveAfterDisconnect) {
        // Prompts only while connected and when no dialog is already showing.
        if (!isCurrentConnected()) return;
        if (disconnectDialog != null && disconnectDialog.isShowing()) return;
        disconnectDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.transfer_disconnect_title)
                .setMessage(R.string.transfer_disconnect_message)
                .setNegativeButton(R.string.transfer_keep_transferring, null)
                .setPositiveButton(R.string.transfer_disconnect,
                        (dialog, which) -> {
                            // The false variant stays on screen and refreshes after disconnecting.
                            if (session != null) runtime.disconnect(session);
                            if (leaveAfterDisconnect) {
                                recordFlowExit();
                                setResult(RESULT_CANCELED);
                                finish();
                            } else {
                                refresh();
                            }
                        })
                .create();
        disconnectDialog.setOnDismissListener(dialog -> disconnectDialog = null);
        disconnectDialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("session", historySessionId);
        if (historyCallerContext != null) {
            savedInstanceState.putInt(
                    STATE_HISTORY_CALLER_TYPE,
                    historyCallerContext.type());
            savedInstanceState.putBoolean(
                    STATE_HISTORY_CALLER_ENTRY,
                    historyCallerContext.entry());
        }
        // The item sets are written to a file rather than the bundle; only the token goes into the
        // bundle.
        writeMonitorState(savedInstanceState);

        savedInstanceState.putBoolean("batchFailed", batchFailed);

        savedInstanceState.putString("batchFailureCode", batchFailureCode);

        savedInstanceState.putBoolean("historyFailed", historyFailed);
        // The lists are copied into ArrayLists, the type that putStringArrayList requires.
        savedInstanceState.putStringArrayList(
                STATE_RETRY_PATHS,
                new ArrayList<String>(pendingRetryPaths));
        savedInstanceState.putStringArrayList(
                STATE_RETRY_PACKAGES,
                new ArrayList<String>(pendingRetryPackages));
        savedInstanceState.putString(STATE_RETRY_TICKET, pendingRetryTicket);
        savedInstanceState.putInt("analytics_retry_count", pendingAnalyticsRetryCount);
    }

    /**
     * Disconnecting, revoking the ticket and deleting the monitor file happen only when finishing,
     * since a recreation still needs all three. The remaining cleanup runs every time.
     */
    @Override
    protected void onDestroy() {
        if (isFinishing() && session != null) runtime.disconnect(session);
        if (isFinishing()) abandonRetryAttempt();
        if (isFinishing()) {
            SavedStateFile.delete(monitorStateDirectory(), monitorStateToken);
        }
        stopObservingHistory();
        adapter.reset();
        BatteryAdviceController.dismiss(this);
        if (disconnectDialog != null) disconnectDialog.dismiss();
        if (retryDialog != null) retryDialog.dismiss();
        icons.close();
        super.onDestroy();
    }

    private void writeMonitorState(Bundle state) {
        // With nothing to save, the file is deleted and no token is stored, so the restore step
        // finds nothing.
        if (observedItems.isEmpty() && activeItems.isEmpty() && batchItems.isEmpty()) {
            SavedStateFile.delete(monitorStateDirectory(), monitorStateToken);
            return;
        }
        // The token is stored only when publishing succeeds, so a failed write never points
        // restore at a bad file.
        if (SavedStateFile.publish(
                monitorStateDirectory(),
                monitorStateToken,
                output -> TransferMonitorState.write(output,
                        new TransferMonitorState.Snapshot(observedItems, activeItems, batchItems)))) {
            state.putString(STATE_MONITOR_FILE, monitorStateToken);
        }
    }

    private TransferMonitorState.Snapshot restoreMonitorState(Bundle state) {
        final String token = state.getString(STATE_MONITOR_FILE);
        // An invalid token means no file is read.
        if (!SavedStateFile.isValidToken(token)) return null;
        try {
            return SavedStateFile.read(
                    monitorStateDirectory(), token, TransferMonitorState::read);
        } catch (IOException | RuntimeException ignored) {
            // Read failures are swallowed, and the screen starts with empty monitor sets.
            return null;
        }
    }

    private File monitorStateDirectory() {
        return new File(getFilesDir(), MONITOR_STATE_DIRECTORY);
    }

    /**
     * Lists a header row per display group followed by that group's record rows. Diffing uses
     * DisplayRow.DIFFERENCE, and a record-id-to-position map serves targeted progress rebinds.
     */
    private final class Rows extends ListAdapter<DisplayRow, RecyclerView.ViewHolder>
    {
        /**
         * Maps record ids to positions in the list currently shown; it is rebuilt whenever a new
         * list is committed.
         */
        final Map<String, Integer> positions = new HashMap<String, Integer>();

        Rows() {
            super(DisplayRow.DIFFERENCE);
        }

        void progressChanged(String recordId) {
            final Integer position = positions.get(recordId);
            // Unknown ids, such as rows not yet committed, are ignored.
            if (position != null) notifyItemChanged(position, PROGRESS_PAYLOAD);
        }

        /**
         * A null list clears the rows at once.
         */
        void reset() {
            submitList(null);
        }

        /**
         * Reads the outer groups field for batch rows. For example, a group of 3 records yields a
         * header at 0 and records at 1–3, with last true only at 3.
         */
        void replace(List<TransferRecord> current) {
            final List<DisplayRow> rows = new ArrayList<DisplayRow>();
            for (TransferDisplayGroups.Group group : TransferDisplayGroups.build(
                    current, groups)) {
                rows.add(new DisplayRow(
                        group.direction, group.batchId, group.records));
                for (int i = 0; i < group.records.size(); i++) {
                    rows.add(new DisplayRow(
                            group.records.get(i), i == group.records.size() - 1));
                }
            }
            submitList(rows);
        }

        /**
         * Called after a submitted list is committed, so the positions match what is on screen.
         */
        @Override
        public void onCurrentListChanged(List<DisplayRow> previous, List<DisplayRow> current) {
            positions.clear();
            for (int i = 0; i < current.size(); i++) {
                final DisplayRow row = current.get(i);
                if (row.record != null) positions.put(row.record.recordId, i);
            }
        }

        /**
         * Header rows have no record and use type 0; record rows use type 1.
         */
        @Override
        public int getItemViewType(int position) {
            return getItem(position).record == null ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final int layout = viewType == 0 ? R.layout.sl_transfer_header
                    : R.layout.sl_transfer_item;
            final View view = getLayoutInflater().inflate(layout, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        /**
         * Rebinds only the progress parts when every payload is PROGRESS_PAYLOAD. Mixed payloads,
         * no payloads, or a header row fall back to a full bind.
         */
        @Override
        public void onBindViewHolder(
                RecyclerView.ViewHolder holder,
                int position,
                List<Object> payloads) {
            final DisplayRow row = getItem(position);
            if (row.record != null && !payloads.isEmpty()) {
                boolean progressOnly = true;
                for (Object payload : payloads) progressOnly &= payload == PROGRESS_PAYLOAD;
                if (progressOnly) {
                    bindProgress(holder.itemView, row.record);
                    return;
                }
            }
            onBindViewHolder(holder, position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final DisplayRow row = getItem(position);
            final View view = holder.itemView;
            // Headers show the direction, the count and a saturating sum of sizes, with negative
            // sizes counted as zero. The history link appears only when a caller context with a
            // type exists.
            if (row.record == null) {
                ((TextView) view.findViewById(R.id.sl_transfer_group_direction)).setText(
                        "SEND".equals(row.direction)
                                ? R.string.send : R.string.receive);
                long totalBytes = 0L;
                for (TransferRecord record : row.group) {
                    totalBytes = SessionSnapshot.add(
                            totalBytes,
                            Math.max(0L, record.sizeBytes));
                }
                ((TextView) view.findViewById(R.id.sl_transfer_group_info)).setText(
                        getString(R.string._files_total,
                                row.group.size(),
                                TransferResultFormatter.formatBytes(totalBytes)));
                final View more = view.findViewById(R.id.sl_transfer_group_more);
                final boolean canOpenHistory = historyCallerContext != null
                        && historyCallerContext.hasCallerType();
                more.setVisibility(canOpenHistory ? View.VISIBLE : View.GONE);
                more.setOnClickListener(canOpenHistory
                        ? (openHistory -> openTransferHistory()) : null);
                return;
            }
            final TransferRecord record = row.record;
            ((TextView) view.findViewById(R.id.sl_transfer_item_title))
                    .setText(displayName(record));
            final boolean verified = TransferActivity.verified(record);
            final boolean cancelled = "CANCELLED".equals(record.status);
            final boolean cancelling = TransferActivity.this.cancelling(record);
            final boolean failed = "FAILED".equals(record.status);
            // A COMPLETED row that the receiver has not persisted is still cancellable, since
            // verified needs both conditions.
            final boolean cancellable = !verified && !cancelled && !failed;
            final boolean openableReceive =
                    CompletionFileOpenPolicy.isVerifiedReceive(record);
            // SEND rows get a file only for their icon. Only verified receives become clickable
            // and open the file.
            final File openable = openableReceive
                    || "SEND".equals(record.direction)
                    ? CompletionFileOpenPolicy.fileFor(record)
                    : null;
            view.setOnClickListener(openableReceive
                    ? (current -> CompletionFileLauncher.open(
                            TransferActivity.this, openable))
                    : null);
            view.setClickable(openableReceive);
            view.findViewById(R.id.sl_transfer_done).setVisibility(
                    verified ? View.VISIBLE : View.GONE);
            final TextView canceled = view.findViewById(R.id.sl_transfer_canceled);
            canceled.setText(cancelling
                    ? R.string.transfer_cancelling_item : R.string.canceled);
            canceled.setVisibility(cancelled || cancelling ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.sl_transfer_failed).setVisibility(
                    failed ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.sl_transfer_import_state).setVisibility(View.GONE);
            final View cancel = view.findViewById(R.id.sl_transfer_cancel);
            // The cancel button is shown and enabled only for cancellable rows not already
            // cancelling, while connected.
            cancel.setVisibility(cancellable
                    && !cancelling
                    && isCurrentConnected() ? View.VISIBLE : View.GONE);
            cancel.setEnabled(cancellable
                    && !cancelling
                    && isCurrentConnected());
            cancel.setContentDescription(getString(R.string.transfer_cancel_item));
            cancel.setOnClickListener(cancelled2 -> TransferActivity.this.cancelItem(record));
            // Progress is bound through the same method as payload rebinds, so both paths render
            // identically.
            bindProgress(view, record);
            final ImageView image = view.findViewById(R.id.sl_transfer_cover);
            if (openable != null) icons.bindLocalFile(image, openable);
            else icons.bindPlaceholder(image, displayName(record));
        }

        /**
         * The icon is cleared so a recycled view does not keep the previous row's image.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            final ImageView image = holder.itemView.findViewById(R.id.sl_transfer_cover);
            if (image != null) icons.clear(image);
            super.onViewRecycled(holder);
        }
    }

    /**
     * Renders the size text, progress bar, percent and accessibility summary. Cancelled and failed
     * rows hide the progress area.
     */
    private void bindProgress(View view, TransferRecord record) {
        final long displayedBytes = displayedBytes(record);
        final TextView sizeView = view.findViewById(R.id.sl_transfer_item_size);
        sizeView.setText(getString(R.string.transfer_progress_bytes,
                TransferResultFormatter.formatBytes(displayedBytes),
                TransferResultFormatter.formatBytes(
                        Math.max(0L, record.sizeBytes))));
        final boolean verified = TransferActivity.verified(record);
        final boolean cancelled = "CANCELLED".equals(record.status);
        final boolean failed = "FAILED".equals(record.status);
        final boolean progressVisible = !cancelled && !failed;

        final ProgressBar progressBar = view.findViewById(R.id.sl_transfer_item_progress);
        view.findViewById(R.id.sl_transfer_item_progress_layout).setVisibility(
                progressVisible ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
        progressBar.setMax(1000);
        // Only verified rows reach 1000. For example, 650 of 1000 bytes gives 650 per mille, shown
        // as "65 %", and 999 per mille shows as "99 %".
        final int permille = SessionSnapshot.permille(
                displayedBytes,
                record.sizeBytes,
                verified);
        progressBar.setProgress(permille);
        ((TextView) view.findViewById(R.id.sl_transfer_item_percent))
                .setText(permille / 10 + " %");
        view.setContentDescription(displayName(record) + ", "
                + sizeView.getText() + ", "
                + getString(verified
                ? R.string.complete
                : cancelled
                        ? R.string.canceled
                        : failed
                                ? R.string.failed
                                : cancelling(record)
                                        ? R.string.transfer_cancelling_item
                                        : R.string.transfering));
    }

    /**
     * Prefers the actual relative path when it is non-empty and keeps the segment after the last
     * '/'; for example, "docs/report.pdf" gives "report.pdf".
     */
    private static String displayName(TransferRecord record) {
        final String path = record.actualRelativePath.isEmpty()
                ? record.relativePath : record.actualRelativePath;
        final int separator = path.lastIndexOf('/');
        return separator < 0 ? path : path.substring(separator + 1);
    }

    /**
     * Verified requires COMPLETED and receiverPersisted; completedCount and the completed mark
     * count only these rows.
     */
    private static boolean verified(TransferRecord record) {
        return "COMPLETED".equals(record.status)
                && record.receiverPersisted;
    }

    /**
     * Converts dp to pixels and rounds; for example, 24 at a density of 2.0 gives 48.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * A row is either a header, with record null and its group's records, or a single record, with
     * an empty group. The diff callbacks compare string keys and contents built from these fields.
     */
    private static final class DisplayRow {
        static final DiffUtil.ItemCallback<DisplayRow> DIFFERENCE =
                new DiffUtil.ItemCallback<DisplayRow>() {
                    // Identity is decided by key(): header keys combine direction and batch, and
                    // record keys are record ids.
                    @Override
                    public boolean areItemsTheSame(DisplayRow oldItem, DisplayRow newItem) {
                        return oldItem.key().equals(newItem.key());
                    }

                    // Contents include transferredBytes, so a byte change alone counts as a
                    // change.
                    @Override
                    public boolean areContentsTheSame(DisplayRow oldItem, DisplayRow newItem) {
                        return oldItem.content().equals(newItem.content());
                    }

                    // When two record rows differ only in bytes, the payload marks a progress-only
                    // rebind; header rows, or any structural change, get a full rebind.
                    @Override
                    public Object getChangePayload(DisplayRow oldItem, DisplayRow newItem) {
                        return oldItem.record != null
                                && newItem.record != null
                                && oldItem.structure().equals(newItem.structure())
                                ? PROGRESS_PAYLOAD : null;
                    }
                };

        final String direction;
        final String batchId;
        final TransferRecord record;
        final boolean last;
        final List<TransferRecord> group;

        DisplayRow(String direction, String batchId, List<TransferRecord> group) {
            this.direction = direction;
            this.batchId = batchId;
            this.record = null;
            this.last = false;
            this.group = group;
        }

        DisplayRow(TransferRecord record, boolean last) {
            this.direction = record.direction;
            this.batchId = record.batchId;
            this.record = record;
            this.last = last;
            this.group = Collections.emptyList();
        }

        /**
         * For example, a SEND header for batch "b1" has the key "header:SEND:b1".
         */
        String key() {
            return record == null ? "header:" + direction + ':' + batchId : record.recordId;
        }

        /**
         * Header contents cover direction, row count and total size, so a header is redrawn when
         * its group grows or its sizes change.
         */
        String content() {
            if (record == null) {
                long totalBytes = 0L;
                for (TransferRecord item : group) {
                    totalBytes = SessionSnapshot.add(
                            totalBytes,
                            Math.max(0L, item.sizeBytes));
                }
                return direction + ':' + group.size() + ':' + totalBytes;
            }
            return structure() + ':' + record.transferredBytes;
        }

        /**
         * Covers every record field a full bind uses except transferred bytes, plus the last flag.
         */
        String structure() {
            return last + ":" + record.relativePath + ":" + record.actualRelativePath
                    + ":" + record.actualPath + ":" + record.status + ":"
                    + record.sizeBytes + ":" + record.receiverPersisted;
        }
    }

    /**
     * A mutable summary, so refresh can OR further pending and failed conditions into it and AND
     * further complete conditions into it.
     */
    static final class SessionSnapshot {
        int count;
        int completedCount;
        int cancelledCount;
        long totalBytes;
        long transferredBytes;
        long lastAtMs;
        boolean allTerminal = true;
        boolean failed;
        boolean pending;
        boolean complete;

        /**
         * Counts unique rows, sums sizes, and decides pending and complete from the rows, the
         * expected batch ids and the observed and active keys.
         */
        static SessionSnapshot create(
                List<TransferRecord> current,
                boolean activeSessionAttached,
                boolean batchFailed,
                boolean historyFailed,
                List<String> expectedItemIds,
                Set<String> observedItems,
                Set<String> activeItems) {
            final SessionSnapshot result = new SessionSnapshot();
            final Set<String> keys = new HashSet<String>();
            final Set<String> sendItemIds = new HashSet<String>();
            final Set<String> terminalKeys = new HashSet<String>();
            final Set<String> terminalSendItemIds = new HashSet<String>();
            final Set<String> recordIds = new HashSet<String>();
            // An empty list starts as not all verified, so it can never be complete.
            boolean allVerified = !current.isEmpty();
            for (TransferRecord record : current) {
                // Rows with a repeated recordId are counted once.
                if (!recordIds.add(record.recordId)) continue;
                result.count++;
                final String key = record.direction + ':' + record.itemId;
                keys.add(key);
                final boolean verified = TransferActivity.verified(record);
                final boolean failedRecord = "FAILED".equals(record.status);
                final boolean cancelledRecord =
                        "CANCELLED".equals(record.status);
                if (verified) result.completedCount++;
                if (cancelledRecord) result.cancelledCount++;
                // Terminal here uses verified, so a COMPLETED row that is not persisted keeps the
                // snapshot pending.
                final boolean terminal = verified || failedRecord || cancelledRecord;
                if (terminal) terminalKeys.add(key);
                result.failed |= failedRecord;
                result.allTerminal &= terminal;
                allVerified &= verified;
                if ("SEND".equals(record.direction)) {
                    sendItemIds.add(record.itemId);
                    if (terminal) terminalSendItemIds.add(record.itemId);
                }
                result.totalBytes = add(
                        result.totalBytes,
                        Math.max(0L, record.sizeBytes));
                // Each row contributes its transferred bytes clamped to the range 0 to its size,
                // so the sum never exceeds totalBytes.
                result.transferredBytes = add(
                        result.transferredBytes,
                        Math.max(0L, Math.min(record.sizeBytes, record.transferredBytes)));
                result.lastAtMs = Math.max(
                        result.lastAtMs,
                        Math.max(record.updatedAtMs, record.endedAtMs));
            }
            // Every active key must be terminal in history, otherwise the snapshot stays pending.
            boolean activeRetained = true;
            for (String item : activeItems) {
                if (!terminalKeys.contains(item)) {
                    activeRetained = false;
                    break;
                }
            }
            final boolean observedRetained = keys.containsAll(observedItems);
            // The batch counts as recorded when each expected id has a terminal SEND row; pending
            // only needs each to have a SEND row of any kind.
            final boolean batchRecorded = terminalSendItemIds.containsAll(expectedItemIds);
            // For example, with SEND:1 verified, SEND:2 in progress and expected ids [1, 2],
            // allTerminal is false, so pending is true and complete is false.
            result.pending = activeSessionAttached
                    || !activeRetained
                    || !observedRetained
                    || !sendItemIds.containsAll(expectedItemIds)
                    || (result.count > 0 && !result.allTerminal);
            result.complete = result.count > 0
                    && allVerified
                    && batchRecorded
                    && !result.pending
                    && !batchFailed
                    && !historyFailed;
            return result;
        }

        int progressPermille() {
            return SessionSnapshot.permille(
                    transferredBytes,
                    totalBytes,
                    complete);
        }

        /**
         * Verified rows return 1000. A total or transferred value of 0 or less returns 0, and
         * anything else is capped at 999; for example, 1,999 of 2,000 gives 999.5, capped to 999.
         */
        static int permille(long transferred, long total, boolean verifiedComplete) {
            if (verifiedComplete) return 1000;
            if (total <= 0L || transferred <= 0L) return 0;
            return (int) Math.min(999.0, Math.max(0.0, transferred * 1000.0 / total));
        }

        static long add(long left, long right) {
            // Saturates instead of wrapping; for example, MAX_VALUE − 10 plus 20 returns
            // MAX_VALUE.
            return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
        }
    }
}
