/*
 * Shows the progress of a browser web share: it takes a connection id, an entry flag and a type
 * from the launching intent or the saved state, then draws snapshots from the shared
 * WebSharePreparationSession. Each snapshot passes through WebTransferUiModel into the headers,
 * the task list, the title and a looping animation. Session listener callbacks and a one-second
 * clock runnable both call render. The clock re-posts itself only while the activity is started
 * and transfers are active, so the elapsed and remaining times tick. Both exit paths (the back
 * button and the close and finish buttons) go through a confirmation dialog that records analytics
 * and stops the session for this connection.
 */
package com.share.anyshare.it;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.share.anyshare.it.analytics.TransferAnalytics;
import com.share.anyshare.it.history.HistoryCallerContext;
import com.share.anyshare.it.webshare.WebSharePreparationSession;
import com.share.anyshare.it.webshare.WebTransferIntentPolicy;
import com.share.anyshare.it.webshare.WebTransferSnapshot;
import com.share.anyshare.it.webshare.WebTransferTaskAdapter;
import com.share.anyshare.it.webshare.WebTransferUiModel;

import java.util.Collections;

public final class WebTransferActivity extends BaseActivity {

    /**
     * Bundle keys for restoring entry and type. The connection id is saved under the same key as
     * its intent extra.
     */
    private static final String STATE_ENTRY = "web_transfer_entry";
    private static final String STATE_TYPE = "web_transfer_type";

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Only render posts this runnable, and render posts the next tick, which forms a loop. The
     * started check makes a tick that lands after onStop do nothing.
     */
    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            if (started && session != null) render(session.transferSnapshot(), System.currentTimeMillis());
        }
    };
    /**
     * Registered in onStart and removed in onStop and onDestroy. A transfer request is
     * acknowledged for this activity's connection only while it is started.
     */
    private final WebSharePreparationSession.Listener sessionListener =
            new WebSharePreparationSession.Listener() {
                @Override
                public void onTransferRequested() {
                    if (started) session.acknowledgeTransferRequest(connectionId);
                }

                @Override
                public void onTransfersChanged(WebTransferSnapshot snapshot) {
                    render(snapshot, System.currentTimeMillis());
                }
            };

    private TextView toolbarTitle;
    private LottieAnimationView animation;
    private View activeHeader, completedHeader, completedActions, emptyState;
    private TextView transferredSize, elapsed, completedSize, completedElapsed, sendMore, finish;
    private RecyclerView taskList;
    private WebTransferTaskAdapter tasks;
    private AlertDialog exitDialog;

    private WebSharePreparationSession session;
    private boolean entry;
    private int type;
    private String connectionId;
    private WebTransferSnapshot snapshot;
    /**
     * Built from an empty snapshot so that model and snapshot are non-null before the first
     * render. The assignment inside the call sets snapshot as well.
     */
    private WebTransferUiModel model = WebTransferUiModel.from(
            snapshot = new WebTransferSnapshot(Collections.emptyList()));
    /**
     * True from a successful ownership check in onStart until onStop. It gates the clock loop and
     * transfer acknowledgements.
     */
    private boolean started;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = WebSharePreparationSession.get(this);
        // A fresh launch reads the intent extras and a recreation reads the saved bundle. Absent
        // values become false, 0 and null.
        entry = savedInstanceState == null
                ? getIntent().getBooleanExtra("entry", false)
                : savedInstanceState.getBoolean(STATE_ENTRY, false);
        type = savedInstanceState == null
                ? getIntent().getIntExtra("type", 0)
                : savedInstanceState.getInt(STATE_TYPE, 0);
        connectionId = savedInstanceState == null
                ? getIntent().getStringExtra("com.share.anyshare.it.extra.WEB_CONNECTION")
                : savedInstanceState.getString("com.share.anyshare.it.extra.WEB_CONNECTION");

        setContentView(R.layout.sl_web_browser_activity);
        setStatusBarBackground(getColor(R.color.sl_web_browser_color_primary), false);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { requestExit(); }
        });
        bindViews();
        // Short-circuit order matters: consumePendingSelection runs only for a browser connection
        // that the policy allows. The picker reopens only when no pending selection could be
        // consumed.
        if (session.isBrowserConnection(connectionId)
                && WebTransferIntentPolicy.shouldConsumeOnCreate(savedInstanceState != null)
                && !session.consumePendingSelection()) {
            reselectChangedFiles();
        }
        // Runs before onStart, so started is false here: no clock is posted and the animation
        // stays paused.
        render(snapshot = session.transferSnapshot(), System.currentTimeMillis());
    }

    private void bindViews() {
        setSupportActionBar(findViewById(R.id.sl_web_browser_toolbar));
        ActionBar bar = getSupportActionBar();
        if (bar != null) bar.setDisplayShowTitleEnabled(false);
        toolbarTitle = findViewById(R.id.sl_web_browser_toolbar_title);
        toolbarTitle.setText(R.string.sl_web_browser_title);
        findViewById(R.id.sl_web_browser_close).setOnClickListener(v -> requestExit());
        animation = findViewById(R.id.sl_web_browser_animation);
        animation.setRepeatCount(LottieDrawable.INFINITE);
        activeHeader = findViewById(R.id.sl_web_browser_progress_pane);
        completedHeader = findViewById(R.id.sl_web_browser_complete_bg);
        transferredSize = findViewById(R.id.sl_web_browser_transferred_size);
        elapsed = findViewById(R.id.sl_web_browser_elapsed);
        completedSize = findViewById(R.id.sl_web_browser_complete_size);
        completedElapsed = findViewById(R.id.sl_web_browser_complete_elapsed);
        ((TextView) findViewById(R.id.sl_web_browser_complete_elapsed_unit))
                .setText(R.string.sl_web_browser_sec_time);
        sendMore = findViewById(R.id.sl_web_browser_send_more);
        sendMore.setOnClickListener(v -> openPicker());
        completedActions = findViewById(R.id.sl_web_browser_complete_action);
        findViewById(R.id.sl_web_browser_send_more_complete)
                .setOnClickListener(v -> openPicker());
        finish = findViewById(R.id.sl_web_browser_finish);
        finish.setOnClickListener(v -> requestExit());
        taskList = findViewById(R.id.sl_web_browser_task_list);
        taskList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter's callback cancels a task only when the UI model reports it as cancellable.
        tasks = new WebTransferTaskAdapter(this, task -> {
            if (session != null && WebTransferUiModel.cancellable(task)) session.cancelTask(task.id);
        });
        taskList.setAdapter(tasks);
        emptyState = findViewById(R.id.sl_web_browser_empty_state);
    }

    @Override protected void onStart() {
        super.onStart();
        // An unowned connection finishes the activity before the listener is added, so started
        // stays false.
        if (!session.ownsBrowserConnection(connectionId)) { finish(); return; }
        started = true;
        session.addListener(sessionListener);
        // Rendering after started becomes true lets render start the clock and animation if
        // transfers are active.
        render(session.transferSnapshot(), System.currentTimeMillis());
    }

    @Override protected void onStop() {
        started = false;
        // Stops pending ticks while the activity is not visible; started being false also guards a
        // tick already running.
        main.removeCallbacks(clock);
        animation.pauseAnimation();
        if (session != null) session.removeListener(sessionListener);
        super.onStop();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The open dialog captured the old connection id, so it is dropped before the intent
        // changes it.
        if (exitDialog != null) exitDialog.dismiss();
        setIntent(intent);
        entry = intent.getBooleanExtra("entry", false);
        // type keeps its previous value when the new intent lacks the extra, but entry falls back
        // to false and connectionId to null.
        type = intent.getIntExtra("type", type);
        connectionId = intent.getStringExtra("com.share.anyshare.it.extra.WEB_CONNECTION");
        if (session.isBrowserConnection(connectionId)
                && WebTransferIntentPolicy.shouldConsumeOnNewIntent(
                        intent.getStringExtra("action_"), entry)
                && !session.consumePendingSelection()) {
            reselectChangedFiles();
        }
        render(session.transferSnapshot(), System.currentTimeMillis());
    }

    private void render(@Nullable WebTransferSnapshot next, long now) {
        // Late listener or clock callbacks after finishing must not touch views.
        if (isFinishing() || isDestroyed()) return;
        // A missing snapshot renders as an empty transfer list.
        if (next == null) next = new WebTransferSnapshot(Collections.emptyList());
        snapshot = next;
        model = WebTransferUiModel.from(next);
        tasks.replace(model.tasks());
        // One formatted size feeds both headers. The active header's time field shows remaining
        // seconds, and the completed header's shows elapsed seconds.
        String transferred = Formatter.formatShortFileSize(this, model.transferredBytes());
        String remaining = Long.toString(remainingSeconds(model, now));
        String complete = Long.toString(model.elapsedSeconds(now));
        transferredSize.setText(transferred);
        elapsed.setText(remaining);
        completedSize.setText(transferred);
        completedElapsed.setText(complete);
        completedHeader.setVisibility(model.completedHeaderVisible() ? View.VISIBLE : View.GONE);
        activeHeader.setVisibility(model.completedHeaderVisible() ? View.GONE : View.VISIBLE);
        // This local shadows the finish field, hence this.finish below.
        boolean finish = model.finishVisible();
        sendMore.setVisibility(finish ? View.GONE : View.VISIBLE);
        completedActions.setVisibility(finish ? View.VISIBLE : View.GONE);
        this.finish.setVisibility(finish ? View.VISIBLE : View.GONE);
        boolean showEmpty = model.waitingStateVisible();
        emptyState.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        taskList.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
        // Each overall state picks a title; any other state gets the default title.
        toolbarTitle.setText(switch (model.overall()) {
            case ACTIVE -> R.string.sl_web_browser_active_title;
            case COMPLETED -> R.string.sl_web_browser_completed_title;
            case INCOMPLETE -> R.string.sl_web_browser_incomplete;
            default -> R.string.sl_web_browser_title;
        });
        // Removing before a possible repost keeps at most one clock tick pending.
        main.removeCallbacks(clock);
        if (started && model.hasActiveTransfers()) {
            if (!animation.isAnimating()) animation.playAnimation();
            main.postDelayed(clock, 1000);
        } else {
            animation.pauseAnimation();
            // Rewinds to the first frame only for the waiting or completed views; otherwise the
            // paused frame stays.
            if (showEmpty || model.completedHeaderVisible()) animation.setProgress(0f);
        }
    }

    // Estimates the remaining time from the average speed so far.
    private static long remainingSeconds(WebTransferUiModel model, long now) {
        // Returns 0 when nothing is active, nothing has been sent yet, or all bytes are sent.
        // These cases also keep speed from being zero or the result from going negative.
        if (!model.hasActiveTransfers() || model.transferredBytes() <= 0L
                || model.transferredBytes() >= model.totalBytes()) return 0L;
        long elapsed = model.elapsedSeconds(now);
        if (elapsed <= 0L) return 0L;
        // Example: 20 MB sent in 10 s gives 2 MB/s, and 30 MB left gives 15 s. Math.ceil rounds a
        // fraction up, so 15.2 becomes 16.
        double speed = model.transferredBytes() / (double) elapsed;
        return (long) Math.ceil((model.totalBytes() - model.transferredBytes()) / speed);
    }

    private void openHistory() {
        startActivity(HistoryActivity.createIntent(this, HistoryCallerContext.web(entry)));
    }

    private void openPicker() {
        // Only browser connections open the picker. The extras carry this flow's action, entry,
        // connection id and type.
        if (!session.isBrowserConnection(connectionId)) return;
        startActivity(new Intent(this, FilePickerActivity.class)
                .putExtra("action_", "web_share")
                .putExtra("entry", entry)
                .putExtra("com.share.anyshare.it.extra.WEB_CONNECTION", connectionId)
                .putExtra("type", type));
    }

    private void reselectChangedFiles() {
        if (!session.isBrowserConnection(connectionId)) return;
        Toast.makeText(this, R.string.picker_unreadable_selection, Toast.LENGTH_LONG).show();
        try {
            openPicker();
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(this, R.string.navigation_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void requestExit() {
        // Keeps a second dialog from stacking on the one already shown.
        if (exitDialog != null && exitDialog.isShowing()) return;
        // Captured when the dialog is built, so confirming stops and reports the connection the
        // dialog was shown for.
        String identity = connectionId;
        exitDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.webshare_exit_title)
                .setMessage(R.string.webshare_exit_message)
                .setNegativeButton(R.string.webshare_cancel, null)
                .setPositiveButton(R.string.webshare_exit, (dialog, which) -> {
                    TransferAnalytics.record(this, TransferAnalytics.Event.FLOW_EXIT,
                            "web_transfer", "user_back",
                            "no_observed_blocker", null, null, identity, 2L);
                    // The session stops only if it owns this identity; the activity finishes
                    // either way.
                    if (session != null) session.stopIfOwned(identity);
                    finish();
                }).create();
        // Clearing the field on dismiss lets the next requestExit build a new dialog.
        exitDialog.setOnDismissListener(dialog -> exitDialog = null);
        exitDialog.show();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.web_transfer_menu, menu);
        // The history item is looked up by R.id.trans, and its title is set only if the inflated
        // menu contains it.
        MenuItem history = menu.findItem(R.id.trans);
        if (history != null) history.setTitle(R.string.sl_web_browser_history);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.trans) { openHistory(); return true; }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_ENTRY, entry);
        outState.putInt(STATE_TYPE, type);
        // Read back in onCreate under the same key when the activity is recreated.
        outState.putString("com.share.anyshare.it.extra.WEB_CONNECTION", connectionId);
    }

    @Override protected void onDestroy() {
        main.removeCallbacks(clock);
        animation.cancelAnimation();
        if (session != null) session.removeListener(sessionListener);
        if (exitDialog != null) {
            // The dismiss listener is detached first, so dismissing does not run it and the field
            // is cleared here instead.
            exitDialog.setOnDismissListener(null);
            exitDialog.dismiss();
            exitDialog = null;
        }
        super.onDestroy();
    }
}
