/*
 * Shows the summary of one transfer session read from the history store, picking the session id
 * from the launch intent or, after recreation, from saved state. Four observers on the store
 * refill shared record, batch and event lists and flags, and each delivery calls render().
 * render() shows a loading, failure or not-verified message until both records and batches have
 * arrived and SessionCompletion accepts them. Once accepted, it fills in the totals and a grouped
 * file list whose adapter diffs rows by key and content strings. One completion-view analytics
 * event is logged per screen, and the flag that enforces this survives recreation.
 */
package com.share.anyshare.it;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.share.anyshare.it.analytics.TransferAnalytics;
import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.files.FileIconLoader;
import com.share.anyshare.it.history.HistoryCallerContext;
import com.share.anyshare.it.history.SessionCompletion;
import com.share.anyshare.it.history.SessionSpeed;
import com.share.anyshare.it.history.TransferBatchRecord;
import com.share.anyshare.it.history.TransferEvent;
import com.share.anyshare.it.history.TransferHistoryStore;
import com.share.anyshare.it.history.TransferRecord;
import com.share.anyshare.it.transferui.CompletionFileLauncher;
import com.share.anyshare.it.transferui.CompletionFileOpenPolicy;
import com.share.anyshare.it.transferui.CompletionShareIntent;
import com.share.anyshare.it.transferui.TransferDisplayGroups;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Summary screen for one verified transfer session. */
public final class CompletedTransferActivity extends BaseActivity {
    /**
     * Intent extra keys, read by onCreate only on first launch; a recreated activity reads the
     * saved-state keys below instead.
     */
    public static final String EXTRA_HISTORY_ENTRY =
            "com.share.anyshare.it.transfer.HISTORY_ENTRY";
    public static final String EXTRA_HISTORY_SESSION_ID =
            "com.share.anyshare.it.transfer.HISTORY_SESSION_ID";

    /**
     * Saved-state keys that keep the session id and entry flag across recreation, independent of
     * the intent.
     */
    private static final String STATE_HISTORY_SESSION_ID =
            "com.share.anyshare.it.transfer.SUMMARY_SESSION_ID";
    private static final String STATE_HISTORY_ENTRY =
            "com.share.anyshare.it.transfer.SUMMARY_HISTORY_ENTRY";

    /**
     * Per-session snapshots held for render(); each observer clears and refills its own list
     * before re-rendering.
     */
    private final List<TransferRecord> records = new ArrayList<>();
    private final List<TransferBatchRecord> batches = new ArrayList<>();
    private final List<TransferEvent> events = new ArrayList<>();
    private Rows adapter;
    private FileIconLoader icons;
    private TransferHistoryStore history;
    private String historySessionId;
    private boolean historyEntry;
    /**
     * filesLoaded and batchesLoaded must both be true before render() leaves the loading state.
     * storageFailed is never reset once set. analyticsExposed limits the completion event to one
     * per screen.
     */
    private boolean filesLoaded;
    private boolean batchesLoaded;
    private boolean storageFailed;
    private boolean analyticsExposed;
    private View body;
    private TextView title;
    private TextView totalSize;
    private TextView maxSpeed;
    private TextView detailSpeed;
    private TextView empty;

    public static Intent forHistorySession(Context context, String sessionId) {
        return forHistorySession(context, sessionId, false);
    }

    /**
     * Null or blank ids are rejected here, so a caller fails when building the intent rather than
     * opening a screen with nothing to load.
     */
    public static Intent forHistorySession(Context context, String sessionId, boolean historyEntry) {
        if (sessionId == null || sessionId.trim().isEmpty()) {
            throw new IllegalArgumentException("History session id required");
        }
        return new Intent(context, CompletedTransferActivity.class)
                .putExtra(EXTRA_HISTORY_SESSION_ID, sessionId)
                .putExtra(EXTRA_HISTORY_ENTRY, historyEntry);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring the exposure flag keeps a rotation from logging a second completion view.
        analyticsExposed = savedInstanceState != null
                && savedInstanceState.getBoolean("analytics_exposed");
        historySessionId = savedInstanceState == null
                ? getIntent().getStringExtra(EXTRA_HISTORY_SESSION_ID)
                : savedInstanceState.getString(STATE_HISTORY_SESSION_ID);
        historyEntry = savedInstanceState == null
                ? getIntent().getBooleanExtra(EXTRA_HISTORY_ENTRY, false)
                : savedInstanceState.getBoolean(STATE_HISTORY_ENTRY);
        setContentView(R.layout.sl_transfer_complete_activity);
        setStatusBarBackground(getColor(R.color.sl_transfer_primary), false);
        // Back is routed through returnHome(), the same as the close button, instead of the
        // default pop.
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) { @Override public void handleOnBackPressed() { returnHome(); } });
        body = findViewById(R.id.transfer_complete_recyclerview);
        title = findViewById(R.id.transfer_complete_title);
        totalSize = findViewById(R.id.transfer_complete_total_size);
        maxSpeed = findViewById(R.id.transfer_complete_max_speed);
        detailSpeed = findViewById(R.id.transfer_complete_detail_speed);
        empty = findViewById(R.id.transfer_complete_empty);
        findViewById(R.id.transfer_complete_close).setOnClickListener(v -> returnHome());
        findViewById(R.id.transfer_complete_share).setOnClickListener(v -> startShare());

        RecyclerView recycler = findViewById(R.id.transfer_complete_recyclerview);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setNestedScrollingEnabled(false);
        recycler.setAdapter(adapter = new Rows());
        icons = new FileIconLoader(this);
        // With no session id, nothing is observed. Both flags are forced true so render() skips
        // the loading state. For a null or empty id, Summary.create then returns the unavailable
        // message.
        if (historySessionId == null || historySessionId.trim().isEmpty()) {
            filesLoaded = true;
            batchesLoaded = true;
            render();
            return;
        }
        history = TransferHistoryStore.getInstance(this);
        // observeAll delivers records from every session, so they are filtered by session id here.
        // Summary.create filters again and drops duplicate record ids.
        history.observeAll().observe(this, loaded -> {
            records.clear();
            if (loaded != null) {
                for (TransferRecord record : loaded) {
                    if (record != null && historySessionId.equals(record.sessionId)) {
                        records.add(record);
                    }
                }
            }
            filesLoaded = true;
            render();
        });
        // Batches are filtered by session id again, even though the query is already keyed by the
        // session.
        history.observeBatches(historySessionId).observe(this, loaded -> {
            batches.clear();
            if (loaded != null) {
                for (TransferBatchRecord batch : loaded) {
                    if (batch != null && historySessionId.equals(batch.sessionId)) {
                        batches.add(batch);
                    }
                }
            }
            batchesLoaded = true;
            render();
        });
        // Events do not gate loading. A render with an empty events list computes the peak speed
        // from whatever has arrived, and a later delivery re-renders it.
        history.observeSessionEvents(historySessionId).observe(this, loaded -> {
            events.clear();
            if (loaded != null) {
                events.addAll(loaded);
            }
            render();
        });
        // Only errors that block this session set storageFailed. Because the flag stays set, later
        // data deliveries still show the unavailable message.
        history.observeErrors().observe(this, error -> {
            if (error != null && error.blocksSession(historySessionId)) {
                storageFailed = true;
                render();
            }
        });
        // The first render shows the loading message, because the observers have not delivered
        // yet.
        render();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity forward and clears anything above
     * it. This screen then finishes.
     */
    private void returnHome() {
        startActivity(new Intent(this, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /**
     * The guard drops observer callbacks that arrive after the views are gone or the activity is
     * finishing. The checks run in a fixed order: loading, storage failure, verification.
     */
    private void render() {
        if (body == null || isFinishing() || isDestroyed()) return;
        title.setText(R.string.transfer_complete_summary_title);
        // Loading is checked before storageFailed, so an error that arrives before both lists
        // keeps the loading message until the data is in.
        if (!filesLoaded || !batchesLoaded) {
            showEmpty(R.string.transfer_complete_loading);
            return;
        }
        if (storageFailed) {
            showEmpty(R.string.transfer_complete_unavailable);
            recordExposure("failed");
            return;
        }
        Summary summary = Summary.create(historySessionId, records, batches, events);
        if (!summary.verified) {
            showEmpty(summary.message);
            // The message resource id is mapped back to an analytics result. The unavailable
            // message from Summary.create falls through to "no_completed".
            recordExposure(summary.message == R.string.transfer_complete_failed ? "failed"
                    : summary.message == R.string.transfer_complete_pending ? "pending"
                    : "no_completed");
            return;
        }
        title.setText(R.string.transfer_complete_title);
        body.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        totalSize.setText(formatBytes(summary.totalBytes));
        // A negative peak, such as the -1.0 from Summary.empty, is shown as a dash. Otherwise it
        // is rounded, for example 1572864.4 rounds to 1572864 and shows as "1.5 MB/s". The header
        // and detail fields share the same text.
        String speed = summary.maxBytesPerSecond < 0 ? "—"
                : formatBytes(Math.round(summary.maxBytesPerSecond)) + "/s";
        maxSpeed.setText(speed);
        detailSpeed.setText(speed);
        adapter.replace(summary.rows());
        recordExposure("verified");
    }

    /**
     * render() runs on every observer callback, so this guard logs only the first result. A screen
     * that first shows "pending" and later verifies records only "pending".
     */
    private void recordExposure(String result) {
        if (analyticsExposed) return;
        analyticsExposed = true;
        TransferAnalytics.record(this, TransferAnalytics.Event.COMPLETION_VIEW,
                ConnectionRuntime.get(this).analyticsConnectionId(historySessionId), result);
    }

    /**
     * Opens history with a caller context built from historyEntry, then closes this summary.
     */
    private void openHistory() {
        startActivity(HistoryActivity.createIntent(this, HistoryCallerContext.summary(historyEntry)));
        finish();
    }

    /**
     * Clearing the adapter removes stale rows if a later render falls back from the verified view
     * to a message.
     */
    private void showEmpty(int message) {
        body.setVisibility(View.GONE);
        empty.setVisibility(View.VISIBLE);
        empty.setText(message);
        adapter.replace(Collections.emptyList());
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_HISTORY_SESSION_ID, historySessionId);
        outState.putBoolean(STATE_HISTORY_ENTRY, historyEntry);
        outState.putBoolean("analytics_exposed", analyticsExposed);
    }

    /**
     * The icon loader is closed before super.onDestroy(); it is null only if onCreate did not get
     * that far.
     */
    @Override protected void onDestroy() {
        if (icons != null) icons.close();
        super.onDestroy();
    }

    /**
     * A missing share target or a security refusal is reported with a short toast instead of
     * crashing.
     */
    private void startShare() {
        try {
            startActivity(CompletionShareIntent.chooser(this, null));
        } catch (ActivityNotFoundException | SecurityException exception) {
            Toast.makeText(this, R.string.transfer_complete_share_unavailable,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The icon loader is used only when the open policy resolves a regular file that exists. A
     * failure to build or bind the entry falls through to the name-based fallback icon.
     */
    private void bindIcon(ImageView view, TransferRecord record, String name) {
        File file = CompletionFileOpenPolicy.fileFor(record);
        if (file != null && file.isFile()) {
            try {
                FileEntry entry = new FileEntry(file, name, FileEntry.kindOf(file), null, 0L);
                icons.bind(view, entry);
                return;
            } catch (IOException | RuntimeException ignored) {
                // Fall through to the fallback icon.
            }
        }
        view.setImageResource(FileIconLoader.fallbackIcon(name));
    }

    /**
     * actualRelativePath is preferred over relativePath, and itemId is used when both are empty.
     * Only the last segment is returned, for example "Photos/trip/a.jpg" becomes "a.jpg".
     */
    private static String displayName(TransferRecord record) {
        String relative = record.actualRelativePath == null || record.actualRelativePath.isEmpty()
                ? record.relativePath : record.actualRelativePath;
        if (relative == null || relative.isEmpty()) return record.itemId;
        int slash = relative.lastIndexOf('/');
        return slash < 0 ? relative : relative.substring(slash + 1);
    }

    /**
     * Units step by 1024 and negative values clamp to 0. Bytes and KB use integer division, while
     * MB and GB show one decimal in the default locale. For example, 1536 gives "1 KB" and 1572864
     * gives "1.5 MB".
     */
    private static String formatBytes(long bytes) {
        long safe = Math.max(0L, bytes);
        if (safe < 1024L) return String.format(Locale.getDefault(), "%d B", safe);
        if (safe < 1024L * 1024L) {
            return String.format(Locale.getDefault(), "%d KB", safe / 1024L);
        }
        if (safe < 1024L * 1024L * 1024L) {
            return String.format(Locale.getDefault(), "%.1f MB", safe / (1024.0 * 1024.0));
        }
        return String.format(Locale.getDefault(), "%.1f GB",
                safe / (1024.0 * 1024.0 * 1024.0));
    }

    /**
     * Immutable result of one session check. message holds a string resource id when not verified
     * and 0 when verified. maxBytesPerSecond is negative when there is no speed to show.
     */
    private static final class Summary {
        final boolean verified;
        final int message;
        final List<TransferRecord> files;
        final List<TransferDisplayGroups.Group> groups;
        final long totalBytes;
        final double maxBytesPerSecond;

        private Summary(boolean verified, int message, List<TransferRecord> files,
                List<TransferDisplayGroups.Group> groups, long totalBytes, double maxBytesPerSecond) {
            this.verified = verified;
            this.message = message;
            this.files = files;
            this.groups = groups;
            this.totalBytes = totalBytes;
            this.maxBytesPerSecond = maxBytesPerSecond;
        }

        /**
         * The LinkedHashMap keeps the first record for each recordId in arrival order, so a later
         * duplicate delivered by the store is ignored.
         */
        static Summary create(String sessionId, List<TransferRecord> sourceRecords,
                List<TransferBatchRecord> sourceBatches, List<TransferEvent> sourceEvents) {
            if (sessionId == null || sessionId.isEmpty()) return empty(R.string.transfer_complete_unavailable);
            Map<String, TransferRecord> byRecord = new LinkedHashMap<>();
            for (TransferRecord record : sourceRecords) {
                if (record != null && sessionId.equals(record.sessionId)) {
                    byRecord.putIfAbsent(record.recordId, record);
                }
            }
            List<TransferRecord> selected = new ArrayList<>(byRecord.values());
            List<TransferBatchRecord> selectedBatches = new ArrayList<>();
            for (TransferBatchRecord batch : sourceBatches) {
                if (batch != null && sessionId.equals(batch.sessionId)) selectedBatches.add(batch);
            }
            // A failed session takes precedence over a pending one, and pending takes precedence
            // over "no completed files".
            SessionCompletion completion = SessionCompletion.check(selected, selectedBatches);
            if (!completion.verified) {
                return empty(completion.failed ? R.string.transfer_complete_failed
                        : completion.pending ? R.string.transfer_complete_pending
                        : R.string.transfer_complete_no_completed);
            }
            List<TransferDisplayGroups.Group> groups =
                    TransferDisplayGroups.build(selected, selectedBatches);
            // Sizes are clamped to zero and summed with saturation, so a huge or negative size
            // cannot wrap the total.
            long total = 0L;
            for (TransferRecord record : selected) {
                total = addSaturated(total, Math.max(0L, record.sizeBytes));
            }
            double speed = SessionSpeed.peak(sessionId, selected, sourceEvents);
            return new Summary(true, 0, Collections.unmodifiableList(selected), groups, total, speed);
        }

        /**
         * For example, groups [A(a1, a2), B(b1)] become the rows B, b1, A, a2, a1. Each header
         * comes before its files.
         */
        List<Row> rows() {
            List<Row> rows = new ArrayList<>();
            // Groups and the files within each group are listed in reverse order.
            for (int i = groups.size() - 1; i >= 0; i--) {
                TransferDisplayGroups.Group group = groups.get(i);
                rows.add(Row.group(group));
                for (int fileIndex = group.records.size() - 1; fileIndex >= 0; fileIndex--) {
                    rows.add(Row.file(group, group.records.get(fileIndex)));
                }
            }
            return Collections.unmodifiableList(rows);
        }

        private static Summary empty(int message) {
            return new Summary(false, message, Collections.emptyList(), Collections.emptyList(),
                    0L, -1.0);
        }

        /**
         * Assumes right is non-negative, which the callers ensure by clamping. If right exceeds
         * the headroom, the result pins at MAX_VALUE: left = MAX_VALUE - 5 and right = 10 gives
         * MAX_VALUE.
         */
        private static long addSaturated(long left, long right) {
            return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
        }
    }

    /**
     * A row is a group header when record is null, and otherwise a file row that still refers to
     * its group.
     */
    private static final class Row {
        final TransferDisplayGroups.Group group;
        final TransferRecord record;

        private Row(TransferDisplayGroups.Group group, TransferRecord record) {
            this.group = group;
            this.record = record;
        }

        static Row group(TransferDisplayGroups.Group group) { return new Row(group, null); }
        static Row file(TransferDisplayGroups.Group group, TransferRecord record) {
            return new Row(group, record);
        }

        /**
         * Sums the whole group rather than one file. It feeds both the header text and the header
         * content string.
         */
        long bytes() {
            long total = 0L;
            for (TransferRecord file : group.records) {
                total = Summary.addSaturated(total, Math.max(0L, file.sizeBytes));
            }
            return total;
        }

        /**
         * Identity used by DiffUtil: headers are keyed by direction and batch id, and files by
         * record id.
         */
        String key() {
            return record == null ? "group:" + group.direction + ':' + group.batchId
                    : "file:" + record.recordId;
        }

        /**
         * Content strings include every field that affects what a row shows or whether it can be
         * opened. A change in any of them makes DiffUtil rebind the row.
         */
        String content() {
            if (record == null) {
                return group.direction + ':' + group.batchId + ':' + group.records.size()
                        + ':' + bytes();
            }
            return record.sizeBytes + ":" + record.actualPath + ":" + record.actualRelativePath
                    + ":" + record.relativePath + ":" + record.direction + ":" + record.status
                    + ":" + record.receiverPersisted;
        }
    }

    private final class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Row> values = new ArrayList<>();

        /**
         * The old list is copied because values is replaced before the updates are dispatched. The
         * diff runs synchronously on the calling thread.
         */
        void replace(List<Row> next) {
            List<Row> before = new ArrayList<>(values);
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return before.size(); }
                @Override public int getNewListSize() { return next.size(); }
                @Override public boolean areItemsTheSame(int oldItem, int newItem) {
                    return before.get(oldItem).key().equals(next.get(newItem).key());
                }
                @Override public boolean areContentsTheSame(int oldItem, int newItem) {
                    return before.get(oldItem).content().equals(next.get(newItem).content());
                }
            });
            values.clear();
            values.addAll(next);
            result.dispatchUpdatesTo(this);
        }

        /**
         * Type 0 is a header and type 1 is a file. onCreateViewHolder and onBindViewHolder rely on
         * the same split when casting holders.
         */
        @Override public int getItemViewType(int position) {
            return values.get(position).record == null ? 0 : 1;
        }

        @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 0) {
                return new GroupHolder(inflater.inflate(
                        R.layout.sl_transfer_complete_group_header, parent, false));
            }
            return new FileHolder(inflater.inflate(
                    R.layout.sl_transfer_complete_file_item, parent, false));
        }

        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Row row = values.get(position);
            if (row.record == null) {
                GroupHolder group = (GroupHolder) holder;
                // Any direction other than "SEND" is labelled as receive.
                group.direction.setText("SEND".equals(row.group.direction)
                        ? R.string.send : R.string.receive);
                group.info.setText(getString(R.string._files_total, row.group.records.size(),
                        formatBytes(row.bytes())));
                group.more.setOnClickListener(v -> openHistory());
                return;
            }
            FileHolder file = (FileHolder) holder;
            TransferRecord record = row.record;
            String name = displayName(record);
            file.name.setText(name);
            file.size.setText(formatBytes(record.sizeBytes));
            file.done.setContentDescription(getString(R.string.transfer_complete_completed));
            // The open button and the done mark are shown exclusively. The click listener is
            // cleared when a file can't be opened, so a recycled holder never launches a previous
            // row's file.
            File openFile = CompletionFileOpenPolicy.fileFor(record);
            boolean openable = CompletionFileOpenPolicy.canOpen(record, openFile);
            file.open.setVisibility(openable ? View.VISIBLE : View.GONE);
            file.done.setVisibility(openable ? View.GONE : View.VISIBLE);
            file.open.setOnClickListener(openable
                    ? v -> CompletionFileLauncher.open(CompletedTransferActivity.this, openFile)
                    : null);
            bindIcon(file.icon, record, name);
        }

        @Override public int getItemCount() { return values.size(); }
    }

    /**
     * Caches the header's three views so binding avoids repeated lookups.
     */
    private static final class GroupHolder extends RecyclerView.ViewHolder {
        final TextView direction;
        final TextView info;
        final TextView more;

        GroupHolder(View itemView) {
            super(itemView);
            direction = itemView.findViewById(R.id.sl_transfer_complete_group_direction);
            info = itemView.findViewById(R.id.sl_transfer_complete_group_info);
            more = itemView.findViewById(R.id.sl_transfer_complete_group_more);
        }
    }

    /**
     * Caches the file row's views; done and open take turns depending on whether the file can be
     * opened.
     */
    private static final class FileHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView size;
        final AppCompatImageView done;
        final TextView open;

        FileHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.transfer_complete_file_icon);
            name = itemView.findViewById(R.id.transfer_complete_file_name);
            size = itemView.findViewById(R.id.transfer_complete_file_size);
            done = itemView.findViewById(R.id.transfer_complete_file_done);
            open = itemView.findViewById(R.id.transfer_complete_file_open);
        }
    }
}
