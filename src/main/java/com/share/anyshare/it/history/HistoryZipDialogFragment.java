/*
 * Shows a full-screen dialog that offers to extract a History ZIP into the receive directory, runs
 * HistoryZipExtractor on a worker thread with live progress, and ends with a per-entry result
 * list. show checks the record's file and passes its path and display name as arguments.
 * onViewCreated wires the views and observes the ExtractState LiveData of a fragment-scoped
 * ExtractViewModel, and each state is drawn by render. The phase goes from IDLE to RUNNING and
 * then to SUCCESS, PARTIAL, FAILED or CANCELLED, and both buttons act on the current phase. A
 * saved flag catches a recreation whose model no longer holds the run that had started.
 */
package com.share.anyshare.it.history;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.share.anyshare.it.ConnectionRuntime;
import com.share.anyshare.it.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Fullscreen, cancellable extraction flow for a History ZIP archive. */
public final class HistoryZipDialogFragment extends DialogFragment {
    /**
     * IDLE shows the confirmation pane, RUNNING the progress pane, and each of the other four
     * phases the result pane.
     */
    public enum Phase { IDLE, RUNNING, SUCCESS, PARTIAL, FAILED, CANCELLED }

    private static final String ARG_PATH = "path";
    private static final String ARG_NAME = "name";
    /**
     * Saved-state key telling a recreated dialog that its state had already left IDLE.
     */
    private static final String STATE_RUN_BEGUN = "run_begun";

    /**
     * Returns false without showing anything when either argument is null, the record has no path,
     * or the path is not an existing regular file. Only the absolute path string goes into the
     * arguments, so the File can be rebuilt after recreation.
     */
    public static boolean show(FragmentManager fragmentManager, TransferRecord record) {
        if (fragmentManager == null || record == null) return false;
        String path = HistoryFilter.path(record);
        File archive = path.isEmpty() ? null : new File(path);
        if (archive == null || !archive.isFile()) return false;
        HistoryZipDialogFragment dialog = new HistoryZipDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, archive.getAbsolutePath());
        args.putString(ARG_NAME, HistoryFilter.displayName(record));
        dialog.setArguments(args);
        dialog.show(fragmentManager, "sl-history-zip");
        return true;
    }

    /**
     * Obtained from a ViewModelProvider scoped to this fragment, so it survives recreation of the
     * view together with its worker and state.
     */
    private ExtractViewModel model;
    private File archive;
    private View confirm;
    private View progressPane;
    private View resultPane;
    private TextView message;
    private TextView progressText;
    private TextView resultTitle;
    private ProgressBar progress;
    private AppCompatButton primary;
    private AppCompatButton secondary;
    private RecyclerView entries;
    private EntryAdapter entryAdapter;

    /**
     * Drops the title bar; onStart then stretches the window to fill the screen.
     */
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sl_history_zip_dialog, container, false);
    }

    @Override public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        Bundle args = getArguments();
        // Missing arguments leave archive null, which startExtraction later reports as
        // ARCHIVE_UNAVAILABLE.
        String archivePath = args == null ? "" : args.getString(ARG_PATH, "");
        String archiveName = args == null ? "" : args.getString(ARG_NAME, "");
        archive = archivePath.isEmpty() ? null : new File(archivePath);

        Toolbar toolbar = root.findViewById(R.id.sl_history_zip_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_icon_back);
        toolbar.setNavigationContentDescription(R.string.sl_history_back);
        // Closing while a run is active ends it through onDestroyView, because the fragment is
        // then being removed.
        toolbar.setNavigationOnClickListener(view -> dismissAllowingStateLoss());
        confirm = root.findViewById(R.id.sl_history_zip_confirm);
        progressPane = root.findViewById(R.id.sl_history_zip_progress);
        resultPane = root.findViewById(R.id.sl_history_zip_result);
        message = root.findViewById(R.id.sl_history_zip_message);
        progressText = root.findViewById(R.id.sl_history_zip_progress_text);
        resultTitle = root.findViewById(R.id.sl_history_zip_result_title);
        progress = root.findViewById(R.id.sl_history_zip_progress_bar);
        primary = root.findViewById(R.id.sl_history_zip_primary);
        secondary = root.findViewById(R.id.sl_history_zip_secondary);
        entries = root.findViewById(R.id.sl_history_zip_entries);
        entries.setLayoutManager(new LinearLayoutManager(requireContext()));
        entryAdapter = new EntryAdapter();
        entries.setAdapter(entryAdapter);

        // Read once here and captured by the primary listener, so a run uses the receive directory
        // as it was when the view was created.
        File destination = ConnectionRuntime.get(requireContext()).receiveDirectory();
        String destinationPath = destination == null ? "" : destination.getAbsolutePath();
        message.setText(getString(R.string.sl_history_zip_confirm_message, archiveName, destinationPath));

        model = new ViewModelProvider(this).get(ExtractViewModel.class);
        // Observing with the view lifecycle owner stops updates to the old views once they are
        // destroyed.
        model.state().observe(getViewLifecycleOwner(), this::render);
        // In IDLE, or with no state yet, the button starts a run. While RUNNING it asks for
        // cancellation and disables itself until render re-enables it on the next state. In a
        // finished phase it closes the dialog.
        primary.setOnClickListener(view -> {
            ExtractState current = model.state().getValue();
            if (current == null || current.phase == Phase.IDLE) startExtraction(destination);
            else if (current.phase == Phase.RUNNING) { model.cancel(); primary.setEnabled(false); }
            else dismissAllowingStateLoss();
        });
        // In IDLE this button is labelled Cancel and simply closes the dialog.
        secondary.setOnClickListener(view -> {
            ExtractState current = model.state().getValue();
            if (current != null && current.phase == Phase.RUNNING) { model.cancel(); primary.setEnabled(false); }
            else dismissAllowingStateLoss();
        });
        // Only an IDLE state is overwritten after restore, and only when a run had begun before
        // it. A RUNNING or finished state held by the retained model is rendered as it is.
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_RUN_BEGUN)
                && (model.state().getValue() == null || model.state().getValue().phase == Phase.IDLE)) {
            // Restored without a live extraction: the earlier run was lost.
            model.interrupted();
        }
    }

    @Override public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // model is still null if the view was never created, and the flag is then false.
        ExtractState current = model == null ? null : model.state().getValue();
        outState.putBoolean(STATE_RUN_BEGUN, current != null && current.phase != Phase.IDLE);
    }

    /**
     * A missing or unreadable archive is reported before a missing destination, and the worker
     * starts only when both checks pass.
     */
    private void startExtraction(@Nullable File destination) {
        if (archive == null || !archive.isFile() || !archive.canRead()) {
            model.fail("ARCHIVE_UNAVAILABLE");
        } else if (destination == null) {
            model.fail("DESTINATION_UNAVAILABLE");
        } else {
            model.start(archive, destination);
        }
    }

    private void render(@NonNull ExtractState state) {
        confirm.setVisibility(state.phase == Phase.IDLE ? View.VISIBLE : View.GONE);
        progressPane.setVisibility(state.phase == Phase.RUNNING ? View.VISIBLE : View.GONE);
        // Only the four finished phases show the result pane.
        resultPane.setVisibility(state.phase == Phase.IDLE || state.phase == Phase.RUNNING ? View.GONE : View.VISIBLE);
        // Re-enabled on every state, so a button disabled by a cancel request works again once the
        // final state arrives.
        primary.setEnabled(true);
        if (state.phase == Phase.IDLE) {
            message.setVisibility(View.VISIBLE);
            primary.setText(R.string.sl_history_zip_extract);
            secondary.setText(R.string.sl_history_cancel);
            return;
        }
        if (state.phase == Phase.RUNNING) {
            message.setVisibility(View.GONE);
            // A total of -1 means unknown size and gives an indeterminate bar. A total of 0 keeps
            // the bar determinate but skips the update below, which also avoids dividing by zero.
            progress.setIndeterminate(state.totalBytes < 0);
            if (state.totalBytes > 0) {
                progress.setMax(1000);
                // Progress is kept in tenths of a percent, capped at 1000. For example, 3145728 of
                // 12582912 bytes gives 3145728 * 1000 / 12582912 = 250.
                progress.setProgress((int) Math.min(1000L, state.copiedBytes * 1000L / state.totalBytes));
            }
            String total = state.totalBytes < 0
                    ? getString(R.string.sl_history_unknown_size) : formatBytes(state.totalBytes);
            progressText.setText(getString(R.string.sl_history_zip_progress,
                    formatBytes(state.copiedBytes), total, state.completedEntries, state.totalEntries));
            primary.setText(R.string.sl_history_zip_cancel);
            secondary.setVisibility(View.GONE);
            return;
        }

        // Handles SUCCESS, PARTIAL, FAILED and CANCELLED; only Close stays, and it dismisses.
        message.setVisibility(View.VISIBLE);
        secondary.setVisibility(View.GONE);
        primary.setText(R.string.sl_history_close);
        resultTitle.setText(
                state.phase == Phase.SUCCESS ? R.string.sl_history_zip_success
                        : state.phase == Phase.PARTIAL ? R.string.sl_history_zip_partial
                        : state.phase == Phase.CANCELLED ? R.string.sl_history_zip_cancelled
                        : R.string.sl_history_zip_failed);
        // A cancelled run shows its fixed detail. A state without a destination, as built by fail,
        // interrupted and the worker's catch block, shows the error code. Any other state shows
        // the extraction directory path.
        message.setText(state.phase == Phase.CANCELLED
                ? getString(R.string.sl_history_zip_cancelled_detail)
                : state.destination == null ? getString(R.string.sl_history_zip_failure_detail, state.errorCode)
                : state.destination.getAbsolutePath());
        entryAdapter.replace(state.entries);
        // Cancelled results carry an empty list, so the list is hidden for them.
        entries.setVisibility(state.entries.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Applied in onStart, once the dialog's window exists, so the dialog covers the screen on
        // a white background.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override public void onDestroyView() {
        // Cancels only when the fragment is being removed, not when the view is recreated and the
        // retained model should keep working.
        if (model != null && model.isRunning() && isRemoving()) model.cancel();
        super.onDestroyView();
    }

    /**
     * Clamps negatives to 0 B. KB values are truncated to whole units, while MB and GB keep one
     * decimal: 1536 gives "1 KB" and 1572864 gives "1.5 MB".
     */
    private static String formatBytes(long value) {
        long safe = Math.max(0L, value);
        if (safe < 1024L) return String.format(Locale.getDefault(), "%d B", safe);
        if (safe < 1024L * 1024L) return String.format(Locale.getDefault(), "%d KB", safe / 1024L);
        if (safe < 1024L * 1024L * 1024L) return String.format(Locale.getDefault(), "%.1f MB", safe / 1048576.0d);
        return String.format(Locale.getDefault(), "%.1f GB", safe / 1073741824.0d);
    }

    /**
     * Owns the worker thread, the cancel flag and the state LiveData. start, fail and interrupted
     * use setValue and so run on the main thread, while the worker publishes through postValue.
     */
    public static final class ExtractViewModel extends ViewModel {
        /**
         * A single thread, so extractions never overlap and each runs off the main thread.
         */
        private final ExecutorService worker = Executors.newSingleThreadExecutor();
        private final MutableLiveData<ExtractState> state = new MutableLiveData<>(new ExtractState(Phase.IDLE));
        /**
         * Polled by the extractor through cancelled::get; setting it asks the running extraction
         * to stop.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Volatile because the worker clears it in finally while the main thread reads it.
         */
        private volatile boolean running;

        LiveData<ExtractState> state() { return state; }
        boolean isRunning() { return running; }

        void start(File archive, File destinationRoot) {
            // A second start during a run is ignored; the cancel flag is reset so an earlier
            // cancel does not end the new run.
            if (running) return;
            running = true;
            cancelled.set(false);
            state.setValue(new ExtractState(Phase.RUNNING));
            worker.execute(() -> {
                try {
                    HistoryZipExtractor.Result result = HistoryZipExtractor.extract(
                            archive, destinationRoot,
                            (copiedBytes, totalBytes, completedEntries, totalEntries) -> state.postValue(new ExtractState(
                                    Phase.RUNNING, copiedBytes, totalBytes, completedEntries, totalEntries, null,
                                    Collections.emptyList(), "")),
                            cancelled::get);
                    // Posted after every progress update, so with postValue keeping only the
                    // latest pending value the final state is the one observers end on.
                    state.postValue(resultState(result));
                } catch (RuntimeException ignored) {
                    state.postValue(new ExtractState(Phase.FAILED, 0, -1L, 0, 0, null,
                            Collections.emptyList(), "EXTRACTION_FAILED"));
                } finally { running = false; }
            });
        }

        /**
         * Has no effect unless a run is active.
         */
        void cancel() { if (running) cancelled.set(true); }
        void fail(@NonNull String code) { state.setValue(new ExtractState(Phase.FAILED, 0, -1L, 0, 0, null, Collections.emptyList(), code)); }
        void interrupted() { state.setValue(new ExtractState(Phase.FAILED, 0, -1L, 0, 0, null, Collections.emptyList(), "EXTRACTION_INTERRUPTED")); }

        /**
         * Sets the cancel flag so the extractor stops at its next check, and shutdownNow
         * interrupts the worker thread.
         */
        @Override protected void onCleared() {
            cancelled.set(true);
            worker.shutdownNow();
        }

        /**
         * A cancelled result drops counts, destination and entries, so the result pane shows only
         * the cancellation text and no list.
         */
        @NonNull static ExtractState resultState(@NonNull HistoryZipExtractor.Result result) {
            Phase phase = phaseOf(result);
            if (phase == Phase.CANCELLED) {
                return new ExtractState(phase, 0, -1L, 0, 0, null, Collections.emptyList(), result.errorCode);
            }
            return new ExtractState(phase, copiedOf(result), totalOf(result), completedOf(result),
                    result.entries.size(), result.destination, result.entries, result.errorCode);
        }

        @NonNull private static Phase phaseOf(@NonNull HistoryZipExtractor.Result result) {
            switch (result.status) {
                case SUCCESS: return Phase.SUCCESS;
                case PARTIAL: return Phase.PARTIAL;
                case CANCELLED: return Phase.CANCELLED;
                default: return Phase.FAILED;
            }
        }

        /**
         * Adds the bytes of every entry, failed ones included, and saturates at Long.MAX_VALUE
         * instead of wrapping when the sum would overflow.
         */
        private static long copiedOf(@NonNull HistoryZipExtractor.Result result) {
            long total = 0;
            for (HistoryZipExtractor.EntryResult entry : result.entries) {
                total = entry.bytes > Long.MAX_VALUE - total ? Long.MAX_VALUE : total + entry.bytes;
            }
            return total;
        }

        private static long totalOf(@NonNull HistoryZipExtractor.Result result) {
            // Only successful or partial extractions report their copied bytes as the total;
            // anything else shows an unknown total.
            return result.succeeded() || result.status == HistoryZipExtractor.Status.PARTIAL
                    ? copiedOf(result) : -1L;
        }

        private static int completedOf(@NonNull HistoryZipExtractor.Result result) {
            return result.succeededCount();
        }
    }

    /**
     * An immutable snapshot that render draws. Negative byte and entry counts are clamped to zero,
     * while totalBytes is kept as given so -1 can mean unknown size. A null error code becomes
     * empty.
     */
    public static final class ExtractState {
        public final Phase phase;
        public final long copiedBytes;
        public final long totalBytes;
        public final int completedEntries;
        public final int totalEntries;
        @Nullable public final File destination;
        @NonNull public final List<HistoryZipExtractor.EntryResult> entries;
        @NonNull public final String errorCode;

        /**
         * Leaves totalBytes at -1, so a fresh RUNNING state shows an indeterminate bar until the
         * first progress post.
         */
        ExtractState(@NonNull Phase phase) {
            this(phase, 0, -1, 0, 0, null, Collections.emptyList(), "");
        }

        private ExtractState(@NonNull Phase phase, long copiedBytes, long totalBytes,
                             int completedEntries, int totalEntries, @Nullable File destination,
                             @NonNull List<HistoryZipExtractor.EntryResult> entries,
                             @NonNull String errorCode) {
            this.phase = phase;
            this.copiedBytes = Math.max(0L, copiedBytes);
            this.totalBytes = totalBytes;
            this.completedEntries = Math.max(0, completedEntries);
            this.totalEntries = Math.max(0, totalEntries);
            this.destination = destination;
            // Copied and wrapped so that later changes to the passed list do not reach the
            // snapshot.
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
            this.errorCode = errorCode == null ? "" : errorCode;
        }
    }

    private static final class EntryAdapter extends RecyclerView.Adapter<EntryHolder> {
        private List<HistoryZipExtractor.EntryResult> items = Collections.emptyList();

        /**
         * Every old row is reported removed and every new row inserted, which is enough for a list
         * that is replaced only once per result.
         */
        void replace(@NonNull List<HistoryZipExtractor.EntryResult> next) {
            int previous = items.size();
            items = next == null ? Collections.emptyList() : new ArrayList<>(next);
            if (previous > 0) notifyItemRangeRemoved(0, previous);
            if (!items.isEmpty()) notifyItemRangeInserted(0, items.size());
        }

        @NonNull @Override public EntryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new EntryHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sl_history_zip_entry, parent, false));
        }

        @Override public void onBindViewHolder(@NonNull EntryHolder holder, int position) {
            HistoryZipExtractor.EntryResult item = items.get(position);
            holder.name.setText(item.relativePath);
            // A successful entry shows its size in the secondary colour. A failed one shows the
            // failure text with its error in the received colour.
            holder.detail.setText(item.succeeded()
                    ? formatBytes(item.bytes)
                    : holder.itemView.getContext().getString(R.string.sl_history_zip_entry_failed, item.error));
            holder.detail.setTextColor(holder.itemView.getContext().getColor(
                    item.succeeded() ? R.color.sl_history_secondary : R.color.sl_history_received));
        }

        @Override public int getItemCount() { return items.size(); }
    }

    private static final class EntryHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView detail;

        EntryHolder(@NonNull View view) {
            super(view);
            name = view.findViewById(R.id.sl_history_zip_entry_name);
            detail = view.findViewById(R.id.sl_history_zip_entry_detail);
        }
    }
}
