/*
 * Shows the current selection in a bottom sheet with a count-and-size summary, per-item remove
 * buttons and a clear-all button. refresh re-reads the selection and shows the sizes already known
 * at once. When directories need scanning, it asks SelectionSizeLoader for sizes off the UI thread
 * and applies them only if the sheet is still open and the selection is unchanged. The Host can
 * lock the selection; while it is locked, the buttons are disabled and the remove and clear
 * helpers do nothing.
 */
package com.share.anyshare.it.files.search;

import android.app.Activity;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.share.anyshare.it.R;
import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.files.FileIconLoader;
import com.share.anyshare.it.files.FileSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;

/** Owns the bottom sheet that lists and removes the selected items. */
public final class SelectionListController {
    /** Bridges selection changes back to the hosting screen. */
    public interface Host {
        /**
         * When true, remove and clear do nothing and the buttons are shown disabled.
         */
        boolean isSelectionLocked();

        /**
         * Called only after remove or clear has changed the selection.
         */
        void onSelectionChanged();
    }

    private final Activity activity;
    private final FileSelection selection;
    private final FileIconLoader icons;
    private final Host host;
    private final SelectionSizeLoader sizeLoader;

    /**
     * These four are non-null only while a dialog built by show exists; the dismiss listener and
     * close reset them.
     */
    private BottomSheetDialog dialog;
    private TextView summary;
    private View clear;
    private SelectedAdapter adapter;

    public SelectionListController(
            Activity activity,
            FileSelection selection,
            FileIconLoader icons,
            Host host
    ) {
        this.activity = activity;
        this.selection = selection;
        this.icons = icons;
        this.host = host;
        // A single daemon worker, so at most one size scan runs at a time and it does not keep the
        // process alive; results come back through runOnUiThread.
        this.sizeLoader = new SelectionSizeLoader(
                Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "sharein-selection-size");
                    thread.setDaemon(true);
                    return thread;
                }),
                activity::runOnUiThread
        );
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        // Does nothing for an empty selection, a sheet already open, or a finishing or destroyed
        // activity.
        if (selection.isEmpty() || isShowing() || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        dialog = new BottomSheetDialog(activity);
        dialog.setContentView(R.layout.selection_list_panel);
        summary = dialog.findViewById(R.id.selection_list_summary);
        clear = dialog.findViewById(R.id.selection_list_clear);
        clear.setOnClickListener(view -> clear(selection, host));
        RecyclerView recycler = dialog.findViewById(R.id.selection_list_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter = new SelectedAdapter());
        // Clearing the references here makes refresh, and any size result still in flight, return
        // early once the sheet closes.
        dialog.setOnDismissListener(ignored -> {
            sizeLoader.cancel();
            adapter = null;
            summary = null;
            clear = null;
            dialog = null;
        });
        // Sizing happens before show so that the sheet opens at its final height.
        sizeToReferencePanel(dialog);
        dialog.show();
        // refresh must come after show because it returns early unless the dialog is showing.
        refresh();
    }

    public void refresh() {
        if (selection.isEmpty()) {
            // Dismissing lets the dismiss listener cancel the size work and clear the references.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            return;
        }
        if (dialog == null || !dialog.isShowing() || adapter == null) return;
        // Known sizes are applied right away so the panel never waits on a scan; entries without a
        // size show the unknown text until the scan answers.
        List<FileEntry> entries = SelectionSizeProjection.snapshot(selection.entries());
        Map<String, Long> knownSizes = SelectionSizeProjection.knownBytes(entries);
        applyProjection(entries, knownSizes, host.isSelectionLocked());
        // With nothing to scan, a scan still running for an older selection is cancelled so that
        // its result cannot replace the current one.
        if (!SelectionSizeProjection.needsDirectoryScan(entries)) {
            sizeLoader.cancel();
            return;
        }
        sizeLoader.load(entries, (generation, latest, sizes) -> {
            // The selection may have changed while the scan ran; comparing it field by field with
            // the scanned snapshot drops results for an outdated list.
            if (dialog == null || !dialog.isShowing() || adapter == null
                    || !sameEntries(selection.entries(), latest)) return;
            applyProjection(latest, sizes, host.isSelectionLocked());
        });
    }

    /**
     * The dismiss listener does the rest of the cleanup.
     */
    public void dismiss() {
        sizeLoader.cancel();
        if (dialog != null) dialog.dismiss();
    }

    /** Dismisses the panel and shuts its size worker down. */
    public void close() {
        sizeLoader.close();
        if (dialog != null) {
            // Removing the listener first means its cleanup does not run, so the references are
            // reset here instead; the loader is already closed, so later loads return -1 and do
            // nothing.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
            adapter = null;
            summary = null;
            clear = null;
        }
    }

    private void applyProjection(
            List<FileEntry> entries,
            Map<String, Long> sizes,
            boolean locked
    ) {
        if (summary != null) {
            // One entry without a known size makes the whole total unknown rather than showing an
            // undercount.
            boolean complete = true;
            long knownTotal = 0L;
            for (FileEntry entry : entries) {
                Long size = sizes.get(entry.key);
                if (size == null) {
                    complete = false;
                } else if (Long.MAX_VALUE - knownTotal < size) {
                    knownTotal = Long.MAX_VALUE;
                } else {
                    knownTotal += size;
                }
            }
            String sizeText = complete
                    ? SelectionSizeFormatter.format(knownTotal)
                    : activity.getString(R.string.selection_list_size_unknown);
            summary.setText(activity.getString(R.string.selection_list_summary,
                    entries.size(), sizeText));
        }
        // The lock is passed in fresh on each call, so the buttons follow the host's current
        // state.
        if (clear != null) clear.setEnabled(!locked);
        if (adapter != null) adapter.replace(entries, sizes, locked);
    }

    /** Gives the sheet two thirds of the display height. */
    private void sizeToReferencePanel(BottomSheetDialog target) {
        Point point = new Point();
        //noinspection deprecation
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        // e.g. a display 2400 pixels tall gives 1600.
        int expandedHeight = (int) (point.y * 2f / 3f);
        Window window = target.getWindow();
        if (window != null) {
            // The window, the panel root and the peek height all get the same height; the peek
            // height makes the sheet open at that height rather than the default collapsed height.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, expandedHeight);
            window.setGravity(Gravity.BOTTOM);
        }
        View sheet = target.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        View panel = target.findViewById(R.id.selection_list_panel_root);
        if (panel != null) {
            ViewGroup.LayoutParams params = panel.getLayoutParams();
            params.height = expandedHeight;
            panel.setLayoutParams(params);
        }
        if (sheet != null) BottomSheetBehavior.from(sheet).setPeekHeight(expandedHeight);
    }

    /**
     * Both helpers check the lock again, so a click that lands while locked still changes nothing.
     */
    static void remove(FileSelection selection, FileEntry entry, Host host) {
        if (host.isSelectionLocked()) return;
        selection.remove(entry);
        host.onSelectionChanged();
    }

    static void clear(FileSelection selection, Host host) {
        if (host.isSelectionLocked()) return;
        selection.clear();
        host.onSelectionChanged();
    }

    /**
     * Sizes and lock state are not compared, which is why replace rebinds rows separately when
     * those change.
     */
    private static boolean sameEntry(FileEntry left, FileEntry right) {
        return left.key.equals(right.key)
                && left.name.equals(right.name)
                && left.kind == right.kind
                && left.size == right.size
                && left.modified == right.modified
                && Objects.equals(left.packageName, right.packageName)
                && left.installedAt == right.installedAt;
    }

    /**
     * Order matters: the same entries in a different order count as different.
     */
    private static boolean sameEntries(List<FileEntry> left, List<FileEntry> right) {
        if (left.size() != right.size()) return false;
        for (int index = 0; index < left.size(); index++) {
            if (!sameEntry(left.get(index), right.get(index))) return false;
        }
        return true;
    }

    private final class SelectedAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The adapter keeps its own copy of the list, plus the size map and lock state it last
         * displayed.
         */
        private final List<FileEntry> entries = new ArrayList<>();
        private Map<String, Long> sizes = Collections.emptyMap();
        private boolean locked;

        void replace(
                List<FileEntry> values,
                Map<String, Long> nextSizes,
                boolean nextLocked
        ) {
            // previous is a separate copy because entries is replaced before the diff is
            // dispatched.
            List<FileEntry> previous = new ArrayList<>(entries);
            Map<String, Long> previousSizes = sizes;
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return previous.size(); }
                @Override public int getNewListSize() { return values.size(); }
                @Override public boolean areItemsTheSame(int oldPosition, int newPosition) {
                    return previous.get(oldPosition).key
                            .equals(values.get(newPosition).key);
                }

                @Override
                public boolean areContentsTheSame(int oldPosition, int newPosition) {
                    return sameEntry(previous.get(oldPosition), values.get(newPosition));
                }
            });
            // Both flags are computed before the fields are overwritten.
            boolean lockChanged = locked != nextLocked;
            boolean sizesChanged = !previousSizes.equals(nextSizes);
            entries.clear();
            entries.addAll(values);
            sizes = nextSizes;
            locked = nextLocked;
            // The diff applies moves, inserts and removals; then, since sameEntry ignores sizes
            // and lock, every row is rebound when either changed. Example: a directory size
            // arriving changes only sizes, so only the range update shows it.
            diff.dispatchUpdatesTo(this);
            if ((lockChanged || sizesChanged) && !entries.isEmpty()) {
                notifyItemRangeChanged(0, entries.size());
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent,
                int viewType
        ) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(activity.getLayoutInflater()
                    .inflate(R.layout.selection_list_item, parent, false)) {
            };
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            FileEntry entry = entries.get(position);
            View row = holder.itemView;
            ((TextView) row.findViewById(R.id.selection_list_name)).setText(entry.name);
            Long size = sizes.get(entry.key);
            ((TextView) row.findViewById(R.id.selection_list_size)).setText(size == null
                    ? activity.getString(R.string.selection_list_size_unknown)
                    : SelectionSizeFormatter.format(size));
            ImageView icon = row.findViewById(R.id.selection_list_icon);
            icons.bind(icon, entry);
            View remove = row.findViewById(R.id.selection_list_remove);
            // Disabling reflects the lock, and remove checks it again on click.
            remove.setEnabled(!locked);
            // Appending the item name lets screen readers announce which entry each remove button
            // removes.
            remove.setContentDescription(activity.getString(
                    R.string.selection_list_remove_selection) + ": " + entry.name);
            // The listener captures this row's entry; rebinding after a change installs a new
            // listener for the row's new entry.
            remove.setOnClickListener(view ->
                    SelectionListController.remove(selection, entry, host));
        }
    }
}
