/*
 * Builds the ordered list of storage volumes the user can receive into and resolves which one is
 * selected. available adds an internal entry first, then mounted removable volumes found through
 * StorageManager, directly on API 30 and later or, before that, by mapping the app's Download
 * directories back to their volumes. The removable entries are deduplicated by ID and sorted by
 * receive-directory path. Each entry's receive directory is a shared folder on the volume root
 * when shared access is granted and that folder is writable, otherwise an app-private folder.
 * Selection maps the stored ID and index from StorageLocationStore onto the current list.
 */
package com.share.anyshare.it.settings.storage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.core.content.ContextCompat;

import com.share.anyshare.it.R;
import com.share.anyshare.it.storage.SharedStoragePolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Produces user-selectable receive directories for the device's current storage volumes.
 */
public final class StorageLocationVolumes {
    /**
     * Folder at a volume root that is used only when shared storage access is granted.
     */
    private static final String SHARED_RECEIVE_DIRECTORY = "ShareLite";
    /**
     * Name of the app-private receive directory, used when the shared directory is not available.
     */
    private static final String PRIVATE_RECEIVE_DIRECTORY = "received";

    private StorageLocationVolumes() {
    }

    public static List<Volume> available(Context context) {
        Context application = context.getApplicationContext();
        // Computed once and passed down, so every volume uses the same shared-or-private decision.
        boolean sharedStorage = hasSharedStorageAccess(application);
        List<Volume> volumes = new ArrayList<>();
        // IDs already added; addRemovableVolume skips a volume whose ID is already here.
        Set<String> ids = new HashSet<>();
        Volume internal = internalVolume(application, sharedStorage);
        // Null when neither the shared nor the private internal folder is writable, in which case
        // no internal entry is added.
        if (internal != null) {
            volumes.add(internal);
            ids.add(internal.id);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            addModernRemovableVolumes(application, sharedStorage, volumes, ids);
        } else {
            addLegacyRemovableVolumes(application, sharedStorage, volumes, ids);
        }
        // Internal storage must remain first; removable volumes follow in stable path order.
        if (volumes.size() > 1) {
            // Sorting a subList view reorders the removable tail in place. Example: internal,
            // /storage/b/ShareLite, /storage/a/ShareLite becomes internal, /storage/a/ShareLite,
            // /storage/b/ShareLite.
            Collections.sort(volumes.subList(1, volumes.size()),
                    Comparator.comparing(volume -> volume.receiveDirectory.getAbsolutePath()));
        }
        return Collections.unmodifiableList(volumes);
    }

    public static int selectedIndex(Context context, List<Volume> volumes) {
        Volume selected = selectedVolume(context, volumes);
        // -1 only for a null or empty list; otherwise resolveSelection returns one of the list's
        // own elements.
        return selected == null ? -1 : volumes.indexOf(selected);
    }

    public static Volume selectedVolume(Context context) {
        return selectedVolume(context, available(context));
    }

    public static Volume selectedVolume(Context context, List<Volume> volumes) {
        return resolveSelection(volumes,
                StorageLocationStore.savedVolumeId(context),
                StorageLocationStore.savedIndex(context, 0));
    }

    /**
     * A stored ID takes precedence: the matching volume is returned, or the first entry if that
     * volume is gone, and the index is used only when no ID was stored. Example: ID external:x,
     * index 1 and list [internal, external:y] gives internal.
     */
    static Volume resolveSelection(List<Volume> volumes, String selectedId, int selectedIndex) {
        if (volumes == null || volumes.isEmpty()) {
            return null;
        }
        if (selectedId != null) {
            for (int i = 0; i < volumes.size(); i++) {
                if (selectedId.equals(volumes.get(i).id)) {
                    return volumes.get(i);
                }
            }
            return volumes.get(0);
        }
        // An out-of-range index, such as 2 with two volumes, falls back to the first entry.
        if (selectedIndex < 0 || selectedIndex >= volumes.size()) {
            return volumes.get(0);
        }
        return volumes.get(selectedIndex);
    }

    public static File receiveDirectory(Context context) {
        return receiveDirectory(context, available(context));
    }

    public static File receiveDirectory(Context context, List<Volume> volumes) {
        Volume volume = selectedVolume(context, volumes);
        if (volume != null) {
            return volume.receiveDirectory;
        }
        // Reached only when the list is empty; the folder under the app's external Download
        // directory, or under the internal files directory, is returned without checking that it
        // is writable.
        return privateReceiveDirectory(context.getApplicationContext(), null);
    }

    public static boolean hasSharedStorageAccess(Context context) {
        // All-files access counts only from API 30, and the WRITE_EXTERNAL_STORAGE grant only
        // below it, so at most one of the two flags is true.
        boolean allFilesAccess = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && Environment.isExternalStorageManager();
        boolean legacyWritePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                && ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
        return SharedStoragePolicy.permits(Build.VERSION.SDK_INT,
                allFilesAccess, legacyWritePermission);
    }

    private static Volume internalVolume(Context context, boolean sharedStorage) {
        // Root of the primary external storage; the shared folder under it is used only with
        // shared access.
        @SuppressWarnings("deprecation")
        File shared = new File(Environment.getExternalStorageDirectory(), SHARED_RECEIVE_DIRECTORY);
        if (sharedStorage && isWritableTarget(shared)) {
            // Both branches use the fixed ID internal, so a stored internal selection still
            // matches after switching between the shared and private folders.
            return new Volume("internal", context.getString(R.string.internal_storage),
                    false, shared);
        }
        File privateDirectory = privateReceiveDirectory(context, null);
        if (isWritableTarget(privateDirectory)) {
            return new Volume("internal", context.getString(R.string.internal_storage),
                    false, privateDirectory);
        }
        return null;
    }

    private static void addModernRemovableVolumes(Context context, boolean sharedStorage,
            List<Volume> volumes, Set<String> ids) {
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        if (storageManager == null) {
            return;
        }
        // Only removable, mounted volumes qualify; getDirectory may return null, which
        // addRemovableVolume rejects.
        for (StorageVolume storageVolume : storageManager.getStorageVolumes()) {
            if (storageVolume == null || !storageVolume.isRemovable()
                    || !Environment.MEDIA_MOUNTED.equals(storageVolume.getState())) {
                continue;
            }
            addRemovableVolume(context, sharedStorage, storageVolume,
                    storageVolume.getDirectory(), volumes, ids);
        }
    }

    private static void addLegacyRemovableVolumes(Context context, boolean sharedStorage,
            List<Volume> volumes, Set<String> ids) {
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        if (storageManager == null) {
            return;
        }
        // Below API 30 the volume root is derived from each per-volume Download directory instead.
        File[] candidates = context.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);
        if (candidates == null) {
            return;
        }
        for (File candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            StorageVolume storageVolume = storageManager.getStorageVolume(candidate);
            if (storageVolume == null || !storageVolume.isRemovable()
                    || !Environment.MEDIA_MOUNTED.equals(storageVolume.getState())) {
                continue;
            }
            File storageRoot = storageRoot(candidate);
            addRemovableVolume(context, sharedStorage, storageVolume,
                    storageRoot, volumes, ids);
        }
    }

    private static void addRemovableVolume(Context context, boolean sharedStorage,
            StorageVolume storageVolume, File storageRoot, List<Volume> volumes, Set<String> ids) {
        // A root that is null or not a directory adds nothing.
        if (storageRoot == null || !storageRoot.isDirectory()) {
            return;
        }
        String id = volumeId(storageVolume, storageRoot);
        if (ids.contains(id)) {
            return;
        }
        // Null when neither a shared nor a private folder on this root is writable; the volume is
        // then left out.
        File receiveDirectory = removableReceiveDirectory(context, sharedStorage, storageRoot);
        if (receiveDirectory == null) {
            return;
        }
        // Every removable volume gets the same label.
        String label = context.getString(R.string.sd_card);
        volumes.add(new Volume(id, label, true, receiveDirectory));
        ids.add(id);
    }

    /**
     * Prefers the shared directory on the storage root, falling back to the app-private
     * directory on that root.
     */
    private static File removableReceiveDirectory(Context context, boolean sharedStorage, File storageRoot) {
        if (sharedStorage) {
            File shared = new File(storageRoot, SHARED_RECEIVE_DIRECTORY);
            if (isWritableTarget(shared)) {
                return shared;
            }
        }
        // The private fallback must lie on this same volume, so the app's Download directory is
        // matched to the root by path.
        File base = externalFilesDirectory(context, storageRoot);
        if (base == null) {
            return null;
        }
        File privateDirectory = privateReceiveDirectory(context, base);
        return isWritableTarget(privateDirectory) ? privateDirectory : null;
    }

    /**
     * Returns the app's Download files directory on the given storage root, creating it if needed.
     */
    private static File externalFilesDirectory(Context context, File storageRoot) {
        File[] dirs = context.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);
        if (dirs == null) {
            return null;
        }
        // The trailing separator keeps root /storage/card from matching a directory under
        // /storage/card2.
        String root = storageRoot.getAbsolutePath() + File.separator;
        for (File dir : dirs) {
            if (dir == null || !dir.getAbsolutePath().startsWith(root)) {
                continue;
            }
            // If the directory is missing and cannot be created, the volume gets no private
            // folder.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            return dir;
        }
        return null;
    }

    private static File privateReceiveDirectory(Context context, File base) {
        // A null base means the primary external Download directory, then the internal files
        // directory when that is unavailable.
        File resolvedBase = base != null ? base
                : context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (resolvedBase == null) {
            resolvedBase = context.getFilesDir();
        }
        return new File(resolvedBase, PRIVATE_RECEIVE_DIRECTORY);
    }

    private static boolean isWritableTarget(File directory) {
        if (directory == null) {
            return false;
        }
        // A directory that does not exist yet counts as writable when its parent is a writable
        // directory; nothing is created here.
        if (directory.exists()) {
            return directory.isDirectory() && directory.canWrite();
        }
        File parent = directory.getParentFile();
        return parent != null && parent.isDirectory() && parent.canWrite();
    }

    private static String volumeId(StorageVolume storageVolume, File storageRoot) {
        // The UUID is preferred and the root path is the fallback; the external: prefix keeps
        // these IDs from ever equalling internal.
        String uuid = storageVolume.getUuid();
        if (uuid != null && !uuid.trim().isEmpty()) {
            return "external:" + uuid;
        }
        return "external:" + storageRoot.getAbsolutePath();
    }

    private static File storageRoot(File applicationStorageDirectory) {
        File cursor = applicationStorageDirectory.getAbsoluteFile();
        // Walks upward until the parent is exactly /storage and returns that child. Example:
        // /storage/card/Android/data/app/files/Download yields /storage/card; a path with no such
        // ancestor yields null.
        while (cursor != null) {
            File parent = cursor.getParentFile();
            if (parent != null && "/storage".equals(parent.getAbsolutePath())) {
                return cursor;
            }
            cursor = parent;
        }
        return null;
    }

    /**
     * Immutable entry with no equals override, so indexOf in selectedIndex matches only an
     * instance from the same list.
     */
    public static final class Volume {
        private final String id;
        private final String label;
        private final boolean removable;
        private final File receiveDirectory;

        Volume(String id, String label, boolean removable, File receiveDirectory) {
            this.id = id;
            this.label = label;
            this.removable = removable;
            this.receiveDirectory = receiveDirectory;
        }

        public String id() {
            return id;
        }

        public String label() {
            return label;
        }

        public boolean removable() {
            return removable;
        }

        public File receiveDirectory() {
            return receiveDirectory;
        }

        public int iconResource() {
            // The icon depends only on the removable flag.
            return removable ? R.mipmap.icon_sd_card : R.mipmap.storage_phone;
        }
    }
}
