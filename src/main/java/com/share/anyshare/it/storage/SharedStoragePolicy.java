package com.share.anyshare.it.storage;

/**
 * Decides whether shared storage may be written on the running Android version.
 */
public final class SharedStoragePolicy {
    private SharedStoragePolicy() {
    }

    /**
     * Returns whether shared storage may be written: all-files access is
     * required on API 30 (Android 11) and later, the legacy write permission
     * below it.
     */
    public static boolean permits(
            int androidSdk,
            boolean manageAllFiles,
            boolean writeExternalStorage
    ) {
        // From API 30 only manageAllFiles counts and writeExternalStorage is ignored. Below 30 the
        // reverse holds.
        return androidSdk >= 30
                ? manageAllFiles : writeExternalStorage;
    }

    /** Returns whether both legacy read and write permissions are granted. */
    public static boolean allLegacyPermissionsGranted(
            boolean readGranted,
            boolean writeGranted
    ) {
        return readGranted && writeGranted;
    }
}
