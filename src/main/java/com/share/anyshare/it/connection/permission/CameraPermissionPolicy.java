/*
 * Decides, from plain permission flags, what the camera screen should do next and whether to start
 * the runtime permission request on its own. The class holds no state.
 */
package com.share.anyshare.it.connection.permission;

public final class CameraPermissionPolicy {

    private CameraPermissionPolicy() {
    }

    public static State state(
            boolean granted,
            boolean previouslyRequested,
            boolean shouldShowRationale,
            boolean startFailed) {
        if (granted) return startFailed ? State.CAMERA_ERROR : State.START_CAPTURE;
        // For example, not granted, requested before and no rationale to show gives OPEN_SETTINGS.
        // Any other ungranted case gives OPEN_CAMERA.
        return previouslyRequested && !shouldShowRationale ? State.OPEN_SETTINGS : State.OPEN_CAMERA;
    }

    public static boolean shouldRequestAutomatically(
            boolean granted,
            boolean previouslyRequested,
            boolean pendingSystemRequest) {
        return !granted && !previouslyRequested && !pendingSystemRequest;
    }

    public enum State {
        START_CAPTURE,
        CAMERA_ERROR,
        OPEN_CAMERA,
        OPEN_SETTINGS
    }
}
