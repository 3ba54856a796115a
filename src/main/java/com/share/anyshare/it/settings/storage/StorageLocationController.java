/*
 * Keeps the storage settings rows in step with the available volumes and the connection state, and
 * lets the user pick a receive volume from a single-choice dialog. attach builds the controller,
 * routes both views' clicks to it and calls refresh. refresh reloads the volume list, shows the
 * resolved receive path and allows editing only when there is more than one volume and the session
 * is idle or failed. A click checks those conditions again before opening the dialog, and a new
 * choice is written through StorageLocationStore and followed by another refresh.
 */
package com.share.anyshare.it.settings.storage;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.share.anyshare.it.ConnectionRuntime;
import com.share.anyshare.it.R;

import java.util.List;

/**
 * Binds the storage location rows to storage state and user interaction.
 */
public final class StorageLocationController implements View.OnClickListener {
    private final Activity activity;
    private final View storageRow;
    private final ImageView savePath;
    private final TextView path;
    /**
     * Snapshot from the last refresh; the dialog builds its rows from it and indexes into it, so a
     * stored position matches the row the user tapped.
     */
    private List<StorageLocationVolumes.Volume> volumes;

    /**
     * Private so that construction goes through attach, which also performs the first refresh;
     * throws IllegalStateException if any of the three views is missing from the activity's
     * layout.
     */
    private StorageLocationController(Activity activity) {
        this.activity = activity;
        this.storageRow = requiredView(activity, R.id.storage);
        this.savePath = requiredView(activity, R.id.save_path);
        this.path = requiredView(activity, R.id.path);
        storageRow.setOnClickListener(this);
        savePath.setOnClickListener(this);
    }

    public static StorageLocationController attach(Activity activity) {
        StorageLocationController controller = new StorageLocationController(activity);
        controller.refresh();
        return controller;
    }

    public void refresh() {
        volumes = StorageLocationVolumes.available(activity);
        // Resolving against this same list means the path shown is the one the dialog will mark as
        // checked, falling back to the first volume or an app-private folder.
        path.setText(StorageLocationVolumes.receiveDirectory(activity, volumes).getAbsolutePath());
        boolean multipleStorages = volumes.size() > 1;
        // With a single volume the picker icon is hidden; with several volumes during an active
        // session it stays visible but disabled.
        boolean editable = multipleStorages && sessionAllowsDirectoryChange();
        storageRow.setEnabled(editable);
        savePath.setVisibility(multipleStorages ? View.VISIBLE : View.GONE);
        savePath.setEnabled(editable);
    }

    @Override
    public void onClick(View view) {
        // The volumes or the session may have changed since the last refresh, so a stale click
        // only redraws the rows instead of opening the dialog.
        if (volumes == null || volumes.size() <= 1 || !sessionAllowsDirectoryChange()) {
            refresh();
            return;
        }
        showVolumeDialog();
    }

    private void showVolumeDialog() {
        // -1 when nothing resolves, which leaves no row checked.
        int selected = StorageLocationVolumes.selectedIndex(activity, volumes);
        CharSequence[] labels = new CharSequence[volumes.size()];
        for (int i = 0; i < volumes.size(); i++) {
            labels[i] = volumes.get(i).label();
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.storage_loc)
                .setSingleChoiceItems(labels, selected, null)
                .create();
        // The list view is only reachable once the dialog is shown, so the item listener is
        // installed in the show callback, replacing the null listener given to
        // setSingleChoiceItems.
        dialog.setOnShowListener(ignored ->
                dialog.getListView().setOnItemClickListener((parent, item, position, id) -> {
                    dialog.dismiss();
                    // A session may have started while the dialog was open, so the state is
                    // checked again before anything is stored.
                    if (!sessionAllowsDirectoryChange()) {
                        refresh();
                        return;
                    }
                    // Tapping the already checked row stores nothing and skips the refresh.
                    if (position == selected) {
                        return;
                    }
                    StorageLocationVolumes.Volume volume = volumes.get(position);
                    // Both the position and the volume ID are stored; resolution prefers the ID,
                    // so the choice survives a reordering of the list.
                    StorageLocationStore.select(activity, position, volume.id());
                    refresh();
                }));
        dialog.show();
    }

    private boolean sessionAllowsDirectoryChange() {
        ConnectionRuntime.State state = ConnectionRuntime.get(activity).state();
        // IDLE and FAILED are the only states that allow a change.
        return state == ConnectionRuntime.State.IDLE || state == ConnectionRuntime.State.FAILED;
    }

    /**
     * The cast to T is unchecked; a view of the wrong type fails with ClassCastException at the
     * constructor's assignment.
     */
    private static <T extends View> T requiredView(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new IllegalStateException("Required storage view is missing");
        }
        return (T) view;
    }
}
