/*
 * Renders a file-transfer screen from Snapshot values. The constructor wires both action buttons
 * to one runnable and adjusts layout once. Each render call updates the toolbar, the stats pane
 * and the animation, then passes the previous and new snapshot to the row adapter so it notifies
 * only what changed. The adapter shows a header at position 0 followed by one item per snapshot
 * row. Header and rows all read the shared snapshot field during binding and clicks. File rows
 * load icons through a FileIconLoader that close releases, and send open and cancel clicks to
 * optional callbacks.
 */
package com.share.anyshare.it.shareit;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.share.anyshare.it.R;
import com.share.anyshare.it.files.FileIconLoader;
import com.share.anyshare.it.shareit.ShareitTransferState.Phase;
import com.share.anyshare.it.shareit.ShareitTransferState.Row;
import com.share.anyshare.it.shareit.ShareitTransferState.Snapshot;
import com.share.anyshare.it.shareit.ShareitTransferState.Status;
import com.share.anyshare.it.transferui.TransferResultFormatter;

import java.io.File;
import java.text.NumberFormat;
import java.util.Objects;

public final class ShareitTransferScreen {
    private final View root;
    private final Rows adapter = new Rows();
    private final FileIconLoader icons;
    private final Consumer<String> cancelRecord;
    private final Consumer<File> openFile;
    /**
     * Null until the first render, and the adapter reports zero items while it is null. Holders
     * read it at bind time and again inside click handlers, so a click is checked against the
     * latest snapshot rather than the one the row was bound with.
     */
    private Snapshot snapshot;

    /**
     * Passes no per-file cancel and no open callback, so no cancel button is ever shown and no row
     * is clickable.
     */
    public ShareitTransferScreen(View root, Runnable cancelOrFinish) {
        this(root, cancelOrFinish, null);
    }

    public ShareitTransferScreen(View root, Runnable cancelOrFinish, Consumer<String> cancelRecord) {
        this(root, cancelOrFinish, cancelRecord, null);
    }

    /**
     * cancelRecord and openFile may be null; a null cancelRecord hides every row's cancel button
     * and a null openFile leaves every row unclickable. The close and send-more buttons both run
     * cancelOrFinish, and render only changes their label between cancel and done.
     */
    public ShareitTransferScreen(
            View root,
            Runnable cancelOrFinish,
            Consumer<String> cancelRecord,
            Consumer<File> openFile
    ) {
        this.root = root;
        this.cancelRecord = cancelRecord;
        this.openFile = openFile;
        this.icons = new FileIconLoader(root.getContext());
        root.findViewById(R.id.sl_transfer_close).setOnClickListener(view -> cancelOrFinish.run());
        root.findViewById(R.id.sl_transfer_send_more).setOnClickListener(view -> cancelOrFinish.run());
        text(root, R.id.sl_transfer_speed_label).setText(R.string.sl_shareit_total_size);
        text(root, R.id.sl_transfer_time_unit_total).setText(R.string.transfer_complete_files);
        // Adds a top margin to the two stats texts; the cast requires their parent to be a
        // ConstraintLayout and throws a ClassCastException otherwise.
        int gap = root.getResources().getDimensionPixelSize(R.dimen.sl_transfer_8dp);
        for (int id : new int[]{R.id.sl_transfer_transferred_size, R.id.sl_transfer_time_remain}) {
            TextView textView = text(root, id);
            ConstraintLayout.LayoutParams params =
                    (ConstraintLayout.LayoutParams) textView.getLayoutParams();
            params.topMargin = gap;
            textView.setLayoutParams(params);
        }
        RecyclerView rows = root.findViewById(R.id.sl_transfer_recyclerview);
        rows.setLayoutManager(new LinearLayoutManager(root.getContext()));
        // Without an item animator, frequent notifyItemChanged calls during progress redraw rows
        // in place with no change animation.
        rows.setItemAnimator(null);
        rows.setAdapter(adapter);
    }

    /**
     * Call once the screen is discarded, since holders bind icons through this loader.
     */
    public void close() {
        icons.close();
    }

    public void render(Snapshot value) {
        Snapshot old = snapshot;
        snapshot = value;
        boolean terminal = terminal(value.phase);
        Context context = root.getContext();
        text(root, R.id.sl_transfer_toolbar_title).setText(phaseTitle(value.phase));
        int actionText = terminal ? R.string.history_done : R.string.cancel;
        text(root, R.id.sl_transfer_send_more).setText(actionText);
        root.findViewById(R.id.sl_transfer_close).setContentDescription(context.getString(actionText));
        // screenHeightDp is 0 when the height is undefined, so that case never counts as small.
        // Example: a running transfer on a 400dp-high screen is compact, which hides the progress
        // pane and shows the completion background.
        int height = root.getResources().getConfiguration().screenHeightDp;
        boolean compact = terminal || (height > 0 && height < 480);
        root.findViewById(R.id.sl_transfer_progress_pane)
                .setVisibility(compact ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.sl_transfer_complete_bg)
                .setVisibility(compact ? View.VISIBLE : View.GONE);
        String bytes = TransferResultFormatter.formatBytes(value.bytes);
        if (compact) {
            // Counts rows that finished successfully, so with 3 of 5 rows complete the position
            // string is formatted with 3 and 5.
            int count = 0;
            for (Row row : value.rows) if (row.status == Status.COMPLETE) count++;
            text(root, R.id.sl_transfer_completed_size).setText(bytes);
            text(root, R.id.sl_transfer_time_total).setText(context.getString(
                    R.string.sl_history_preview_position,
                    count,
                    value.rows.size()
            ));
        } else {
            text(root, R.id.sl_transfer_transferred_size).setText(bytes);
            // With no rows yet, the total is shown as unknown; otherwise it shows the formatted
            // total size next to the transferred bytes.
            text(root, R.id.sl_transfer_time_remain).setText(value.rows.isEmpty()
                    ? context.getString(R.string.sl_transfer_unknown_rate)
                    : TransferResultFormatter.formatBytes(value.total));
        }
        ImageView animation = root.findViewById(R.id.sl_transfer_animation);
        // Only an AnimationDrawable is driven. It is stopped in compact mode and started only when
        // idle, so repeated renders do not restart it.
        if (animation.getDrawable() instanceof AnimationDrawable) {
            AnimationDrawable drawable = (AnimationDrawable) animation.getDrawable();
            if (compact) drawable.stop();
            else if (!drawable.isRunning()) drawable.start();
        }
        // Runs after snapshot is assigned because the notifications lead to binds that read the
        // field. Passing old lets the adapter compare both states.
        adapter.update(old, value);
    }

    private final class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            // One header plus one item per row, so 4 rows give 5 items.
            return snapshot == null ? 0 : snapshot.rows.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Layout ids double as view types, so onCreateViewHolder inflates the type value
            // directly.
            return position == 0 ? R.layout.sl_transfer_header : R.layout.sl_transfer_item;
        }

        /**
         * Rows are compared by reference: a replaced Row object is rebound and the same instance
         * is assumed unchanged. Example: old 3 rows and new 5 rows checks items 1 to 3, then
         * inserts 2 items at position 4; old 5 and new 3 removes 2 items starting at position 4.
         */
        void update(Snapshot old, Snapshot value) {
            if (old == null) {
                // First render inserts everything; getItemCount already counts the new snapshot.
                notifyItemRangeInserted(0, getItemCount());
                return;
            }
            int prior = old.rows.size();
            int current = value.rows.size();
            // The header text depends on these fields, so any difference rebinds position 0.
            if (old.phase != value.phase ||
                    old.sending != value.sending ||
                    prior != current ||
                    old.total != value.total ||
                    !Objects.equals(old.detail, value.detail)) {
                notifyItemChanged(0);
            }
            // Entering or leaving a terminal phase changes every row's cancel button, so all
            // shared rows are rebound even if their objects are unchanged.
            boolean terminalChanged = terminal(old.phase) != terminal(value.phase);
            for (int index = 0; index < Math.min(prior, current); index++) {
                if (terminalChanged || old.rows.get(index) != value.rows.get(index)) {
                    notifyItemChanged(index + 1);
                }
            }
            if (prior < current) notifyItemRangeInserted(prior + 1, current - prior);
            if (prior > current) notifyItemRangeRemoved(current + 1, prior - current);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            // Header view gets its info text stretched to the parent's end by a zero width, so
            // long summaries wrap inside the row.
            View view = LayoutInflater.from(parent.getContext()).inflate(type, parent, false);
            if (type == R.layout.sl_transfer_item) return new FileHolder(view);
            TextView info = text(view, R.id.sl_transfer_group_info);
            ConstraintLayout.LayoutParams params =
                    (ConstraintLayout.LayoutParams) info.getLayoutParams();
            params.width = 0;
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            info.setLayoutParams(params);
            // Header binding happens in bindHeader, so a plain holder is enough.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (position == 0) {
                bindHeader(holder.itemView, snapshot);
                return;
            }
            ((FileHolder) holder).bind(snapshot.rows.get(position - 1));
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            // Clearing the cached file and placeholder name ensures the next bind reloads the icon
            // instead of skipping it as unchanged.
            if (holder instanceof FileHolder) ((FileHolder) holder).clearPreview();
        }
    }

    private final class FileHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView summary;
        private final ImageView cover;
        private final ProgressBar progress;
        private final TextView percent;
        private final View done;
        private final View cancel;
        private final NumberFormat percentage;
        private File previewFile;
        private String placeholderName;

        FileHolder(@NonNull View view) {
            super(view);
            name = text(view, R.id.sl_transfer_item_title);
            // Long names wrap within the row instead of being ellipsized.
            name.setMaxLines(Integer.MAX_VALUE);
            name.setEllipsize(null);
            summary = text(view, R.id.sl_transfer_item_size);
            cover = view.findViewById(R.id.sl_transfer_cover);
            progress = view.findViewById(R.id.sl_transfer_item_progress);
            percent = text(view, R.id.sl_transfer_item_percent);
            done = view.findViewById(R.id.sl_transfer_done);
            cancel = view.findViewById(R.id.sl_transfer_cancel);
            View canceled = view.findViewById(R.id.sl_transfer_canceled);
            canceled.setVisibility(View.GONE);
            // Formats percentages in the first configured locale, captured when the holder is
            // created.
            percentage = NumberFormat.getPercentInstance(
                    view.getResources().getConfiguration().getLocales().get(0)
            );
            // Give the text block a minimum height and place the progress row below it.
            View content = view.findViewById(R.id.sl_transfer_item_text);
            content.setMinimumHeight(
                    view.getResources().getDimensionPixelSize(R.dimen.sl_transfer_item_end)
            );
            View progressLayout = view.findViewById(R.id.sl_transfer_item_progress_layout);
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) progressLayout.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, content.getId());
            progressLayout.setLayoutParams(params);
        }

        void bind(Row row) {
            Context context = itemView.getContext();
            name.setText(row.name);
            // A sending row previews its source file and a receiving row its received file; either
            // may be null, which falls back to a name placeholder.
            File source = snapshot.sending ? row.sourceFile : row.receivedFile;
            if (source != null) {
                // Skip rebinding when this holder already shows the same file.
                if (!source.equals(previewFile)) icons.bindLocalFile(cover, source);
                placeholderName = null;
            } else if (previewFile != null || !row.name.equals(placeholderName)) {
                icons.bindPlaceholder(cover, row.name);
                placeholderName = row.name;
            }
            // Stored as null for placeholders, so a later bind with a real file always loads it.
            previewFile = source;
            summary.setText(context.getString(
                    R.string.sl_shareit_row_summary,
                    context.getString(
                            R.string.transfer_progress_bytes,
                            TransferResultFormatter.formatBytes(row.bytes),
                            TransferResultFormatter.formatBytes(row.size)
                    ),
                    context.getString(rowStatus(row.status))
            ));
            summary.setTextColor(context.getColor(row.status == Status.FAILED
                    ? R.color.sl_transfer_error
                    : R.color.sl_transfer_text));
            boolean complete = row.status == Status.COMPLETE;
            File receivedFile = row.receivedFile;
            // Opening is offered only on the receiving side for completed rows that have a
            // received file and an open callback.
            boolean canOpen = !snapshot.sending && complete && receivedFile != null
                    && openFile != null;
            // Check the row by identity, not position, so a row list update cannot reroute the click.
            itemView.setOnClickListener(canOpen ? view -> {
                // Subtracts the header slot; a negative value means the holder is no longer bound
                // to an item.
                int adapterPosition = getAdapterPosition() - 1;
                if (adapterPosition >= 0 && adapterPosition < snapshot.rows.size()
                        && snapshot.rows.get(adapterPosition) == row) {
                    openFile.accept(receivedFile);
                }
            } : null);
            itemView.setClickable(canOpen);
            done.setVisibility(complete ? View.VISIBLE : View.GONE);
            // Cancel needs the row and the whole transfer to be unfinished, a cancel callback and
            // a record id.
            boolean canCancel = !row.terminal() && !terminal(snapshot.phase)
                    && cancelRecord != null && row.recordId != null;
            cancel.setVisibility(canCancel ? View.VISIBLE : View.GONE);
            cancel.setContentDescription(canCancel
                    ? context.getString(R.string.sl_shareit_cancel_file, row.name)
                    : null);
            // The click does not cancel directly; cancelIfCurrent rechecks the row against the
            // latest snapshot first.
            cancel.setOnClickListener(canCancel ? view -> cancelIfCurrent(row.recordId) : null);
            // Progress is capped at 99 until bytes reach size. Example: size 1000 and 995 bytes
            // gives 99, 999 bytes gives 99, 1000 gives 100. With no size a completed row shows
            // 100; otherwise the bar is made invisible while keeping its space, and the unknown
            // text is shown.
            boolean known = row.size > 0 || complete;
            int value = row.size > 0
                    ? row.bytes >= row.size ? 100
                    : Math.min(99, (int) (row.bytes * 100.0 / row.size))
                    : complete ? 100 : 0;
            progress.setProgress(value);
            progress.setVisibility(known ? View.VISIBLE : View.INVISIBLE);
            percent.setText(known
                    ? percentage.format(value / 100.0)
                    : context.getString(R.string.sl_transfer_unknown_rate));
        }

        void clearPreview() {
            icons.clear(cover);
            previewFile = null;
            placeholderName = null;
        }

        /**
         * Looks up the row now at this holder's position in the latest snapshot and cancels only
         * when it still has the displayed record id and has not finished. After a list shift or
         * the end of the transfer, a stale button does nothing.
         */
        private void cancelIfCurrent(String displayedId) {
            int position = getAdapterPosition() - 1;
            if (terminal(snapshot.phase) || position < 0 || position >= snapshot.rows.size()) return;
            Row row = snapshot.rows.get(position);
            if (displayedId.equals(row.recordId) && !row.terminal()) cancelRecord.accept(displayedId);
        }
    }

    /**
     * Complete, failed and canceled are the phases after which nothing moves; they switch the
     * screen to compact mode, the done label and hidden cancel buttons.
     */
    private static boolean terminal(Phase phase) {
        return phase == Phase.COMPLETE || phase == Phase.FAILED || phase == Phase.CANCELED;
    }

    /**
     * Any phase without a case throws an AssertionError rather than showing a wrong title.
     */
    private static int phaseTitle(Phase phase) {
        switch (phase) {
            case JOINING:
                return R.string.scanner_connecting;
            case WAITING:
                return R.string.sl_shareit_waiting;
            case TRANSFERRING:
                return R.string.sl_web_browser_active_title;
            case COMPLETE:
                return R.string.sl_shareit_completed;
            case FAILED:
                return R.string.failed;
            case CANCELED:
                return R.string.canceled;
            default:
                throw new AssertionError(phase);
        }
    }

    private static int rowStatus(Status status) {
        switch (status) {
            case WAITING:
                return R.string.sl_shareit_waiting;
            case ACTIVE:
                return R.string.sl_web_browser_active_title;
            case CONFIRMING:
                return R.string.transfer_waiting_receipt;
            case COMPLETE:
                return R.string.transfer_complete_completed;
            case FAILED:
                return R.string.failed;
            case CANCELED:
                return R.string.canceled;
            default:
                throw new AssertionError(status);
        }
    }

    private static TextView text(View view, int id) {
        return view.findViewById(id);
    }

    /**
     * Builds one text from a plural file summary (row count and total size) and a detail line,
     * joined by a newline and hidden when both are empty. Without an explicit detail, the phase
     * supplies a fallback; complete and canceled phases, and transferring with rows present, add
     * none. Example: two rows, no detail and phase FAILED give the summary followed by the failure
     * message.
     */
    private static void bindHeader(View view, Snapshot value) {
        Context context = view.getContext();
        int title = value.sending ? R.string.sl_shareit_send_title : R.string.sl_shareit_receive_title;
        text(view, R.id.sl_transfer_group_direction).setText(title);
        String files = value.rows.isEmpty() ? "" : context.getResources().getQuantityString(
                R.plurals.sl_history_summary,
                value.rows.size(),
                value.rows.size(),
                TransferResultFormatter.formatBytes(value.total)
        );
        String detail = value.detail;
        if (TextUtils.isEmpty(detail)) {
            switch (value.phase) {
                case JOINING:
                    detail = context.getString(R.string.sl_shareit_join);
                    break;
                case WAITING:
                    detail = context.getString(value.sending
                            ? R.string.sl_shareit_wait_to_send
                            : R.string.sl_shareit_wait);
                    break;
                case TRANSFERRING:
                    if (value.rows.isEmpty()) {
                        detail = context.getString(value.sending
                                ? R.string.sl_shareit_wait_to_send
                                : R.string.transfer_waiting);
                    }
                    break;
                case FAILED:
                    detail = context.getString(R.string.transfer_failed_message);
                    break;
                default:
                    break;
            }
        }
        if (!TextUtils.isEmpty(detail)) files = files.isEmpty() ? detail : files + "\n" + detail;
        TextView info = text(view, R.id.sl_transfer_group_info);
        info.setText(files);
        info.setVisibility(files.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
