/*
 * Shows transfer rows in a RecyclerView from the adapter's own list. replace diffs the old rows
 * against the new ones, using id for identity and every field for content, then swaps the list and
 * dispatches the changes. Binding fills the name, a direction and size line, a 0–1000 progress
 * bar, a fallback icon chosen from the name, a state label and an action button whose cancel
 * clicks go to Callback.
 */
package com.share.anyshare.it.webshare;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.share.anyshare.it.R;
import com.share.anyshare.it.files.FileIconLoader;

import java.util.ArrayList;
import java.util.List;

/** Binds observed web-share rows to the browser task layout. */
public final class WebTransferTaskAdapter
    extends RecyclerView.Adapter<WebTransferTaskAdapter.Holder> {

  public interface Callback {
    /** Called only for rows that WebTransferUiModel proves are still cancellable. */
    void onCancelRequested(WebTransferSnapshot.Task task);
  }

  /**
   * Used for inflating rows, looking up strings and formatting sizes.
   */
  private final Context context;
  private final Callback callback;
  /**
   * Changed only by replace, and it must match what the RecyclerView was last told.
   */
  private final List<WebTransferSnapshot.Task> tasks = new ArrayList<>();

  public WebTransferTaskAdapter(Context context, Callback callback) {
    this.context = context;
    this.callback = callback;
  }

  /** Publishes an exact replacement through DiffUtil. */
  public void replace(List<WebTransferSnapshot.Task> next) {
    // The diff callback reads this copy of the old rows, because tasks is rewritten before the
    // updates are dispatched.
    final List<WebTransferSnapshot.Task> previous = new ArrayList<>(tasks);
    final DiffUtil.DiffResult result =
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
          @Override
          public int getOldListSize() {
            return previous.size();
          }

          @Override
          public int getNewListSize() {
            return next.size();
          }

          @Override
          public boolean areItemsTheSame(int oldPosition, int newPosition) {
            // Rows with the same id but changed fields are rebound in place rather than removed
            // and reinserted.
            return previous
                .get(oldPosition)
                .id
                .equals(next.get(newPosition).id);
          }

          @Override
          public boolean areContentsTheSame(int oldPosition, int newPosition) {
            return sameTask(
                previous.get(oldPosition),
                next.get(newPosition));
          }
        });
    // The list is swapped before dispatch so the rebinding it triggers reads the new rows; the
    // other order would bind stale rows.
    tasks.clear();
    tasks.addAll(next);
    result.dispatchUpdatesTo(this);
  }

  @Override
  public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView attaches the row itself.
    return new Holder(LayoutInflater.from(context).inflate(R.layout.sl_web_browser_item,
            parent,
            false));
  }

  @Override
  public void onBindViewHolder(Holder holder, int position) {
    WebTransferSnapshot.Task task = tasks.get(position);

    holder.title.setText(task.name);
    String direction =
        context.getString(task.direction == WebTransferSnapshot.Direction.SEND
                ? R.string.sl_web_browser_send
                : R.string.sl_web_browser_receive);
    holder.info.setText(direction + "  \u2022  " + sizeText(task));

    // Permille gives the bar a resolution of one tenth of a percent.
    holder.progress.setMax(1000);
    holder.progress.setProgress(progressPermille(task));

    holder.cover.setImageResource(FileIconLoader.fallbackIcon(task.name));

    bindAction(holder.cancel, task);
    bindState(holder.state, task);
  }

  @Override
  public int getItemCount() {
    return tasks.size();
  }

  private String sizeText(WebTransferSnapshot.Task task) {
    return Formatter.formatShortFileSize(context, task.bytes)
        + " / "
        + Formatter.formatShortFileSize(context, task.totalBytes);
  }

  private void bindState(TextView state, WebTransferSnapshot.Task task) {
    switch (task.state) {
      case ACTIVE:
        // Integer division: 999 permille shows as 99.
        state.setText(context.getString(R.string.sl_web_browser_active, progressPermille(task) / 10));
        state.setTextColor(ColorStateList.valueOf(0xFF466FF3));
        break;
      case COMPLETED:
        state.setText(R.string.sl_web_browser_completed);
        state.setTextColor(ColorStateList.valueOf(0xFF0BBF4B));
        break;
      case FAILED:
        state.setText(R.string.sl_web_browser_failed);
        state.setTextColor(ColorStateList.valueOf(0xFFE54B4B));
        break;
      case CANCELLED:
        state.setText(R.string.sl_web_browser_cancelled);
        state.setTextColor(ColorStateList.valueOf(0xFF888888));
        break;
      case QUEUED:
      // Any state without its own case is shown as queued.
      default:
        state.setText(R.string.sl_web_browser_queued);
        state.setTextColor(ColorStateList.valueOf(0xFF888888));
        break;
    }
  }

  /**
   * Rows are recycled, so each branch sets or clears the click listener. Queued and active rows
   * get a live cancel button, completed rows a disabled check mark, and the rest hide the button.
   */
  private void bindAction(ImageView action, WebTransferSnapshot.Task task) {
    if (WebTransferUiModel.cancellable(task)) {
      action.setVisibility(View.VISIBLE);
      action.setEnabled(true);
      action.setImageResource(R.drawable.sl_web_browser_ic_cancel);
      action.setContentDescription(context.getString(R.string.sl_web_browser_cancel));
      // Captures the task from this bind; rebinding the holder replaces the listener.
      action.setOnClickListener(view -> callback.onCancelRequested(task));
    } else if (task.state == WebTransferSnapshot.State.COMPLETED) {
      action.setVisibility(View.VISIBLE);
      action.setEnabled(false);
      action.setImageResource(R.drawable.sl_web_browser_ic_check_send);
      action.setContentDescription(context.getString(R.string.sl_web_browser_completed));
      action.setOnClickListener(null);
    } else {
      action.setVisibility(View.GONE);
      action.setOnClickListener(null);
    }
  }

  /**
   * Example: 250 of 1000 bytes gives 250. A completed row reports 1000 even if bytes fall short,
   * and a zero total gives 0 without dividing. Doing the math in double avoids long overflow in
   * bytes * 1000.
   */
  private static int progressPermille(WebTransferSnapshot.Task task) {
    if (task.state == WebTransferSnapshot.State.COMPLETED) {
      return 1000;
    }
    if (task.totalBytes == 0) {
      return 0;
    }
    return (int) Math.max(0, Math.min(1000, task.bytes * 1000d / task.totalBytes));
  }

  /**
   * Any field that differs makes DiffUtil rebind the row through onBindViewHolder.
   */
  private static boolean sameTask(WebTransferSnapshot.Task old,
                                  WebTransferSnapshot.Task next) {
    return old.id.equals(next.id)
        && old.groupId.equals(next.groupId)
        && old.name.equals(next.name)
        && old.localPath.equals(next.localPath)
        && old.sha256.equals(next.sha256)
        && old.direction == next.direction
        && old.state == next.state
        && old.bytes == next.bytes
        && old.totalBytes == next.totalBytes
        && old.startedAtMs == next.startedAtMs
        && old.endedAtMs == next.endedAtMs;
  }

  /** Stable references to the existing browser task row views. */
  static final class Holder extends RecyclerView.ViewHolder {
    final ImageView cover;
    final TextView title;
    final TextView info;
    final TextView state;
    final ProgressBar progress;
    final ImageView cancel;

    /**
     * Views are looked up once for each inflated row and reused across binds.
     */
    Holder(View itemView) {
      super(itemView);
      cover = itemView.findViewById(R.id.sl_web_browser_item_cover);
      title = itemView.findViewById(R.id.sl_web_browser_item_title);
      info = itemView.findViewById(R.id.sl_web_browser_item_info);
      state = itemView.findViewById(R.id.sl_web_browser_item_state);
      progress = itemView.findViewById(R.id.sl_web_browser_item_progress);
      cancel = itemView.findViewById(R.id.sl_web_browser_item_cancel);
    }
  }
}
