/*
 * Shows a checklist of connection prerequisites in a RecyclerView, one row per entry in a
 * caller-supplied list of ConnectionPrerequisitesPolicy.Row values. Binding maps each row to its
 * icon and strings through presentation. It then asks ConnectionPrerequisitesPolicy.passes, with
 * the fixed code and the current snapshot, whether the row is satisfied: satisfied rows show a
 * check mark and failing rows show an action button. A tap fades the button, swaps it for a
 * spinner and then reports the row through OnRowAction. The caller pushes new state with update,
 * which rebinds every row and so also clears any spinner left by a tap.
 */
package com.share.anyshare.it;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.share.anyshare.it.webshare.ConnectionPrerequisitesPolicy;

import java.util.List;

final class ConnectionCheckRowAdapter extends RecyclerView.Adapter<ConnectionCheckRowAdapter.RowHolder> {
    private final Context context;
    /**
     * Passed unchanged to every passes call together with the snapshot; the adapter reads it
     * nowhere else.
     */
    private final int code;
    /**
     * Kept as given: its order is the display order, its size is the item count, and the adapter
     * never modifies it.
     */
    private final List<ConnectionPrerequisitesPolicy.Row> rows;
    private final OnRowAction action;
    private ConnectionPrerequisitesPolicy.Snapshot snapshot;

    ConnectionCheckRowAdapter(
            Context context,
            int code,
            ConnectionPrerequisitesPolicy.Snapshot snapshot,
            List<ConnectionPrerequisitesPolicy.Row> rows,
            OnRowAction action
    ) {
        this.context = context;
        this.code = code;
        this.snapshot = snapshot;
        this.rows = rows;
        this.action = action;
    }

    /**
     * Rebinds all rows rather than one, since a new snapshot can flip the pass state of any row;
     * this also runs bind's reset of button and spinner on every visible holder.
     */
    void update(ConnectionPrerequisitesPolicy.Snapshot snapshot) {
        this.snapshot = snapshot;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(
                R.layout.connection_check_item,
                parent,
                false
        ));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        ConnectionPrerequisitesPolicy.Row row = rows.get(position);
        Presentation presentation = presentation(row);
        // This one result drives both toggles below: a passing row hides the button and shows the
        // check mark, a failing row does the reverse.
        boolean passes = ConnectionPrerequisitesPolicy.passes(code, snapshot, row);
        holder.icon.setImageResource(presentation.icon());
        holder.title.setText(presentation.title());
        // Only the overlay description is a format string; it is filled with a separate parameter
        // string, while every other description is set directly by resource id.
        if (row == ConnectionPrerequisitesPolicy.Row.OVERLAY) {
            holder.subtitle.setText(context.getString(
                    presentation.description(),
                    context.getString(R.string.webshare_prereq_overlay_parameter)
            ));
        } else {
            holder.subtitle.setText(presentation.description());
        }
        holder.action.setText(presentation.button());
        // Holders are recycled, so one reused mid-fade or after a tap would otherwise keep its
        // running animation, 0.3 alpha, disabled state or visible spinner; these lines return it
        // to the resting state.
        holder.action.animate().cancel();
        holder.action.setAlpha(1f);
        holder.action.setVisibility(passes ? View.GONE : View.VISIBLE);
        holder.progress.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the check mark's space, so the row layout does not
        // shift between states.
        holder.selected.setVisibility(passes ? View.VISIBLE : View.INVISIBLE);
        holder.action.setEnabled(true);
        // Replaced on each bind, so a recycled holder reports the row it currently shows.
        holder.action.setOnClickListener(view -> animateAction(holder, row));
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Disabling first stops a second tap from starting another fade and a second callback during
     * the 200 ms animation. When the fade ends, the button is hidden and its alpha is restored for
     * later binds. The spinner is then shown and the callback is posted to the button's queue, so
     * it runs after the end action rather than inside it. The spinner stays until the row is bound
     * again, for example after update.
     */
    private void animateAction(RowHolder holder, ConnectionPrerequisitesPolicy.Row row) {
        holder.action.setEnabled(false);
        holder.action.animate()
                .alpha(0.3f)
                .setDuration(200L)
                .withEndAction(() -> {
                    holder.action.setVisibility(View.INVISIBLE);
                    holder.action.setAlpha(1f);
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.action.post(() -> action.onAction(row));
                })
                .start();
    }

    /**
     * Switch expression over Row with no default, so a new Row constant fails to compile until it
     * gets a case here. ALLOW_HOTSPOT and CLOSE_HOTSPOT share one icon and differ only in their
     * strings.
     */
    private Presentation presentation(ConnectionPrerequisitesPolicy.Row row) {
        return switch (row) {
            case LOCATION -> new Presentation(
                    R.drawable.webshare_prerequisite_location,
                    R.string.webshare_prereq_location_title,
                    R.string.webshare_prereq_location_description,
                    R.string.webshare_prereq_allow
            );
            case GPS -> new Presentation(
                    R.drawable.webshare_prerequisite_gps,
                    R.string.webshare_prereq_gps_title,
                    R.string.webshare_prereq_gps_description,
                    R.string.webshare_prereq_open
            );
            case NEARBY -> new Presentation(
                    R.drawable.webshare_prerequisite_nearby,
                    R.string.webshare_prereq_nearby_title,
                    R.string.webshare_prereq_nearby_description,
                    R.string.webshare_prereq_allow
            );
            case BLUETOOTH -> new Presentation(
                    R.drawable.webshare_prerequisite_bluetooth,
                    R.string.webshare_prereq_bluetooth_title,
                    R.string.webshare_prereq_bluetooth_description,
                    R.string.webshare_prereq_open
            );
            case WLAN -> new Presentation(
                    R.drawable.webshare_prerequisite_wifi,
                    R.string.webshare_prereq_wlan_title,
                    R.string.webshare_prereq_wlan_description,
                    R.string.webshare_prereq_open
            );
            case ALLOW_HOTSPOT -> new Presentation(
                    R.drawable.webshare_prerequisite_hotspot,
                    R.string.webshare_prereq_allow_hotspot_title,
                    R.string.webshare_prereq_allow_hotspot_description,
                    R.string.webshare_prereq_allow
            );
            case CLOSE_HOTSPOT -> new Presentation(
                    R.drawable.webshare_prerequisite_hotspot,
                    R.string.webshare_prereq_close_hotspot_title,
                    R.string.webshare_prereq_close_hotspot_description,
                    R.string.webshare_prereq_close
            );
            case OVERLAY -> new Presentation(
                    R.drawable.webshare_prerequisite_overlay,
                    R.string.webshare_prereq_overlay_title,
                    R.string.webshare_prereq_overlay_description,
                    R.string.webshare_prereq_allow
            );
            case NOTIFICATION -> new Presentation(
                    R.drawable.webshare_prerequisite_notifications,
                    R.string.webshare_prereq_notification_title,
                    R.string.webshare_prereq_notification_description,
                    R.string.webshare_prereq_allow
            );
        };
    }

    /**
     * Called once per finished tap animation; nothing in the adapter changes the snapshot, so the
     * row keeps its spinner until update or another rebind.
     */
    interface OnRowAction {
        void onAction(ConnectionPrerequisitesPolicy.Row row);
    }

    /**
     * Looks up the six child views once per inflated item so that binds reuse them.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final AppCompatImageView icon;
        final TextView title;
        final AppCompatImageView selected;
        final TextView subtitle;
        final TextView action;
        final ProgressBar progress;

        RowHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.connection_check_item_icon);
            title = itemView.findViewById(R.id.connection_check_item_title);
            selected = itemView.findViewById(R.id.connection_check_item_selected);
            subtitle = itemView.findViewById(R.id.connection_check_item_subtitle);
            action = itemView.findViewById(R.id.connection_check_item_action);
            progress = itemView.findViewById(R.id.connection_check_item_progress);
        }
    }

    /**
     * Resource ids only, resolved through the context at bind time.
     */
    private record Presentation(int icon, int title, int description, int button) {
    }
}
