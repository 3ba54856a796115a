/*
 * Lets the user search a file index, toggle entries in a shared selection and close the screen
 * with a send result. onCreate builds the views and starts loadIndex, which runs the index source
 * on a worker thread and posts each snapshot back to the main thread. Each edit goes through
 * scheduleSearch, which waits out a debounce delay, filters a copy of the index on a worker and
 * posts the result back; searchGeneration discards any result that a newer edit, a clear or
 * onDestroy has made stale. render merges the index and filter problems into the title, loading
 * spinner, empty view and list.
 */
package com.share.anyshare.it;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.files.FileIconLoader;
import com.share.anyshare.it.files.FileRepository;
import com.share.anyshare.it.files.FileSelection;
import com.share.anyshare.it.files.search.FileSelectionSession;
import com.share.anyshare.it.files.search.SearchIndexLoader;
import com.share.anyshare.it.files.search.SearchPresentation;
import com.share.anyshare.it.files.search.SearchQuery;
import com.share.anyshare.it.files.search.SelectionListController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

public final class SearchActivity extends BaseActivity {
    /**
     * Set to true in the RESULT_OK intent built by finishForSend, so the caller can tell a send
     * request from a plain back navigation.
     */
    public static final String EXTRA_SEND = "search_send";
    /**
     * Each edit removes and reposts the delayed search, so typing "abc" quickly runs one filter
     * for "abc" rather than three.
     */
    static final long SEARCH_DEBOUNCE_MILLIS = 300L;

    /**
     * Not final and package-visible, so another source can be assigned before onCreate calls
     * loadIndex. The listener may be called on any thread, because every snapshot is reposted to
     * the main handler.
     */
    IndexSource indexSource = SearchIndexLoader::load;

    /**
     * The activity accepts any number of listener calls, and each snapshot replaces the whole
     * index.
     */
    interface IndexSource {
        void load(Context context, Consumer<SearchIndexLoader.Snapshot> listener);
    }

    private static final class Row {
        final FileEntry entry;

        private Row(FileEntry entry) { this.entry = entry; }

        static Row entry(FileEntry entry) { return new Row(entry); }
    }

    /**
     * With two threads, a filter task can run while the index load still holds the other thread.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Read and written only on the main thread; filter tasks work on a copy taken in
     * executeScheduledSearch.
     */
    private final List<FileEntry> index = new ArrayList<>();
    /**
     * A single Runnable instance is kept so removeCallbacks can find and drop the pending post. A
     * new method reference on each call would not match it.
     */
    private final Runnable debouncedSearch = this::executeScheduledSearch;

    private FileSelection selection;
    private FileIconLoader icons;
    private SelectionListController selectedList;
    private SearchAdapter adapter;
    private EditText input;
    private View clear;
    private TextView resultTitle;
    private View loading;
    private View empty;
    private TextView selectedButton;
    private TextView sendButton;
    private Future<?> loadTask;
    private Future<?> filterTask;
    private SearchQuery.Result current = emptyResult();
    /**
     * True while the input holds text; render uses it to choose between the spinner and the empty
     * view.
     */
    private boolean hasSearched;
    private boolean indexLoaded;
    /**
     * Taken from the latest snapshot. While it is false, an empty result shows the spinner instead
     * of "no results".
     */
    private boolean indexComplete;
    private String latestQuery = "";
    /**
     * Bumped by every schedule, cancel and onDestroy. A filter result is applied only if this
     * value still equals the one captured when its task was submitted.
     */
    private int searchGeneration;
    private FileRepository.Problem indexProblem = FileRepository.Problem.NONE;
    /**
     * Set by filter tasks. render prefers it over indexProblem whenever it is not NONE.
     */
    private FileRepository.Problem filterProblem = FileRepository.Problem.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selection = FileSelectionSession.get();
        icons = new FileIconLoader(this);
        selectedList = new SelectionListController(this, selection, icons,
                new SelectionListController.Host() {
                    @Override
                    public void onSelectionChanged() {
                        updateSelection();
                    }

                    @Override
                    public boolean isSelectionLocked() {
                        // The selection is never locked on this screen.
                        return false;
                    }
                });
        setContentView(R.layout.sl_search_activity);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first closes an open selected-items list and only finishes the activity
                // when no list is showing.
                if (selectedList != null && selectedList.isShowing()) {
                    selectedList.dismiss();
                    return;
                }
                finish();
            }
        });
        findViewById(R.id.sl_search_back).setOnClickListener(view -> finish());

        input = findViewById(R.id.sl_search_input);
        clear = findViewById(R.id.sl_search_clear);
        resultTitle = findViewById(R.id.sl_search_result_title);
        loading = findViewById(R.id.sl_search_loading);
        empty = findViewById(R.id.sl_search_empty);
        selectedButton = findViewById(R.id.sl_search_selected);
        sendButton = findViewById(R.id.sl_search_send);
        ((TextView) empty.findViewById(R.id.sl_search_empty_hint)).setText(R.string.sl_search_no_results);

        RecyclerView recycler = findViewById(R.id.sl_search_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SearchAdapter();
        recycler.setAdapter(adapter);

        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String query = s == null ? "" : s.toString();
                clear.setVisibility(TextUtils.isEmpty(query) ? View.GONE : View.VISIBLE);
                // Clearing the text cancels any pending or running filter and shows the initial
                // state, with no spinner and no empty view.
                if (TextUtils.isEmpty(query)) {
                    cancelPendingSearch();
                    hasSearched = false;
                    filterProblem = FileRepository.Problem.NONE;
                    current = emptyResult();
                    render(current);
                    return;
                }
                hasSearched = true;
                // Results are cleared and the spinner is shown at once, before the debounce delay
                // ends.
                showPendingQuery();
                scheduleSearch(query);
            }
        });
        input.requestFocus();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        clear.setOnClickListener(view -> input.setText(""));

        selectedButton.setOnClickListener(view -> showSelected());
        sendButton.setOnClickListener(view -> finishForSend());

        // The selection buttons and the empty state are drawn before the index starts loading.
        updateSelection();
        render(current);
        loadIndex();
    }

    private void loadIndex() {
        loadTask = workers.submit(() -> {
            try {
                indexSource.load(this,
                        snapshot -> main.post(() -> acceptIndexSnapshot(snapshot)));
            } catch (RuntimeException exception) {
                main.post(() -> acceptIndexSnapshot(new SearchIndexLoader.Snapshot(
                        index, FileRepository.Problem.READ_FAILED)));
            }
        });
    }

    private void acceptIndexSnapshot(SearchIndexLoader.Snapshot snapshot) {
        // Snapshots that arrive after the activity begins to close are ignored.
        if (isFinishing() || isDestroyed()) return;
        index.clear();
        index.addAll(snapshot.entries);
        indexProblem = snapshot.problem;
        indexLoaded = true;
        indexComplete = snapshot.complete;
        // The query is re-read from the input, because text typed before the first snapshot was
        // held back by scheduleSearch until indexLoaded became true.
        latestQuery = input.getText().toString();
        if (latestQuery.isEmpty()) {
            current = emptyResult();
            render(current);
        } else {
            scheduleSearch(latestQuery);
        }
    }

    private void scheduleSearch(String query) {
        latestQuery = query;
        // Bumping the generation before cancelling means a filter already past cancellation still
        // has its posted result dropped.
        searchGeneration++;
        main.removeCallbacks(debouncedSearch);
        if (filterTask != null) filterTask.cancel(true);
        // Nothing is posted until the index exists or while the query is empty;
        // acceptIndexSnapshot reschedules the search later.
        if (!indexLoaded || query.isEmpty()) return;
        main.postDelayed(debouncedSearch, SEARCH_DEBOUNCE_MILLIS);
    }

    private void executeScheduledSearch() {
        String query = latestQuery;
        // Skips the run if the input changed after scheduling, since a newer schedule will follow.
        if (query.isEmpty() || !query.contentEquals(input.getText())) return;
        int generation = searchGeneration;
        // The filter thread gets its own copy, so a snapshot that replaces index on the main
        // thread cannot change the list while it is being searched.
        List<FileEntry> snapshot = new ArrayList<>(index);
        filterTask = workers.submit(() -> {
            SearchQuery.Result result;
            FileRepository.Problem problem = FileRepository.Problem.NONE;
            try {
                result = SearchQuery.search(snapshot, query);
            } catch (RuntimeException exception) {
                result = emptyResult();
                problem = FileRepository.Problem.READ_FAILED;
            }
            SearchQuery.Result finalResult = result;
            FileRepository.Problem finalProblem = problem;
            main.post(() -> {
                // Drops the result if the screen is closing or a newer edit bumped the generation.
                // For example, an edit at generation 3 that finishes after the user typed again
                // (generation 4) is discarded.
                if (isFinishing() || isDestroyed() || generation != searchGeneration) return;
                current = finalResult;
                filterProblem = finalProblem;
                render(current);
            });
        });
    }

    private void cancelPendingSearch() {
        latestQuery = "";
        searchGeneration++;
        main.removeCallbacks(debouncedSearch);
        if (filterTask != null) filterTask.cancel(true);
    }

    /**
     * Resets filterProblem so an earlier search failure does not linger while the new query waits.
     */
    private void showPendingQuery() {
        filterProblem = FileRepository.Problem.NONE;
        current = emptyResult();
        adapter.replace(current);
        resultTitle.setText(searchTitle(0));
        loading.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
    }

    private void render(SearchQuery.Result result) {
        // Shows the spinner only when a search is active, the index is still incomplete and
        // nothing matched yet. A partial index with no matches therefore shows loading rather than
        // "no results".
        boolean showLoading = hasSearched && !indexComplete && result.isEmpty();
        loading.setVisibility(showLoading ? View.VISIBLE : View.GONE);
        FileRepository.Problem problem = filterProblem == FileRepository.Problem.NONE
                ? indexProblem : filterProblem;
        int problemMessage = problemMessage(problem);
        resultTitle.setText(searchTitle(result.total));
        int statusMessage = statusLabel(problem);
        // Screen readers hear the title followed by the status label, for example the count title
        // plus the partial-access status.
        resultTitle.setContentDescription(statusMessage == 0
                ? resultTitle.getText()
                : resultTitle.getText() + ", " + getString(statusMessage));
        SearchPresentation.EmptyState state = showLoading
                ? SearchPresentation.EmptyState.HIDDEN
                : SearchPresentation.emptyState(
                result.isEmpty(), hasSearched, problem != FileRepository.Problem.NONE);
        // While the spinner is shown the empty view is always hidden; otherwise SearchPresentation
        // decides from emptiness, search state and whether a problem exists.
        empty.setVisibility(state == SearchPresentation.EmptyState.HIDDEN ? View.GONE : View.VISIBLE);
        if (state != SearchPresentation.EmptyState.HIDDEN) {
            TextView hint = empty.findViewById(R.id.sl_search_empty_hint);
            hint.setText(problemMessage == 0 ? R.string.sl_search_no_results : problemMessage);
        }
        adapter.replace(result);
        updateSelection();
    }

    /**
     * READ_FAILED gets two messages: a failed filter shows the search-failed text, and a failed
     * index read shows the picker read-failed text. Problem states without a message return 0.
     */
    private int problemMessage(FileRepository.Problem problem) {
        if (problem == FileRepository.Problem.ACCESS_DENIED) return R.string._sd_permission;
        if (problem == FileRepository.Problem.READ_FAILED
                && filterProblem == FileRepository.Problem.READ_FAILED) {
            return R.string.sl_search_failed;
        }
        if (problem == FileRepository.Problem.READ_FAILED) return R.string.picker_read_failed;
        if (problem == FileRepository.Problem.PARTIAL_ACCESS) {
            return R.string.picker_partial_access;
        }
        return 0;
    }

    /**
     * Returns 0 for NONE, and render then uses the plain title as the description.
     */
    private int statusLabel(FileRepository.Problem problem) {
        if (problem == FileRepository.Problem.ACCESS_DENIED) return R.string.search_status_denied;
        if (problem == FileRepository.Problem.READ_FAILED) return R.string.search_status_failed;
        if (problem == FileRepository.Problem.PARTIAL_ACCESS) return R.string.search_status_partial;
        return 0;
    }

    private String searchTitle(int count) {
        return getString(R.string.search_all_files_count,
                getString(R.string.sl_picker_files), count);
    }

    /**
     * The null checks let this run from callbacks that may fire before the adapter or selectedList
     * exist.
     */
    private void updateSelection() {
        boolean empty = selection.isEmpty();
        int color = ContextCompat.getColor(this,
                empty ? R.color.sl_picker_unsend : R.color.sl_picker_blue);
        selectedButton.setText(getString(R.string._selected, selection.size()));
        selectedButton.setTextColor(color);
        selectedButton.setCompoundDrawablesRelativeWithIntrinsicBounds(empty
                ? R.drawable.sl_picker_icon_select
                : R.drawable.sl_picker_icon_selected, 0, 0, 0);
        selectedButton.setEnabled(!empty);
        sendButton.setText(R.string.sl_picker_send);
        sendButton.setEnabled(!empty);
        sendButton.setBackgroundResource(empty
                ? R.drawable.sl_picker_bg_unsend
                : R.drawable.sl_picker_bg_send);
        // Rebinds every row so checkboxes match selection changes made elsewhere, such as removals
        // in the selected-items list.
        if (adapter != null) adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        if (selectedList != null) selectedList.refresh();
    }

    private void finishForSend() {
        Intent result = new Intent();
        result.putExtra(EXTRA_SEND, true);
        setResult(RESULT_OK, result);
        finish();
    }

    private void showSelected() {
        selectedList.show();
    }

    /**
     * Searching an empty list with an empty query yields a zero-total result that render and
     * replace treat as "nothing to show".
     */
    private static SearchQuery.Result emptyResult() {
        return SearchQuery.search(Collections.emptyList(), "");
    }

    /**
     * Maps the entry kind to a search group and then to its label. Any kind other than the four
     * listed falls to the files group.
     */
    private int groupTitle(FileEntry entry) {
        SearchQuery.Group group;
        switch (entry.kind) {
            case APP: group = SearchQuery.Group.APPS; break;
            case VIDEO: group = SearchQuery.Group.VIDEOS; break;
            case PHOTO: group = SearchQuery.Group.PHOTOS; break;
            case SONG: group = SearchQuery.Group.SONGS; break;
            default: group = SearchQuery.Group.FILES; break;
        }
        switch (group) {
            case APPS: return R.string.apps;
            case VIDEOS: return R.string.videos;
            case PHOTOS: return R.string.photos;
            case SONGS: return R.string.songs;
            case CONTACTS: return R.string.contacts;
            default: return R.string.files;
        }
    }

    private final class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Row> rows = new ArrayList<>();

        /**
         * The diff matches rows by key and compares content with sameEntry, so an unchanged row
         * keeps its view while an edited entry with the same key is rebound.
         */
        void replace(SearchQuery.Result result) {
            List<Row> previous = new ArrayList<>(rows);
            List<Row> next = new ArrayList<>();
            for (FileEntry entry : result.entries()) next.add(Row.entry(entry));
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return previous.size(); }
                @Override public int getNewListSize() { return next.size(); }
                @Override public boolean areItemsTheSame(int oldPos, int newPos) {
                    Row oldRow = previous.get(oldPos);
                    Row newRow = next.get(newPos);
                    return oldRow.entry.key.equals(newRow.entry.key);
                }
                @Override public boolean areContentsTheSame(int oldPos, int newPos) {
                    Row oldRow = previous.get(oldPos);
                    Row newRow = next.get(newPos);
                    return sameEntry(oldRow.entry, newRow.entry);
                }
            });
            // Rows are swapped before dispatch because dispatchUpdatesTo makes the RecyclerView
            // query the adapter at once.
            rows.clear();
            rows.addAll(next);
            diff.dispatchUpdatesTo(this);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater()
                    .inflate(R.layout.sl_search_result_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Row row = rows.get(position);
            View view = holder.itemView;
            FileEntry entry = row.entry;
            TextView name = view.findViewById(R.id.sl_search_result_name);
            name.setText(entry.name);
            ((TextView) view.findViewById(R.id.sl_search_result_detail)).setText(
                    entry.kind == FileEntry.Kind.APP
                            ? getString(R.string.picker_app_size_mb, entry.size / 1048576.0)
                            : Formatter.formatShortFileSize(SearchActivity.this, entry.size));
            icons.bind((ImageView) view.findViewById(R.id.sl_search_result_icon), entry);
            CheckBox checkBox = view.findViewById(R.id.sl_search_result_select);
            checkBox.setContentDescription(entry.name + ", "
                    + getString(groupTitle(entry)));
            // A recycled checkbox may still carry a listener, so it is cleared before setChecked.
            // Toggling is then handled only by the click listeners below.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(selection.contains(entry));
            // Tapping the checkbox or the whole row toggles the same entry and refreshes the
            // buttons and every row.
            checkBox.setOnClickListener(click -> {
                selection.toggle(entry);
                updateSelection();
            });
            view.setOnClickListener(click -> {
                selection.toggle(entry);
                updateSelection();
            });
        }
    }

    /**
     * Compares every shown field; packageName and detail go through Objects.equals because either
     * may be null.
     */
    private static boolean sameEntry(FileEntry left, FileEntry right) {
        return left.key.equals(right.key)
                && left.name.equals(right.name)
                && left.kind == right.kind
                && left.size == right.size
                && left.modified == right.modified
                && Objects.equals(left.packageName, right.packageName)
                && Objects.equals(left.detail, right.detail)
                && left.installedAt == right.installedAt;
    }

    /**
     * On API 28 and lower, focus is requested again after 500 ms, on top of the request already
     * made in onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT <= 28) {
            input.postDelayed(() -> input.requestFocus(), 500);
        }
    }

    @Override
    protected void onDestroy() {
        // Bumping the generation makes any result already posted to the handler return without
        // touching the views.
        searchGeneration++;
        main.removeCallbacks(debouncedSearch);
        if (loadTask != null) loadTask.cancel(true);
        if (filterTask != null) filterTask.cancel(true);
        // shutdownNow interrupts running workers after their futures are cancelled, so no new task
        // can start on this activity.
        workers.shutdownNow();
        if (selectedList != null) selectedList.close();
        if (icons != null) icons.close();
        super.onDestroy();
    }

    @Override
    protected boolean avoidKeyboardOverlap() {
        return true;
    }
}
