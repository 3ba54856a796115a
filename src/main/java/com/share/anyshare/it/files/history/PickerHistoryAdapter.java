/*
 * Shows the day headers and file rows built by PickerHistoryModel in a RecyclerView, and turns
 * taps on them into FileSelection changes. replace() diffs the new item list against the held one
 * using string identity and content keys, then swaps the list and sends the diff to the view.
 * Every bind reads the Host lock state, and click handlers read it again when tapped. While
 * locked, a click only resets the checkbox to the selection state. Toggles are reported through
 * Host.onSelectionChanged and do not rebind other rows here, so a header's check state only
 * follows after a later rebind such as selectionChanged().
 */
package com.share.anyshare.it.files.history;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.share.anyshare.it.R;
import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.files.FileIconLoader;
import com.share.anyshare.it.files.FileSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Date rows followed by compact, selectable History files. */
public final class PickerHistoryAdapter extends RecyclerView.Adapter<PickerHistoryAdapter.Holder> {
    /**
     * Callbacks the adapter polls for the selection lock, and calls after a toggle or after a tap
     * on a row whose file is unavailable.
     */
    public interface Host {
        boolean isSelectionLocked();
        void onSelectionChanged();
        void onUnavailableSelected();
    }

    /**
     * View type values returned by getItemViewType; onCreateViewHolder uses them to pick the
     * layout.
     */
    private static final int HEADER = 0, ROW = 1;
    private final Context context;
    private final FileSelection selection;
    private final FileIconLoader icons;
    private final Host host;
    /**
     * Current list that adapter positions index into; only replace() changes it.
     */
    private final List<PickerHistoryModel.Item> items = new ArrayList<>();

    public PickerHistoryAdapter(Context context, FileSelection selection,
                                FileIconLoader icons, Host host) {
        this.context = context; this.selection = selection; this.icons = icons; this.host = host;
    }

    /**
     * A null argument clears the list. Both lists are copied, so the diff compares fixed snapshots
     * that later changes to the caller's list cannot affect.
     */
    public void replace(List<PickerHistoryModel.Item> values) {
        List<PickerHistoryModel.Item> next = values == null
                ? Collections.emptyList() : new ArrayList<>(values);
        List<PickerHistoryModel.Item> previous = new ArrayList<>(items);
        DiffUtil.DiffResult result =
                DiffUtil.calculateDiff(new DiffUtil.Callback() {
                    public int getOldListSize() { return previous.size(); }
                    public int getNewListSize() { return next.size(); }
                    // Headers match by day start and rows by record id, so a header never matches
                    // a row, and a row keeps its identity when its name or availability changes.
                    public boolean areItemsTheSame(int oldPosition, int newPosition) {
                        return identity(previous.get(oldPosition))
                                .equals(identity(next.get(newPosition)));
                    }
                    // Differing content strings make DiffUtil rebind the row in place. For
                    // example, a row whose file became unreadable flips selectable() from true to
                    // false and is redrawn as unavailable.
                    public boolean areContentsTheSame(int oldPosition, int newPosition) {
                        return content(previous.get(oldPosition))
                                .equals(content(next.get(newPosition)));
                    }
                });
        // The list is swapped before dispatching, so rebinds triggered by the diff read the new
        // items.
        items.clear(); items.addAll(next); result.dispatchUpdatesTo(this);
    }

    public void selectionChanged() {
        // Rebinds every row so checkbox state follows the current selection.
        notifyItemRangeChanged(0, items.size());
    }

    @Override public int getItemCount() { return items.size(); }
    @Override public int getItemViewType(int position) {
        return items.get(position) instanceof PickerHistoryModel.Header ? HEADER : ROW;
    }

    @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        int layout = type == HEADER ? R.layout.sl_picker_history_header : R.layout.sl_picker_history_row;
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override public void onBindViewHolder(@NonNull Holder holder, int position) {
        PickerHistoryModel.Item item = items.get(position);
        // Any item that is not a Header is cast to Row, so those two are the only item kinds this
        // adapter can bind.
        if (item instanceof PickerHistoryModel.Header) bindHeader(holder, (PickerHistoryModel.Header) item);
        else bindRow(holder, ((PickerHistoryModel.Row) item).entry);
    }

    /**
     * The header checkbox selects or clears the whole day. The list of readable files is taken
     * once at bind time and captured by the click listener.
     */
    private void bindHeader(Holder holder, PickerHistoryModel.Header item) {
        holder.date.setVisibility(View.VISIBLE);
        holder.date.setText(item.label);
        holder.select.setVisibility(View.VISIBLE);
        List<FileEntry> files = item.selectableFiles();
        // Clearing any checked-change listener first keeps the programmatic setChecked below from
        // firing it.
        holder.select.setOnCheckedChangeListener(null);
        // Checked only when the day has at least one readable file and all of them are selected.
        holder.select.setChecked(!files.isEmpty() && selection.allSelected(files));
        holder.select.setEnabled(!host.isSelectionLocked() && !files.isEmpty());
        holder.select.setOnClickListener(v -> {
            // The tap has already flipped the checkbox on screen, so when locked or empty it is
            // set back to the selection state.
            if (host.isSelectionLocked() || files.isEmpty()) {
                holder.select.setChecked(!files.isEmpty() && selection.allSelected(files)); return;
            }
            selection.toggleGroup(files); host.onSelectionChanged();
        });
        // Tapping the header area outside the checkbox does nothing.
        holder.itemView.setOnClickListener(null);
    }

    private void bindRow(Holder holder, PickerHistoryModel.Entry item) {
        holder.date.setVisibility(View.GONE);
        holder.select.setVisibility(View.VISIBLE);
        holder.title.setText(item.displayName);
        String size = Formatter.formatShortFileSize(context, item.sizeBytes);
        // Rows without a readable file show the formatted size inside the unavailable string
        // resource instead of the bare size.
        holder.size.setText(item.selectable() ? size : context.getString(R.string.sl_picker_history_unavailable, size));
        // With no readable file, the icon comes from the display name alone.
        if (item.file == null) holder.icon.setImageResource(FileIconLoader.fallbackIcon(item.displayName));
        else icons.bind(holder.icon, item.file);
        holder.select.setChecked(item.selectable() && selection.contains(item.file));
        holder.select.setEnabled(item.selectable() && !host.isSelectionLocked());
        holder.select.setContentDescription(item.displayName);
        // Unavailable rows get no checkbox click listener, and their checkbox is disabled above.
        holder.select.setOnClickListener(item.selectable() ? v -> {
            if (host.isSelectionLocked()) { holder.select.setChecked(selection.contains(item.file)); return; }
            selection.toggle(item.file); host.onSelectionChanged();
        } : null);
        holder.itemView.setContentDescription(item.displayName);
        // A tap on the whole row behaves like the checkbox for available files. It reports
        // unavailable files to the host, and while locked it only restores the checkbox.
        holder.itemView.setOnClickListener(v -> {
            if (!item.selectable()) { host.onUnavailableSelected(); return; }
            if (host.isSelectionLocked()) { holder.select.setChecked(selection.contains(item.file)); return; }
            selection.toggle(item.file); host.onSelectionChanged();
        });
    }

    /**
     * Keys have the form "header:" plus the day start, or "row:" plus the record id, which keeps
     * the two kinds from colliding.
     */
    private static String identity(PickerHistoryModel.Item item) {
        return item instanceof PickerHistoryModel.Header
                ? "header:" + ((PickerHistoryModel.Header) item).dayStartMs
                : "row:" + ((PickerHistoryModel.Row) item).entry.record.recordId;
    }
    private static String content(PickerHistoryModel.Item item) {
        if (item instanceof PickerHistoryModel.Header) {
            PickerHistoryModel.Header h = (PickerHistoryModel.Header) item;
            // The header key includes the readable file list through its string form, so any
            // change in which files of the day are readable rebinds the header.
            return h.label + ":" + h.entries.size() + ":" + h.selectableFiles();
        }
        PickerHistoryModel.Entry e = ((PickerHistoryModel.Row) item).entry;
        return e.record.recordId + ":" + e.displayName + ":" + e.sizeBytes + ":" + e.selectable();
    }

    /**
     * One holder serves both layouts. Rows use all five views and headers use date and select, so
     * each layout must contain the ids that its bind method touches.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final TextView date, title, size; final CheckBox select; final ImageView icon;
        Holder(@NonNull View v) {
            super(v); date = v.findViewById(R.id.sl_picker_history_date);
            select = v.findViewById(R.id.sl_picker_history_select);
            icon = v.findViewById(R.id.sl_picker_history_icon);
            title = v.findViewById(R.id.sl_picker_history_name);
            size = v.findViewById(R.id.sl_picker_history_size);
        }
    }
}
