/*
 * Routes a tap on a completed history record. Photos try an image preview dialog first, and zip
 * archives try a zip dialog. When neither dialog is shown, folders stop there. Any other record
 * goes to the shared completion launcher as a File, or as null when the record has no path.
 */
package com.share.anyshare.it.history;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.share.anyshare.it.transferui.CompletionFileLauncher;

import java.io.File;
import java.util.Locale;

/** Opens one completed history record through the shared completion router. */
public final class HistoryRecordLauncher {
    private HistoryRecordLauncher() {
    }

    public static void open(FragmentActivity activity,
            HistorySessionModel.Session session,
            TransferRecord record) {
        FragmentManager manager = activity.getSupportFragmentManager();
        // Dialog transactions can't be committed once the fragment manager has saved its state.
        // Records that did not complete have nothing to open. Either case ends the tap here.
        if (manager.isStateSaved() || !"COMPLETED".equals(record.status)) {
            return;
        }
        HistorySessionModel.Category category = HistorySessionModel.categoryOf(record);
        if (category == HistorySessionModel.Category.PHOTOS
                && HistoryImagePreviewDialogFragment.show(manager, session, record)) {
            return;
        }
        String name = HistoryFilter.displayName(record).toLowerCase(Locale.ROOT);
        if (name.endsWith(".zip") && HistoryZipDialogFragment.show(manager, record)) {
            return;
        }
        if (category == HistorySessionModel.Category.FOLDERS) {
            return;
        }
        String path = HistoryFilter.path(record);
        CompletionFileLauncher.open(activity, path.isEmpty() ? null : new File(path));
    }
}
