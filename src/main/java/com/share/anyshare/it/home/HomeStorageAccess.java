/*
 * Tracks which Home action is waiting on storage access and decides whether that access is in
 * place. decide is a pure mapping from SDK level and grant flags. request records a pending action
 * and consume returns it once while resetting it. saveState and restore carry the pending action
 * across recreation by its enum name.
 */
package com.share.anyshare.it.home;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

// Holds the Home entry action that waits on a storage permission decision.
// The pending action can be saved and restored as its name.
public final class HomeStorageAccess {

    public enum Decision {
        READY,
        REQUEST_LEGACY_PERMISSIONS,
        OPEN_ALL_FILES_SETTINGS
    }

    public enum Action {
        NONE,
        SEND,
        RECEIVE,
        HISTORY
    }

    private Action pending = Action.NONE;

    /**
     * From R (API 30) up only all-files access counts; below R only the legacy flag counts. So
     * sdkInt 29 with allFilesAccessGranted true and legacyPermissionsGranted false gives
     * REQUEST_LEGACY_PERMISSIONS.
     */
    public static Decision decide(int sdkInt,
                                  boolean allFilesAccessGranted,
                                  boolean legacyPermissionsGranted) {
        if (sdkInt >= Build.VERSION_CODES.R) {
            return allFilesAccessGranted
                    ? Decision.READY
                    : Decision.OPEN_ALL_FILES_SETTINGS;
        }
        return legacyPermissionsGranted
                ? Decision.READY
                : Decision.REQUEST_LEGACY_PERMISSIONS;
    }

    public void request(@NonNull Action action) {
        if (action == null || action == Action.NONE) {
            throw new IllegalArgumentException("A Home storage action is required");
        }
        pending = action;
    }

    public Action pending() {
        return pending;
    }

    /**
     * Reading the action resets it to NONE, so a second call returns NONE and the action runs at
     * most once per request.
     */
    public Action consume() {
        Action action = pending;
        pending = Action.NONE;
        return action;
    }

    public void clear() {
        pending = Action.NONE;
    }

    public String saveState() {
        return pending.name();
    }

    @NonNull
    public static HomeStorageAccess restore(@Nullable String value) {
        HomeStorageAccess state = new HomeStorageAccess();
        state.pending = action(value);
        return state;
    }

    /**
     * Null, unknown or "NONE" strings all map to NONE, so a bad saved value leaves nothing pending
     * instead of throwing as Action.valueOf would.
     */
    @NonNull
    private static Action action(@Nullable String value) {
        if (Action.SEND.name().equals(value)) {
            return Action.SEND;
        }
        if (Action.RECEIVE.name().equals(value)) {
            return Action.RECEIVE;
        }
        if (Action.HISTORY.name().equals(value)) {
            return Action.HISTORY;
        }
        return Action.NONE;
    }
}
