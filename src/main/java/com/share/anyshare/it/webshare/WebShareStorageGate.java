/*
 * Holds a requested WebShare mode while storage access is obtained, and says which access flow to
 * launch. On Android R and above access means the all-files grant, below it the legacy write
 * permission. select returns the mode at once when access exists, otherwise keeps it pending;
 * requestAccess chooses the launch; the settings result, onResume and the permission result then
 * hand the pending mode back once, clearing it.
 */
package com.share.anyshare.it.webshare;

import android.os.Build;

/** Android storage authorization state machine for starting WebShare. */
public final class WebShareStorageGate {
    public static final int REQUEST_ALL_FILES_SETTINGS = 245;
    public static final int REQUEST_WRITE_PERMISSION = 123;

    public enum Launch { NONE, OPEN_ALL_FILES_SETTINGS, REQUEST_WRITE_PERMISSION, SHOW_LEGACY_SETTINGS_PROMPT }
    public enum ResumeAction { NONE, SHOW_SET_ONLY_PROMPT, CONTINUE }

    public record Request(Launch launch, boolean markLegacyPermissionRequested) {
    }

    public record Resume(ResumeAction action, WebShareMode mode) {
    }

    /**
     * Set by select when access is missing; cleared when consumed or when select finds access.
     */
    private WebShareMode pendingMode;
    /**
     * Set when the all-files settings screen is launched or re-armed; only onResume clears it.
     */
    private boolean awaitingAllFilesSettings;

    /** @return a mode only when storage access is already ready. */
    public WebShareMode select(WebShareMode mode, int sdkInt, boolean allFilesGranted,
                               boolean legacyWriteGranted) {
        if (mode == null) throw new IllegalArgumentException("A Web Share mode is required");
        if (hasAccess(sdkInt, allFilesGranted, legacyWriteGranted)) {
            pendingMode = null;
            return mode;
        }
        pendingMode = mode;
        return null;
    }

    public Request requestAccess(int sdkInt, boolean legacyShouldShowRationale,
                                 boolean legacyPermissionAlreadyRequested) {
        // Without a pending mode there is nothing to ask for.
        if (pendingMode == null) return new Request(Launch.NONE, false);
        if (sdkInt >= Build.VERSION_CODES.R) {
            awaitingAllFilesSettings = true;
            return new Request(Launch.OPEN_ALL_FILES_SETTINGS, false);
        }
        // When the permission was asked before and no rationale is due, the caller is told to show
        // a prompt leading to settings instead of requesting again.
        if (!legacyShouldShowRationale && legacyPermissionAlreadyRequested) {
            return new Request(Launch.SHOW_LEGACY_SETTINGS_PROMPT, false);
        }
        // The caller marks the legacy permission as requested only on the first request.
        return new Request(Launch.REQUEST_WRITE_PERMISSION, !legacyPermissionAlreadyRequested);
    }

    /** Re-arms the wait for the all-files settings screen while a mode is pending. */
    public void awaitAllFilesSettings() {
        if (pendingMode != null) awaitingAllFilesSettings = true;
    }

    public WebShareMode onAllFilesSettingsResult(boolean resultOk) {
        // Needs both the wait flag and an OK result; the flag stays set, so a later onResume finds
        // no pending mode and returns NONE.
        if (awaitingAllFilesSettings && resultOk) return consumePendingMode();
        return null;
    }

    public Resume onResume(int sdkInt, boolean allFilesGranted) {
        // Below R the settings screen is never involved, so resuming does nothing.
        if (!awaitingAllFilesSettings || sdkInt < Build.VERSION_CODES.R) {
            return new Resume(ResumeAction.NONE, null);
        }
        awaitingAllFilesSettings = false;
        if (pendingMode == null) return new Resume(ResumeAction.NONE, null);
        // Without the grant the mode stays pending and only the wait ends; awaitAllFilesSettings
        // can re-arm it.
        if (!allFilesGranted) return new Resume(ResumeAction.SHOW_SET_ONLY_PROMPT, null);
        return new Resume(ResumeAction.CONTINUE, consumePendingMode());
    }

    public WebShareMode onWritePermissionResult(boolean granted) {
        return granted ? consumePendingMode() : null;
    }

    public WebShareMode pendingMode() { return pendingMode; }

    private WebShareMode consumePendingMode() {
        WebShareMode mode = pendingMode;
        pendingMode = null;
        return mode;
    }

    public static boolean hasAccess(int sdkInt, boolean allFilesGranted, boolean legacyWriteGranted) {
        return sdkInt >= Build.VERSION_CODES.R ? allFilesGranted : legacyWriteGranted;
    }
}
