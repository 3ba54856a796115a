/*
 * Shows completed transfer records grouped into sessions and lets the user clear history entries,
 * delete received files, or send a session's files again. TransferHistoryStore observers fill
 * records, HistorySessionModel groups them into sessions, and HistoryPagination trims those to a
 * prefix that SessionAdapter binds, with bindCategories building each card's category sections.
 * Re-sending goes through SendDispatch: sendSession begins a dispatch, validatePendingSend claims
 * it and checks readability on a single background thread, then on the UI thread either opens
 * TransferActivity for a connected session or opens SendPreparationActivity and resumes in
 * onActivityResult. The activityStarted and validation fields keep at most one claim in flight,
 * and only while the activity is started.
 */
package com.share.anyshare.it;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.share.anyshare.it.ads.AdMobBusinessBanner;
import com.share.anyshare.it.ads.AdMobReturnInterstitial;
import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.files.FileIconLoader;
import com.share.anyshare.it.files.SendDispatch;
import com.share.anyshare.it.files.SenderSelectionTicket;
import com.share.anyshare.it.history.HistoryCallerContext;
import com.share.anyshare.it.history.HistoryConfirmationDialog;
import com.share.anyshare.it.history.HistoryFileDeletion;
import com.share.anyshare.it.history.HistoryFilter;
import com.share.anyshare.it.history.HistoryPagination;
import com.share.anyshare.it.history.HistoryRecordIds;
import com.share.anyshare.it.history.HistoryRecordLauncher;
import com.share.anyshare.it.history.HistorySessionDialogFragment;
import com.share.anyshare.it.history.HistorySessionModel;
import com.share.anyshare.it.history.TransferHistoryStore;
import com.share.anyshare.it.history.TransferRecord;
import com.share.anyshare.it.transfer.TransferSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HistoryActivity extends BaseActivity {
    /**
     * Number of sessions added per page, and also the visible count assumed when a saved state
     * carries none.
     */
    private static final int PAGE_SIZE = 8;
    /**
     * Item ids for the toolbar overflow menu; the two session ids below belong to the per-session
     * popup menu, so each pair only has to be distinct within its own menu.
     */
    private static final int MENU_CLEAR_ALL = 0x7101;
    private static final int MENU_DELETE_ALL = 0x7102;
    private static final int MENU_SESSION_CLEAR = 0x7201;
    private static final int MENU_SESSION_DELETE = 0x7202;
    /**
     * Bundle key under which onSaveInstanceState stores how many sessions were visible, so an
     * expanded list keeps its length after recreation.
     */
    private static final String STATE_VISIBLE_SESSIONS = "sl_history_visible_sessions";

    /**
     * Only records whose status is COMPLETED, replaced in full on each store emission; sessions,
     * menu enablement and the clear and delete snapshots are all derived from this list.
     */
    private final List<TransferRecord> records = new ArrayList<>();
    private final HistoryPagination pagination = new HistoryPagination(PAGE_SIZE);
    private TransferHistoryStore history;
    private RecyclerView list;
    private SessionAdapter adapter;
    private FileIconLoader historyIcons;
    private View empty;
    private View error;
    private View loading;
    private View moreProgress;
    /**
     * True from the moment loadMore starts until its delayed callback runs; the scroll listener
     * checks it so one page is not requested several times.
     */
    private boolean loadingMore;
    /**
     * Set by a blocking storage error; while true the empty view stays hidden and loadMore does
     * nothing, until a fresh data emission or retryHistory resets it.
     */
    private boolean storageFailed;
    private HistoryCallerContext callerContext = HistoryCallerContext.home();
    /**
     * The full list of built sessions; the adapter only ever holds a leading slice of it.
     */
    private List<HistorySessionModel.Session> sessions = Collections.emptyList();
    private static final int REQUEST_CONNECTION = 2201;
    private static final int REQUEST_TRANSFER = 2202;
    private static final String STATE_TRANSFER_LAUNCHED = "sl_history_transfer_launched";
    private final SendDispatch dispatch = new SendDispatch();
    /**
     * A single thread, so validations run one after another; onDestroy shuts it down, which
     * interrupts any check still running.
     */
    private final ExecutorService sendValidation = Executors.newSingleThreadExecutor();
    private ConnectionRuntime runtime;
    /**
     * True only between onStart and onStop; validation results that arrive outside that window are
     * dropped.
     */
    private boolean activityStarted;
    /**
     * The claim currently being checked or waiting on the connection screen; while non-null,
     * validatePendingSend does not claim another.
     */
    private SendDispatch.Validation validation;

    public static Intent createIntent(Context context) {
        if (context == null) throw new IllegalArgumentException("Context is required");
        return createIntent(context, HistoryCallerContext.home());
    }

    /**
     * Each extra is written only when the caller context asks for it; onCreate reads them back
     * with defaults of 0 for "type" and false for "entry".
     */
    public static Intent createIntent(Context context, HistoryCallerContext callerContext) {
        if (context == null) throw new IllegalArgumentException("Context is required");
        if (callerContext == null) throw new IllegalArgumentException("Caller context is required");
        Intent i = new Intent(context, HistoryActivity.class);
        if (callerContext.writesTypeExtra()) i.putExtra("type", callerContext.type());
        if (callerContext.writesEntryExtra()) i.putExtra("entry", callerContext.entry());
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // A missing intent is treated the same as an intent with no extras, that is fromExtras(0,
        // false).
        callerContext = HistoryCallerContext.fromExtras(i == null ? 0 : i.getIntExtra("type", 0), i != null && i.getBooleanExtra("entry", false));
        if (savedInstanceState != null) {
            // The saved count is restored before any data arrives, so the first renderSessions
            // already shows the longer list.
            pagination.restoreVisibleCount(savedInstanceState.getInt(STATE_VISIBLE_SESSIONS, PAGE_SIZE));
            if (savedInstanceState.getBoolean(STATE_TRANSFER_LAUNCHED, false)) {
                // Only the launched-transfer return state is restored.
                dispatch.restoreLaunchedTransfer();
            }
        }
        setContentView(R.layout.sl_history_activity);
        Toolbar toolbar = findViewById(R.id.sl_history_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle(R.string.sl_history_title);
        toolbar.setNavigationIcon(R.drawable.ic_icon_back);
        toolbar.setNavigationContentDescription(R.string.sl_history_back);
        AdMobReturnInterstitial.bindFinish(this, toolbar, "history_back");
        AdMobBusinessBanner.bind(this, this,
                findViewById(R.id.sl_business_banner), "history");

        list = findViewById(R.id.sl_history_list);
        empty = findViewById(R.id.sl_history_empty);
        error = findViewById(R.id.sl_history_error);
        loading = findViewById(R.id.sl_history_loading);
        moreProgress = findViewById(R.id.sl_history_more_progress);
        list.setLayoutManager(new LinearLayoutManager(this));
        historyIcons = new FileIconLoader(this);
        adapter = new SessionAdapter();
        list.setAdapter(adapter);
        // Loads the next page while scrolling down once the last visible row is within two of the
        // end; with 8 rows, seeing position 6 gives 6 >= 8 - 2 and triggers loadMore.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (dy <= 0 || loadingMore) return;
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                if (lm != null && lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 2) loadMore();
            }
        });
        findViewById(R.id.sl_history_retry).setOnClickListener(v -> retryHistory());

        history = TransferHistoryStore.getInstance(this);
        runtime = ConnectionRuntime.get(this);
        attachHistoryObservers();
        // The signal value only wakes the observer; the results are fetched from the store, and
        // each result with a file or metadata failure shows its own toast.
        history.observeDeletionSignals().observe(this, signal -> {
            if (signal == null) return;
            List<HistoryFileDeletion.Result> results = history.drainDeletionResults();
            for (HistoryFileDeletion.Result result : results) {
                // Metadata cleanup failures are reported like file deletion failures.
                if (result.metadataCleanupFailed || result.hasFailures()) {
                    Toast.makeText(this, R.string.sl_history_delete_failed, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void attachHistoryObservers() {
        // Every emission rebuilds records from scratch and clears any earlier storage failure,
        // because a successful load means storage works again.
        history.observeAll().observe(this, values -> {
            records.clear();
            if (values != null) {
                for (TransferRecord record : values) {
                    // Only completed transfers are shown in history.
                    if (record != null && "COMPLETED".equals(record.status)) {
                        records.add(record);
                    }
                }
            }
            storageFailed = false;
            loading.setVisibility(View.GONE);
            error.setVisibility(View.GONE);
            renderSessions();
        });
        history.observeErrors().observe(this, storageError -> {
            // Only the first blocking error is handled; further errors are ignored until a data
            // emission or retryHistory clears storageFailed.
            if (storageError == null || !storageError.blocksHistoryPage() || storageFailed) return;
            storageFailed = true;
            // Clearing records as well as the adapter makes onPrepareOptionsMenu disable both menu
            // items while the error view is shown.
            records.clear();
            sessions = Collections.emptyList();
            adapter.replace(Collections.emptyList());
            loading.setVisibility(View.GONE);
            empty.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);
            moreProgress.setVisibility(View.GONE);
            supportInvalidateOptionsMenu();
        });
    }

    /**
     * Removing the observers first keeps this owner from having two subscriptions on the same
     * streams; the loading view stays up until the next emission hides it.
     */
    private void retryHistory() {
        // Drop the current subscriptions and observe the history and error streams again.
        history.observeAll().removeObservers(this);
        history.observeErrors().removeObservers(this);
        storageFailed = false;
        error.setVisibility(View.GONE);
        empty.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        attachHistoryObservers();
    }

    private void renderSessions() {
        // Sessions are rebuilt with the current default locale and time zone, so date labels
        // follow the device settings each time data arrives.
        sessions = HistorySessionModel.build(records, Locale.getDefault(), TimeZone.getDefault());
        // subList needs a count from 0 to sessions.size(), and visibleCount is given the size so
        // that it can return one.
        int count = pagination.visibleCount(sessions.size());
        adapter.replace(sessions.subList(0, count));
        boolean hasSessions = !sessions.isEmpty();
        // The empty view appears only when there are no sessions and storage has not failed, so it
        // never overlaps the error view.
        empty.setVisibility(hasSessions || storageFailed ? View.GONE : View.VISIBLE);
        list.setVisibility(hasSessions ? View.VISIBLE : View.GONE);
        loading.setVisibility(View.GONE);
        error.setVisibility(storageFailed ? View.VISIBLE : View.GONE);
        moreProgress.setVisibility(View.GONE);
        // Menu enablement depends on records, which may just have changed, so the menu is prepared
        // again.
        supportInvalidateOptionsMenu();
    }

    private void loadMore() {
        // Returns early when every session is already shown or storage has failed.
        if (!pagination.hasMore(sessions.size()) || storageFailed) return;
        loadingMore = true;
        moreProgress.setVisibility(View.VISIBLE);
        // Keeps the progress indicator visible briefly, then publishes the larger page.
        // loadingMore guards against repeated triggers while it is pending.
        list.postDelayed(() -> {
            // The callback runs 120 ms later; if the activity is finishing or destroyed by then it
            // leaves the list alone.
            if (isFinishing() || isDestroyed()) return;
            pagination.showMore(sessions.size());
            // A new emission during the delay can shrink sessions, so the count is clamped again
            // to keep subList in range; for example, a visible count of 16 with 10 sessions shows
            // 10.
            int count = Math.min(pagination.getVisibleCount(), sessions.size());
            adapter.replace(sessions.subList(0, count));
            loadingMore = false;
            moreProgress.setVisibility(View.GONE);
        }, 120L);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_VISIBLE_SESSIONS, pagination.getVisibleCount());
        // Only the launched stage is saved; onCreate restores just that, so a dispatch still being
        // validated or waiting on the connection screen is not carried across recreation.
        outState.putBoolean(STATE_TRANSFER_LAUNCHED, dispatch.stage() == SendDispatch.Stage.TRANSFER_LAUNCHED);
    }

    @Override protected void onDestroy() {
        if (list != null) list.removeCallbacks(null);
        if (historyIcons != null) historyIcons.close();
        // shutdownNow interrupts a running check, and the validation loop treats an interrupt as
        // an unreadable selection.
        sendValidation.shutdownNow();
        // The pending dispatch is cancelled only when finishing, not on configuration changes.
        if (dispatch != null && isFinishing()) dispatch.cancel();
        super.onDestroy();
    }

    @Override protected void onStart() {
        super.onStart();
        activityStarted = true;
        // Picks up a dispatch that was begun, released in onStop, or left waiting while the
        // activity was stopped.
        validatePendingSend();
    }

    @Override protected void onStop() {
        activityStarted = false;
        // Releasing the claim in onStop lets onStart claim the same dispatch again, and any
        // background result for the released claim is dropped by the activityStarted check.
        dispatch.releaseValidation(validation);
        validation = null;
        super.onStop();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_CLEAR_ALL, 0, R.string.sl_history_clear).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, MENU_DELETE_ALL, 1, R.string.sl_history_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem clear = menu.findItem(MENU_CLEAR_ALL);
        // Clear applies to any completed record, while delete is enabled only when received
        // records exist, since file deletion works on received records alone.
        if (clear != null) clear.setEnabled(!records.isEmpty());
        MenuItem delete = menu.findItem(MENU_DELETE_ALL);
        if (delete != null) delete.setEnabled(!receivedRecords(records).isEmpty());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CLEAR_ALL) { confirmClearAll(); return true; }
        if (item.getItemId() == MENU_DELETE_ALL) { confirmDeleteAll(); return true; }
        return super.onOptionsItemSelected(item);
    }

    private void confirmClearAll() {
        // Snapshot the currently shown records and clear them by record id.
        List<TransferRecord> snapshot = new ArrayList<>(records);
        if (snapshot.isEmpty()) return;
        HistoryConfirmationDialog.show(this, R.string.sl_history_clear_all_title,
                R.string.sl_history_clear_all_message, R.string.sl_history_confirm_clear,
                () -> history.clearHistory(recordIds(snapshot)));
    }

    private void confirmDeleteAll() {
        // Deletion covers only records with direction RECEIVE, and receivedRecords already returns
        // a fresh list that serves as the snapshot.
        List<TransferRecord> snapshot = receivedRecords(records);
        if (snapshot.isEmpty()) {
            Toast.makeText(this, R.string.sl_history_no_deletable_files, Toast.LENGTH_SHORT).show();
            return;
        }
        HistoryConfirmationDialog.show(this, R.string.sl_history_delete_all_title,
                R.string.sl_history_delete_all_message, R.string.sl_history_confirm_delete,
                () -> history.deleteFiles(snapshot));
    }

    private void showSessionMenu(View anchor, HistorySessionModel.Session session) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(0, MENU_SESSION_CLEAR, 0, R.string.sl_history_clear);
        MenuItem delete = menu.getMenu().add(0, MENU_SESSION_DELETE, 1, R.string.sl_history_delete);
        // The popup's Delete item stays visible but is disabled when the session holds no received
        // records.
        delete.setEnabled(!receivedRecords(session.records).isEmpty());
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == MENU_SESSION_CLEAR) { confirmClearSession(session); return true; }
            if (item.getItemId() == MENU_SESSION_DELETE) { confirmDeleteSession(session); return true; }
            return false;
        });
        menu.show();
    }

    private void confirmClearSession(HistorySessionModel.Session session) {
        HistoryConfirmationDialog.show(this, R.string.sl_history_clear_session_title,
                R.string.sl_history_clear_session_message, R.string.sl_history_confirm_clear,
                () -> history.clearHistory(recordIds(session.records)));
    }

    private void confirmDeleteSession(HistorySessionModel.Session session) {
        // The received list is built once and used both for the empty check and in the confirm
        // callback.
        List<TransferRecord> received = receivedRecords(session.records);
        if (received.isEmpty()) {
            Toast.makeText(this, R.string.sl_history_no_deletable_files, Toast.LENGTH_SHORT).show();
            return;
        }
        HistoryConfirmationDialog.show(this, R.string.sl_history_delete_session_title,
                R.string.sl_history_delete_session_message, R.string.sl_history_confirm_delete,
                () -> history.deleteFiles(received));
    }

    private void showCategory(HistorySessionModel.Session session, HistorySessionModel.Category category) {
        // Showing a dialog fragment after the state has been saved would make the fragment
        // transaction throw, so the request is dropped instead.
        if (getSupportFragmentManager().isStateSaved()) return;
        HistorySessionDialogFragment.show(getSupportFragmentManager(), session, category);
    }

    /**
     * Ignores the tap while a dispatch is busy; otherwise it turns each record with a readable
     * regular file into a FileEntry and silently skips records with an empty path or a file that
     * is missing or unreadable.
     */
    private void sendSession(HistorySessionModel.Session session) {
        if (dispatch.isBusy()) return;
        List<FileEntry> entries = new ArrayList<>();
        try {
            for (TransferRecord record : session.records) {
                String path = HistoryFilter.path(record);
                if (path.isEmpty()) continue;
                File file = new File(path);
                if (file.isFile() && file.canRead())
                    entries.add(new FileEntry(file, HistoryFilter.displayName(record), FileEntry.kindOf(file), null, 0L));
            }
        } catch (Exception ex) {
            Toast.makeText(this, R.string.history_file_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        if (entries.isEmpty()) {
            Toast.makeText(this, R.string.history_file_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        // When begin refuses the entries nothing else happens; when it accepts them the new
        // dispatch is validated at once.
        if (dispatch.begin(entries)) validatePendingSend();
    }

    /**
     * Claims the pending dispatch, checks on the background thread that every entry can still be
     * read, then decides on the UI thread whether to launch a transfer, open the connection
     * screen, or reject the dispatch.
     */
    private void validatePendingSend() {
        if (!activityStarted || validation != null) return;
        SendDispatch.Validation claimed = dispatch.claimValidation();
        if (claimed == null) return;
        validation = claimed;
        sendValidation.execute(() -> {
            boolean success = true;
            for (FileEntry entry : claimed.entries)
                if (Thread.currentThread().isInterrupted() || !entry.isReadableSource()) { success = false; break; }
            final boolean readable = success;
            runOnUiThread(() -> {
                // The result is dropped when the activity has stopped or is going away, or when
                // the claim has been replaced or released in the meantime.
                if (!activityStarted || isFinishing() || isDestroyed() || !dispatch.isCurrent(claimed)) return;
                validation = null;
                if (!readable) { dispatch.reject(claimed); Toast.makeText(this, R.string.picker_unreadable_selection, Toast.LENGTH_SHORT).show(); return; }
                TransferSession candidate = runtime.session();
                // A connected session leads straight to the transfer screen; with no connection, a
                // first attempt opens the connection screen, while a claim already returning from
                // that screen is rejected so the loop cannot repeat.
                if (candidate != null && candidate.getState() == TransferSession.State.CONNECTED) {
                    Intent transferIntent = TransferActivity.forSession(this, candidate, HistoryCallerContext.send(callerContext.entry()));
                    // Checking that the transfer intent resolves before consume keeps the dispatch
                    // intact and rejects it when no activity can handle the intent.
                    ComponentName component = transferIntent.resolveActivity(getPackageManager());
                    if (component == null) { dispatch.reject(claimed); Toast.makeText(this, R.string.picker_connection_unavailable, Toast.LENGTH_SHORT).show(); return; }
                    // consume returns null when the claim can no longer be consumed, and then
                    // nothing is selected or launched.
                    List<FileEntry> consumed = dispatch.consume(claimed);
                    if (consumed != null) {
                        runtime.setSelectedEntries(consumed); runtime.sendSelected();
                        try { startActivityForResult(transferIntent, REQUEST_TRANSFER); }
                        catch (ActivityNotFoundException ex) { dispatch.transferReturned(); Toast.makeText(this, R.string.picker_connection_unavailable, Toast.LENGTH_SHORT).show(); }
                    }
                } else if (!claimed.returningFromConnection) openSendConnection(claimed);
                else { dispatch.reject(claimed); Toast.makeText(this, R.string.picker_connection_unavailable, Toast.LENGTH_SHORT).show(); }
            });
        });
    }

    private void openSendConnection(SendDispatch.Validation claimed) {
        // Stops when the dispatch rejects because a session became connected in the meantime, or
        // when it will not move into the waiting state.
        if (dispatch.rejectConnectionOnlyIfConnected(claimed, hasConnectedSession()) || !dispatch.awaitConnection(claimed)) return;
        // validation is cleared here so onActivityResult can claim the dispatch again after the
        // connection screen returns.
        runtime.setSelectedEntries(claimed.entries); validation = null;
        // The selection travels to the connection screen as a ticket, which is revoked if that
        // screen cannot be started.
        String ticket = SenderSelectionTicket.issue(claimed.entries);
        // The target is named by class name inside the package that holds SendPreparationActivity.
        Intent connect = new Intent().setClassName(this, SendPreparationActivity.class.getPackage().getName() + ".SendPreparationActivity")
                .putExtra("com.share.anyshare.it.extra.SENDER_SELECTION_TICKET", ticket);
        try { startActivityForResult(connect, REQUEST_CONNECTION); }
        catch (ActivityNotFoundException ex) { SenderSelectionTicket.revoke(ticket); dispatch.connectionResult(false); Toast.makeText(this, R.string.picker_connection_unavailable, Toast.LENGTH_SHORT).show(); }
    }

    private boolean hasConnectedSession() {
        TransferSession session = runtime.session();
        return session != null && session.getState() == TransferSession.State.CONNECTED;
    }

    private static List<File> sources(List<FileEntry> entries) { List<File> files = new ArrayList<>(); for (FileEntry entry : entries) files.add(entry.file); return files; }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The connection result is recorded first, so the claim made by validatePendingSend
        // straight after sees whether a connection was made.
        if (requestCode == REQUEST_CONNECTION) { dispatch.connectionResult(resultCode == RESULT_OK); validatePendingSend(); }
        else if (requestCode == REQUEST_TRANSFER) dispatch.transferReturned();
    }

    /**
     * Returns a new list of the non-null records whose direction is RECEIVE; a null source gives
     * an empty list.
     */
    private static List<TransferRecord> receivedRecords(List<TransferRecord> source) {
        List<TransferRecord> result = new ArrayList<>();
        if (source == null) return result;
        for (TransferRecord record : source)
            if (record != null && "RECEIVE".equals(record.direction))
                result.add(record);
        return result;
    }

    /**
     * Collects the non-null ids of non-null records, and HistoryRecordIds.unique handles any
     * repeats before they reach clearHistory.
     */
    private static List<String> recordIds(List<TransferRecord> source) {
        List<String> result = new ArrayList<>();
        if (source == null) return result;
        for (TransferRecord record : source)
            if (record != null && record.recordId != null) result.add(record.recordId);
        return HistoryRecordIds.unique(result);
    }

    /**
     * Gathers readable files of completed records, turns each into a content URI under this
     * package's ".share" FileProvider authority, and shares them through a chooser; the ClipData
     * carries the same URIs so the read-permission flag applies to every file.
     */
    private void shareSelection() {
        List<File> files = new ArrayList<>();
        for (TransferRecord record : records) {
            if (!"COMPLETED".equals(record.status)) continue;
            String path = HistoryFilter.path(record); if (path.isEmpty()) continue;
            File file = new File(path); if (file.isFile() && file.canRead()) files.add(file);
        }
        if (files.isEmpty()) return;
        ArrayList<Uri> uris = new ArrayList<>();
        try {
            ClipData clipData = null;
            for (File file : files) {
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".share", file);
                uris.add(uri);
                if (clipData == null) clipData = ClipData.newRawUri(file.getName(), uri); else clipData.addItem(new ClipData.Item(uri));
            }
            Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setClipData(clipData);
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        } catch (ActivityNotFoundException | IllegalArgumentException | SecurityException ex) { Toast.makeText(this, R.string.history_share_unavailable, Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Categories without their own label, such as plain files, fall through to the generic files
     * string.
     */
    private static int categoryLabel(HistorySessionModel.Category category) {
        switch (category) {
            case PHOTOS: return R.string.sl_history_photos;
            case VIDEOS: return R.string.sl_history_videos;
            case SONGS: return R.string.sl_history_songs;
            case FOLDERS: return R.string.sl_history_folders;
            default: return R.string.sl_history_files;
        }
    }

    /**
     * Same mapping as categoryLabel, but for the header icon, again falling back to the files
     * icon.
     */
    private static int categoryIcon(HistorySessionModel.Category category) {
        switch (category) {
            case PHOTOS: return R.drawable.sl_picker_tab_photo;
            case VIDEOS: return R.drawable.sl_picker_tab_video;
            case SONGS: return R.drawable.sl_picker_tab_song;
            case FOLDERS: return R.drawable.sl_picker_media_folder_icon;
            default: return R.drawable.sl_picker_tab_files;
        }
    }

    /**
     * Photos and videos get a thumbnail strip; every other category is shown as file rows.
     */
    private static boolean isMedia(HistorySessionModel.Category category) {
        return category == HistorySessionModel.Category.PHOTOS || category == HistorySessionModel.Category.VIDEOS;
    }

    /**
     * Negative sizes clamp to 0; bytes and kilobytes use whole numbers with integer division, and
     * larger sizes use one decimal, so 1536 gives "1 KB" and 1572864 gives "1.5 MB".
     */
    private static String formatBytes(long value) {
        value = Math.max(0L, value);
        if (value < 1024L) return String.format(Locale.getDefault(), "%d B", value);
        if (value < 1024L * 1024L) return String.format(Locale.getDefault(), "%d KB", value / 1024L);
        if (value < 1024L * 1024L * 1024L) return String.format(Locale.getDefault(), "%.1f MB", value / (1024.0 * 1024.0));
        return String.format(Locale.getDefault(), "%.1f GB", value / (1024.0 * 1024.0 * 1024.0));
    }

    /**
     * Holds its own copy of the slice it is given, so later changes to sessions show only after
     * replace, which rebinds every row.
     */
    private final class SessionAdapter extends RecyclerView.Adapter<SessionHolder> {
        private List<HistorySessionModel.Session> items = Collections.emptyList();
        void replace(List<HistorySessionModel.Session> values) {
            items = values == null ? Collections.emptyList() : new ArrayList<>(values);
            notifyDataSetChanged();
        }
        @Override public SessionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SessionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sl_history_session_item, parent, false));
        }
        @Override public void onBindViewHolder(SessionHolder holder, int position) {
            HistorySessionModel.Session session = items.get(position);
            // The date text and both rules beside it share one visibility, which
            // HistorySessionModel sets through showDate.
            int visibility = session.showDate ? View.VISIBLE : View.GONE;
            holder.date.setVisibility(visibility);
            holder.dateRuleStart.setVisibility(visibility);
            holder.dateRuleEnd.setVisibility(visibility);
            holder.date.setText(session.dateLabel);
            holder.direction.setText(session.isSent() ? R.string.sl_history_sent : R.string.sl_history_received);
            holder.avatar.setImageResource(session.isSent() ? R.drawable.sl_history_upload : R.drawable.sl_history_receive);
            // The plural form follows the record count; for example, 3 records totalling 2048
            // bytes use quantity 3 and the size text "2 KB".
            holder.summary.setText(getResources().getQuantityString(R.plurals.sl_history_summary, session.records.size(),
                    session.records.size(), formatBytes(session.sizeBytes())));
            holder.more.setOnClickListener(v -> showSessionMenu(v, session));
            bindCategories(holder.categories, session);
        }
        @Override public int getItemCount() { return items.size(); }
    }

    /**
     * Rebuilds a recycled card's category area from scratch; the icons of the old rows go to
     * historyIcons.clear before those rows are removed.
     */
    private void bindCategories(LinearLayout container, HistorySessionModel.Session session) {
        for (int index = 0; index < container.getChildCount(); index++) {
            ImageView icon = container.getChildAt(index).findViewById(R.id.sl_history_item_icon);
            if (icon != null) historyIcons.clear(icon);
        }
        container.removeAllViews();
        for (HistorySessionModel.Category category : session.populatedCategories()) {
            List<TransferRecord> categoryRecords = session.records(category);
            TextView header = new TextView(this);
            header.setTextAppearance(R.style.sl_history_overview_category_title);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPaddingRelative(dp(16), dp(12), dp(16), dp(8));
            header.setText(getString(R.string.sl_history_category_count, getString(categoryLabel(category)), categoryRecords.size()));
            Drawable icon = ContextCompat.getDrawable(this, categoryIcon(category));
            if (icon != null) {
                icon.setBounds(0, 0, dp(16), dp(16));
                header.setCompoundDrawablesRelative(icon, null, null, null);
                header.setCompoundDrawablePadding(dp(8));
            }
            container.addView(header);
            if (isMedia(category)) container.addView(mediaPreview(categoryRecords, session, category));
            else {
                // At most three file rows appear per category, and a "view all" button follows
                // only when there are more; 5 records give 3 rows and the button.
                int visibleCount = Math.min(3, categoryRecords.size());
                for (int i = 0; i < visibleCount; i++) container.addView(fileRow(categoryRecords.get(i), category, session, container));
                if (categoryRecords.size() > 3) {
                    TextView more = new TextView(this);
                    more.setText(R.string.sl_history_view_all);
                    more.setTextColor(ContextCompat.getColor(this, R.color.sl_history_date));
                    more.setTextSize(13);
                    more.setGravity(Gravity.CENTER);
                    more.setBackgroundResource(R.drawable.sl_history_view_more_bg);
                    // Uses the same density conversion as dp(): a 40 dp high button with 15 dp
                    // side margins and 8 dp top and bottom margins.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            Math.round(40 * getResources().getDisplayMetrics().density));
                    int side = Math.round(15 * getResources().getDisplayMetrics().density);
                    params.setMargins(side, Math.round(8 * getResources().getDisplayMetrics().density),
                            side, Math.round(8 * getResources().getDisplayMetrics().density));
                    more.setLayoutParams(params);
                    more.setOnClickListener(v -> showCategory(session, category));
                    container.addView(more);
                }
            }
        }
    }

    private View mediaPreview(List<TransferRecord> categoryRecords, HistorySessionModel.Session session,
            HistorySessionModel.Category category) {
        boolean video = category == HistorySessionModel.Category.VIDEOS;
        LinearLayout strip = new LinearLayout(this);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        int cell = getResources().getDimensionPixelSize(R.dimen.sl_history_photo_height);
        strip.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, cell));
        strip.setPaddingRelative(dp(16), 0, dp(16), 0);
        // At most four tiles are built, and the tile at index 3 carries the arrow overlay marking
        // it as the "view all" tile.
        int visible = Math.min(4, categoryRecords.size());
        for (int index = 0; index < visible; index++) {
            TransferRecord record = categoryRecords.get(index);
            boolean showAll = index == 3;
            ImageView preview = new ImageView(this);
            FrameLayout tile = new FrameLayout(this);
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(cell, cell);
            // Every tile gets an 8 dp end margin except the last, so the strip ends flush with its
            // padding.
            cellParams.setMarginEnd(index == visible - 1 ? 0 : dp(8));
            strip.addView(tile, cellParams);
            tile.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            preview.setBackgroundColor(ContextCompat.getColor(this, R.color.sl_history_card));
            File file = fileFor(record);
            // Glide loads a thumbnail only when the path is a readable regular file; otherwise a
            // centered placeholder icon is shown.
            if (file != null && file.isFile() && file.canRead()) {
                preview.setScaleType(video ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                Glide.with(this).load(file).into(preview);
                // Video tiles other than the "view all" tile get a centered play badge.
                if (video && !showAll) {
                    ImageView play = new ImageView(this);
                    play.setImageResource(R.drawable.sl_picker_tab_video);
                    play.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    tile.addView(play, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
                }
            } else {
                preview.setScaleType(ImageView.ScaleType.CENTER);
                preview.setImageResource(video ? R.mipmap.icon_video_2 : R.mipmap.img_file1);
            }
            if (showAll) {
                ImageView arrow = new ImageView(this);
                arrow.setImageResource(R.drawable.sl_picker_photo_arrow_right);
                arrow.setColorFilter(Color.WHITE);
                arrow.setBackgroundColor(0x66000000);
                arrow.setScaleType(ImageView.ScaleType.CENTER);
                arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                tile.addView(arrow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // Only the fourth video tile is described and handled as "view all"; every other tile
            // names the record and opens it through HistoryRecordLauncher.
            tile.setContentDescription(video && showAll ? getString(R.string.sl_history_view_all) : HistoryFilter.displayName(record));
            tile.setOnClickListener(video && showAll ? v -> showCategory(session, category)
                    : v -> HistoryRecordLauncher.open(this, session, record));
        }
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.addView(strip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, cell));
        return scroller;
    }

    /**
     * Converts density-independent pixels to rounded pixels; at density 2.0, dp(16) returns 32.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private View fileRow(TransferRecord record, HistorySessionModel.Category category,
                         HistorySessionModel.Session session, ViewGroup parent) {
        View row = LayoutInflater.from(this).inflate(R.layout.sl_history_file_item, parent, false);
        ImageView icon = row.findViewById(R.id.sl_history_item_icon);
        TextView name = row.findViewById(R.id.sl_history_item_name);
        TextView size = row.findViewById(R.id.sl_history_item_size);
        File file = fileFor(record);
        // Folders always get the folder icon, records without a path get a placeholder based on
        // their display name, and the rest load an icon from the local file.
        if (category == HistorySessionModel.Category.FOLDERS) icon.setImageResource(R.mipmap.img_folder);
        else if (file == null) historyIcons.bindPlaceholder(icon, HistoryFilter.displayName(record));
        else historyIcons.bindLocalFile(icon, file);
        name.setText(HistoryFilter.displayName(record)); size.setText(formatBytes(record.sizeBytes));
        // Folder rows are left without a click listener, so they open nothing.
        if (category != HistorySessionModel.Category.FOLDERS) row.setOnClickListener(v -> HistoryRecordLauncher.open(this, session, record));
        return row;
    }

    /**
     * Returns null for an empty path, so callers can tell a missing path apart from a file that is
     * missing on disk.
     */
    private static File fileFor(TransferRecord record) {
        String path = HistoryFilter.path(record); return path.isEmpty() ? null : new File(path);
    }

    /**
     * Looks up each card view once when the holder is created, so onBindViewHolder can reuse them
     * for every session it binds.
     */
    private final class SessionHolder extends RecyclerView.ViewHolder {
        final TextView date;
        final View dateRuleStart;
        final View dateRuleEnd;
        final TextView direction;
        final TextView summary;
        final ImageView avatar;
        final ImageView more;
        final LinearLayout categories;
        SessionHolder(View view) {
            super(view);
            date = view.findViewById(R.id.sl_history_date);
            dateRuleStart = view.findViewById(R.id.sl_history_date_rule_start);
            dateRuleEnd = view.findViewById(R.id.sl_history_date_rule_end);
            direction = view.findViewById(R.id.sl_history_direction);
            summary = view.findViewById(R.id.sl_history_summary);
            avatar = view.findViewById(R.id.sl_history_avatar);
            more = view.findViewById(R.id.sl_history_more);
            categories = view.findViewById(R.id.sl_history_categories);
        }
    }
}
