/*
 * Maps the SDK level and two storage grants to one of three decisions: History storage is usable,
 * needs runtime permissions, or needs the all-files settings screen. permitsHistory reduces a
 * decision to yes or no.
 */
package com.share.anyshare.it.history;

import android.os.Build;

import com.share.anyshare.it.storage.SharedStoragePolicy;

/** Stable history-storage state, independent from Android permission dialogs. */
public final class HistoryStorageAccess {
    public enum Decision { READY, REQUEST_LEGACY_PERMISSIONS, OPEN_ALL_FILES_SETTINGS }

    private HistoryStorageAccess() { }

    public static Decision decide(int sdkInt, boolean allFilesAccess, boolean legacyWriteGranted) {
        // From R on, the legacy write grant is ignored, and without all-files access the only way
        // forward here is the settings screen, not a permission request.
        if (sdkInt >= Build.VERSION_CODES.R) {
            return allFilesAccess ? Decision.READY : Decision.OPEN_ALL_FILES_SETTINGS;
        }
        return SharedStoragePolicy.permits(sdkInt, allFilesAccess, legacyWriteGranted)
                ? Decision.READY
                : Decision.REQUEST_LEGACY_PERMISSIONS;
    }

    public static boolean permitsHistory(Decision decision) {
        return decision == Decision.READY;
    }
}
