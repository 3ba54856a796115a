/*
 * Turns several sources into lists of FileEntry for the sharing screens: installed packages, one
 * directory, MediaStore queries for APKs, document categories and media, a recursive walk of
 * shared storage, and a list of remembered paths. Most queries return a Result that holds an
 * unmodifiable entry list, a Problem and the usable and total space of the external storage root.
 * Access is checked first through hasSharedStorageAccess or media permissions. The scanning loops
 * poll the thread's interrupt flag, so another thread can cancel them and get back what was
 * gathered so far, marked READ_FAILED. Filtering, grouping and ordering rules are handed to the
 * catalog classes.
 */
package com.share.anyshare.it.files;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.share.anyshare.it.files.catalog.FileAggregateCatalog;
import com.share.anyshare.it.files.catalog.InstalledAppCatalog;
import com.share.anyshare.it.files.catalog.LocalApkCatalog;
import com.share.anyshare.it.files.navigation.DirectoryCatalog;
import com.share.anyshare.it.storage.SharedStoragePolicy;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class FileRepository {
    /**
     * NONE means the list is complete. PARTIAL_ACCESS means some items were skipped but the list
     * is still usable. ACCESS_DENIED and READ_FAILED may still carry entries that were collected
     * before the failure or the interruption.
     */
    public enum Problem { NONE, ACCESS_DENIED, READ_FAILED, PARTIAL_ACCESS }
    /**
     * Maps one-to-one onto FileAggregateCatalog.Category through aggregateCategory; filterCategory
     * applies its own extension and size rules to the same values.
     */
    public enum Category { DOCUMENTS, EBOOKS, ARCHIVES, LARGE }
    public static final class Result {
        public final List<FileEntry> entries;
        public final Problem problem;
        public final long availableBytes, totalBytes;
        public final AppGroups appGroups;
        public final File directory;
        /**
         * Leaves directory null. Every query except directory() builds its result through this
         * form.
         */
        private Result(List<FileEntry> entries, Problem problem, File root, AppGroups appGroups) {
            this(entries, problem, root, appGroups, null);
        }

        private Result(List<FileEntry> entries, Problem problem, File root, AppGroups appGroups, File directory) {
            // The list is copied before it is wrapped, so later changes to the caller's list do
            // not show up in the result.
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
            this.problem = problem;
            this.appGroups = appGroups;
            this.directory = directory;
            // Space is read from the root when the Result is built, so each Result holds a fresh
            // figure. A null root, as from scanSharedFiles, gives zero for both values.
            availableBytes = root == null ? 0 : root.getUsableSpace();
            totalBytes = root == null ? 0 : root.getTotalSpace();
        }
    }
    /**
     * Only installedApps fills these groups; every other Result carries null here.
     */
    public static final class AppGroups {
        public final List<FileEntry> recent;
        public final List<FileEntry> applications;
        public final List<FileEntry> systemApplications;

        private AppGroups(
                List<FileEntry> recent,
                List<FileEntry> applications,
                List<FileEntry> systemApplications) {
            this.recent = Collections.unmodifiableList(new ArrayList<>(recent));
            this.applications = Collections.unmodifiableList(new ArrayList<>(applications));
            this.systemApplications =
                    Collections.unmodifiableList(new ArrayList<>(systemApplications));
        }
    }

    private final Context context;
    private final File root;

    public FileRepository(Context context) {
        // The application context is kept so the repository does not hold on to an activity.
        this.context = context.getApplicationContext();
        // Fixed at construction; it is both the source of the space figures and the scan root for
        // sharedFiles.
        root = Environment.getExternalStorageDirectory();
    }

    public File root() {
        return root;
    }

    /**
     * On R and later the grant is all-files access; below R it is WRITE_EXTERNAL_STORAGE. Each
     * flag is forced to false on the other side of the version line, and the short-circuit keeps
     * isExternalStorageManager from being called below R. SharedStoragePolicy makes the final
     * decision from these inputs.
     */
    public boolean hasSharedStorageAccess() {
        return SharedStoragePolicy.permits(
                Build.VERSION.SDK_INT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && Environment.isExternalStorageManager(),
                Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                        && ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED);
    }

    public Result installedApps() {
        return installedApps(false);
    }

    public Result launchableApps() {
        return installedApps(true);
    }

    /**
     * Builds one entry per package from its base APK plus split APKs, then lets
     * InstalledAppCatalog order the apps and split them into recent, user and system groups. A
     * RuntimeException from the package manager returns the apps gathered so far as READ_FAILED,
     * with no groups.
     */
    private Result installedApps(boolean visibleToUserOnly) {
        List<InstalledApp> apps = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        try {
        // The launcher set is resolved once before the loop, so each package check is a hash
        // lookup.
        Set<String> visiblePackages = visibleToUserOnly
                ? launchablePackages(pm) : Collections.emptySet();
        for (PackageInfo p : pm.getInstalledPackages(0)) {
            // On interruption the apps gathered so far are returned ungrouped, and appGroups stays
            // null.
            if (Thread.currentThread().isInterrupted()) {
                return result(entries(apps), Problem.READ_FAILED);
            }
            ApplicationInfo info = p.applicationInfo;
            // A package without application info or a public source path has no file to offer, so
            // it is skipped.
            if (info == null || info.publicSourceDir == null) continue;
            if (visibleToUserOnly
                    && (!info.enabled || !visiblePackages.contains(p.packageName))) {
                continue;
            }
            try {
                String name;
                // If the label cannot be loaded, the package name is used, so the app still
                // appears.
                try {
                    name = info.loadLabel(pm).toString();
                } catch (RuntimeException e) {
                    name = p.packageName;
                }
                List<File> sourceFiles = packageSources(info);
                File base = new File(info.publicSourceDir);
                FileEntry entry = FileEntry.installedApp(
                        base, name, p.packageName, base.lastModified(), sourceFiles);
                // The system flag comes from the FLAG_SYSTEM bit. The base path is passed on
                // separately so the catalog can read it through InstalledApp.
                apps.add(new InstalledApp(entry, info.publicSourceDir, (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0));
            } catch (IOException | SecurityException ignored) {
                // An app whose entry cannot be built is left out.
            }
        }
        // Grouping and ordering are left to the catalog, which also receives this app's own
        // package name.
        InstalledAppCatalog.Groups groups = InstalledAppCatalog.groups(apps, context.getPackageName());
        // The flat list follows groups.ordered, while AppGroups carries the three sublists
        // separately.
        return new Result(
                entries(groups.ordered),
                Problem.NONE,
                root,
                new AppGroups(
                        entries(groups.recent),
                        entries(groups.applications),
                        entries(groups.systemApplications)));
        } catch (RuntimeException e) {
            return result(entries(apps), Problem.READ_FAILED);
        }
    }

    /**
     * Collects the package names that own at least one MAIN/LAUNCHER activity, meaning apps with a
     * launcher icon. Results with no activity info or package name are ignored.
     */
    private static Set<String> launchablePackages(PackageManager packageManager) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Set<String> packages = new HashSet<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(launcher, 0)) {
            if (info.activityInfo != null && info.activityInfo.packageName != null) {
                packages.add(info.activityInfo.packageName);
            }
        }
        return packages;
    }

    /**
     * DirectoryCatalog decides which directory is actually shown, which may not be the one
     * requested, and reports its own problem. This method only turns each listed item into a
     * FileEntry and reports the directory that was really captured.
     */
    public Result directory(File requested) {
        DirectoryCatalog.Snapshot snapshot =
                DirectoryCatalog.capture(root, requested, hasSharedStorageAccess());
        List<FileEntry> entries = new ArrayList<>();
        // Starts out true when the catalog has already reported partial access.
        boolean partial = snapshot.problem == DirectoryCatalog.Problem.PARTIAL_ACCESS;
        for (DirectoryCatalog.Entry item : snapshot.entries) {
            if (Thread.currentThread().isInterrupted()) {
                return new Result(entries, Problem.READ_FAILED, root, null, snapshot.directory);
            }
            try {
                // Directories are tagged without probing them; files are classified by kindOf,
                // which can throw and so marks the result partial.
                FileEntry.Kind kind =
                        item.directory ? FileEntry.Kind.DIRECTORY : FileEntry.kindOf(item.file);
                entries.add(new FileEntry(item.file, item.name, kind, null, 0));
            } catch (IOException | SecurityException e) {
                partial = true;
            }
        }
        // Per-entry failures can only raise NONE to PARTIAL_ACCESS. For example, catalog NONE plus
        // one failed entry gives PARTIAL_ACCESS, while catalog READ_FAILED stays READ_FAILED
        // however many entries succeeded.
        Problem problem = snapshot.problem == DirectoryCatalog.Problem.NONE && partial
                ? Problem.PARTIAL_ACCESS : directoryProblem(snapshot.problem);
        return new Result(entries, problem, root, null, snapshot.directory);
    }

    /**
     * Finds APK files through the MediaStore files table by path suffix. Each candidate is parsed
     * with the package manager, and LocalApkCatalog decides whether it is listed.
     */
    public Result localApks() {
        if (!hasSharedStorageAccess()) {
            return result(Collections.emptyList(), Problem.ACCESS_DENIED);
        }
        List<FileEntry> entries = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        boolean partial = false;
        // The only filter is the DATA path ending in .apk; whether a row really is a package is
        // checked later, file by file.
        try (Cursor c = context.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.Files.FileColumns.DATA},
                MediaStore.Files.FileColumns.DATA + " like ?",
                new String[]{"%.apk"},
                null)) {
            // ContentResolver.query may return null when the provider cannot be reached; that
            // counts as a read failure.
            if (c == null) return result(entries, Problem.READ_FAILED);
            int pathIndex = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            while (c.moveToNext()) {
                if (Thread.currentThread().isInterrupted()) {
                    return result(entries, Problem.READ_FAILED);
                }
                try {
                    String path = c.getString(pathIndex);
                    if (path == null) {
                        partial = true;
                        continue;
                    }
                    try {
                        File file = new File(path);
                        boolean exists = file.exists();
                        long length = exists ? file.length() : 0;
                        boolean valid = false;
                        CharSequence label = null;
                        PackageInfo pkg = null;
                        // Only existing, non-empty files are parsed. Missing or empty ones still
                        // reach LocalApkCatalog with valid false, and it decides what to do with
                        // them.
                        if (exists && length != 0) {
                            pkg = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
                            if (pkg != null && pkg.applicationInfo != null) {
                                ApplicationInfo appInfo = pkg.applicationInfo;
                                // Pointing both source paths at the archive lets loadLabel read
                                // the label from the APK's own resources, even though it is not
                                // installed.
                                appInfo.sourceDir = path;
                                appInfo.publicSourceDir = path;
                                valid = true;
                                label = appInfo.loadLabel(pm);
                            }
                        }
                        if (!LocalApkCatalog.qualifies(valid, label, exists, length)) {
                            continue;
                        }
                        entries.add(new FileEntry(file, null, FileEntry.Kind.APK, null, 0));
                    } catch (SecurityException e) {
                        partial = true;
                    } catch (IOException | RuntimeException e) {
                        // A malformed APK is skipped without affecting the other entries.
                    }
                } catch (RuntimeException e) {
                    // One unreadable MediaStore row must not omit valid APKs.
                    partial = true;
                }
            }
        } catch (SecurityException e) {
            return result(entries, Problem.ACCESS_DENIED);
        } catch (RuntimeException e) {
            return result(entries, Problem.READ_FAILED);
        }
        // Sorting by file name happens after the cursor is closed, so interrupted or failed runs
        // return their entries unsorted.
        return result(
                LocalApkCatalog.order(entries, entry -> entry.file.getName()),
                partial ? Problem.PARTIAL_ACCESS : Problem.NONE);
    }

    /**
     * Returns no entries; only the space figures of the root are useful here.
     */
    public Result capacity() {
        return result(Collections.emptyList(), Problem.NONE);
    }

    /**
     * The projection, selection, arguments and sort order all come from FileAggregateCatalog for
     * the category. Each indexed row is then checked against the file on disk before it is listed.
     */
    public Result aggregate(Category category) {
        if (!hasSharedStorageAccess()) {
            return result(Collections.emptyList(), Problem.ACCESS_DENIED);
        }
        FileAggregateCatalog.Category requested = aggregateCategory(category);
        List<FileEntry> entries = new ArrayList<>();
        boolean partial = false;
        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                FileAggregateCatalog.projection(),
                FileAggregateCatalog.selection(requested),
                FileAggregateCatalog.selectionArgs(requested),
                FileAggregateCatalog.sortOrder(requested))) {
            if (cursor == null) {
                return result(entries, Problem.READ_FAILED);
            }
            int path = cursor.getColumnIndexOrThrow(
                    MediaStore.Files.FileColumns.DATA);
            int size = cursor.getColumnIndexOrThrow(
                    MediaStore.Files.FileColumns.SIZE);
            while (cursor.moveToNext()) {
                if (Thread.currentThread().isInterrupted()) {
                    return result(entries, Problem.READ_FAILED);
                }
                String mediaPath;
                long mediaSize;
                try {
                    // Both columns are read inside one try, so a malformed row is skipped as a
                    // whole and the rest of the cursor keeps going.
                    mediaPath = cursor.getString(path);
                    mediaSize = cursor.getLong(size);
                } catch (RuntimeException e) {
                    // A malformed indexed row must not omit valid rows.
                    partial = true;
                    continue;
                }
                if (mediaPath == null) {
                    partial = true;
                    continue;
                }
                try {
                    File file = new File(mediaPath);
                    boolean exists = file.exists();
                    long length = exists ? file.length() : 0;
                    boolean directory = exists && file.isDirectory();
                    // The catalog sees both the indexed size and the size on disk, plus whether
                    // the file exists and whether it is a directory, so stale index rows can be
                    // rejected.
                    if (!FileAggregateCatalog.qualifies(
                            requested,
                            new FileAggregateCatalog.MediaRow(
                                    mediaPath, mediaSize, length, exists, directory))) {
                        continue;
                    }
                    // The entry records the MediaStore size, not the current length on disk.
                    entries.add(FileEntry.indexedFile(file, mediaSize));
                } catch (SecurityException | IOException e) {
                    partial = true;
                }
            }
        } catch (SecurityException e) {
            return result(entries, Problem.ACCESS_DENIED);
        } catch (RuntimeException e) {
            return result(entries, Problem.READ_FAILED);
        }
        // LARGE is ordered by the current length on disk, which is read again here. The other
        // categories are grouped by file name through the catalog.
        List<FileEntry> ordered = requested == FileAggregateCatalog.Category.LARGE
                ? FileAggregateCatalog.orderLarge(entries, entry -> entry.file.length())
                : FileAggregateCatalog.orderGrouped(
                        requested, entries, entry -> entry.file.getName());
        return result(ordered, partial ? Problem.PARTIAL_ACCESS : Problem.NONE);
    }

    /**
     * Runs aggregate once per category, one after another, so four separate MediaStore queries are
     * made. Each Result carries its own problem, and the returned map cannot be modified.
     */
    public Map<Category, Result> aggregateCategories() {
        EnumMap<Category, Result> results = new EnumMap<>(Category.class);
        for (Category category : Category.values()) {
            results.put(category, aggregate(category));
        }
        return Collections.unmodifiableMap(results);
    }

    /**
     * Splits entries that were already fetched into type groups by file name, without a new query.
     */
    public List<FileAggregateCatalog.TypeGroup<FileEntry>> typeGroups(
            Category category, List<FileEntry> entries) {
        return FileAggregateCatalog.groups(
                aggregateCategory(category), entries, entry -> entry.file.getName());
    }

    public Result sharedFiles() {
        return sharedFiles(false);
    }

    /**
     * Walks the whole external root recursively. It needs shared-storage access and returns an
     * empty ACCESS_DENIED result without it.
     */
    public Result sharedFiles(boolean includeDirectories) {
        if (!hasSharedStorageAccess()) {
            return result(Collections.emptyList(), Problem.ACCESS_DENIED);
        }
        return scanSharedFiles(root, includeDirectories);
    }

    /**
     * Supplies the device SDK level and external storage directory, so the four-argument form can
     * be driven with any values.
     */
    static Result scanSharedFiles(File root, boolean includeDirectories) {
        return scanSharedFiles(
                root,
                includeDirectories,
                Build.VERSION.SDK_INT,
                Environment.getExternalStorageDirectory());
    }

    /**
     * Breadth-first walk using a FIFO deque. Paths are resolved canonically, so a link leading
     * outside the root is skipped and marked partial, each directory is listed once even when
     * reached through links, and each file path is listed once. The result is sorted with
     * directories first, then by collated name.
     */
    static Result scanSharedFiles(
            File root, boolean includeDirectories, int sdkInt, File externalRoot) {
        // With no root there is nothing to scan, so the result is ACCESS_DENIED with zero space.
        if (root == null) {
            return new Result(
                    Collections.emptyList(), Problem.ACCESS_DENIED, null, null);
        }
        List<FileEntry> entries = new ArrayList<>();
        Deque<File> pending = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        Set<String> seenFiles = new HashSet<>();
        File canonicalRoot;
        try {
            canonicalRoot = root.getCanonicalFile();
        } catch (IOException | SecurityException e) {
            return new Result(
                    entries, Problem.READ_FAILED, root, null);
        }
        String canonicalRootPath = canonicalRoot.getPath();
        String canonicalExternalRoot;
        try {
            canonicalExternalRoot = externalRoot == null
                    ? null : externalRoot.getCanonicalPath();
        } catch (IOException | SecurityException e) {
            return new Result(
                    entries, Problem.READ_FAILED, root, null);
        }
        // Starts from the canonical root so that later comparisons against canonicalRootPath
        // match.
        pending.add(canonicalRoot);
        boolean partial = false;
        while (!pending.isEmpty()) {
            if (Thread.currentThread().isInterrupted()) {
                return new Result(
                        entries, Problem.READ_FAILED, root, null);
            }
            File directory = pending.removeFirst();
            try {
                String canonical = directory.getCanonicalPath();
                // The separator is appended before the prefix test, so that /storage/emulated/0x
                // is not taken to be inside /storage/emulated/0. The visited check stops link
                // cycles, because a second arrival at the same canonical path fails to add.
                if ((!canonical.equals(canonicalRootPath)
                        && !canonical.startsWith(canonicalRootPath + File.separator))
                        || !visited.add(canonical)) {
                    continue;
                }
                File[] children = directory.listFiles();
                // listFiles returns null for an unreadable directory, which counts as partial
                // access.
                if (children == null) {
                    partial = true;
                    continue;
                }
                for (File child : children) {
                    if (Thread.currentThread().isInterrupted()) {
                        return new Result(
                                entries, Problem.READ_FAILED, root, null);
                    }
                    // This first check uses the path as listed, so restricted folders are skipped
                    // before they are resolved. The second check below catches links that resolve
                    // into them.
                    if (isPlatformRestrictedDirectory(
                            canonicalExternalRoot,
                            canonicalRootPath,
                            child.getAbsolutePath(),
                            sdkInt)) {
                        continue;
                    }
                    try {
                        File file = child.getCanonicalFile();
                        String path = file.getPath();
                        // A link whose target lies outside the root is not listed and marks the
                        // result partial.
                        if (!isWithin(canonicalRootPath, path)) {
                            partial = true;
                            continue;
                        }
                        if (isPlatformRestrictedDirectory(
                                canonicalExternalRoot,
                                canonicalRootPath,
                                path,
                                sdkInt)) {
                            continue;
                        }
                        if (file.isDirectory()) {
                            // A directory entry needs includeDirectories, must not be the root
                            // itself, must be readable and must not have been seen before. It
                            // takes the name of the link rather than the target. Unreadable
                            // directories are still queued; listing them fails later and marks the
                            // result partial again.
                            if (includeDirectories
                                    && !path.equals(canonicalRootPath)
                                    && file.canRead()
                                    && seenFiles.add(path)) {
                                entries.add(new FileEntry(
                                        file,
                                        child.getName(),
                                        FileEntry.Kind.DIRECTORY,
                                        null,
                                        0));
                            } else if (!file.canRead()) {
                                partial = true;
                            }
                            pending.addLast(file);
                        } else if (file.isFile() && file.canRead()) {
                            if (seenFiles.add(path)) {
                                entries.add(new FileEntry(
                                        file, null, FileEntry.kindOf(file), null, 0));
                            }
                        } else {
                            partial = true;
                        }
                    } catch (IOException | SecurityException entryError) {
                        partial = true;
                    }
                }
            } catch (IOException | SecurityException e) {
                partial = true;
            }
        }
        // Uses the collator for the default locale. Ties are broken by key, so the order is total
        // and stable across runs.
        Collections.sort(entries, nameOrder(Collator.getInstance()));
        return new Result(
                entries, partial ? Problem.PARTIAL_ACCESS : Problem.NONE, root, null);
    }

    /**
     * Uses the same separator rule as the walk: a path counts only if it equals the root or
     * continues after a separator.
     */
    private static boolean isWithin(String root, String path) {
        return path.equals(root) || path.startsWith(root + File.separator);
    }

    /**
     * Applies only on R and later, and only when the scan root is the external root itself. For
     * example, with both set to /storage/emulated/0, the path /storage/emulated/0/Android/data/x
     * returns true; with a subfolder as scan root, it returns false.
     */
    static boolean isPlatformRestrictedDirectory(
            String externalRoot, String scanRoot, String path, int sdkInt) {
        if (sdkInt < Build.VERSION_CODES.R
                || externalRoot == null
                || !externalRoot.equals(scanRoot)) {
            return false;
        }
        String androidRoot = externalRoot + File.separator + "Android";
        return isWithin(androidRoot + File.separator + "data", path)
                || isWithin(androidRoot + File.separator + "obb", path);
    }

    /**
     * Turns remembered paths back into entries in input order, keeping the first entry for each
     * key. Null or empty paths, missing files and non-regular files are dropped silently;
     * unreadable files mark the result partial.
     */
    public Result historySources(List<String> paths) {
        LinkedHashMap<String, FileEntry> found = new LinkedHashMap<>();
        boolean partial = false;
        for (String path : paths) {
            if (Thread.currentThread().isInterrupted()) {
                return result(new ArrayList<>(found.values()), Problem.READ_FAILED);
            }
            if (path == null || path.isEmpty()) {
                continue;
            }
            try {
                File file = new File(path);
                if (!file.isFile()) {
                    continue;
                }
                if (!file.canRead()) {
                    partial = true;
                    continue;
                }
                FileEntry entry = new FileEntry(file, null, FileEntry.kindOf(file), null, 0);
                if (!found.containsKey(entry.key)) {
                    found.put(entry.key, entry);
                }
            } catch (IOException | SecurityException e) {
                partial = true;
            }
        }
        return result(
                new ArrayList<>(found.values()),
                partial ? Problem.PARTIAL_ACCESS : Problem.NONE);
    }

    /**
     * PHOTO and VIDEO get their own collections, and every other kind is read from the audio
     * collection. On TIRAMISU and later the matching per-type permission is checked; below that,
     * READ_EXTERNAL_STORAGE.
     */
    public Result media(FileEntry.Kind kind) {
        Uri uri;
        String permission;
        if (kind == FileEntry.Kind.PHOTO) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? Manifest.permission.READ_MEDIA_IMAGES
                    : Manifest.permission.READ_EXTERNAL_STORAGE;
        } else if (kind == FileEntry.Kind.VIDEO) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? Manifest.permission.READ_MEDIA_VIDEO
                    : Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? Manifest.permission.READ_MEDIA_AUDIO
                    : Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        boolean sharedAccess = hasSharedStorageAccess();
        boolean mediaPermission = ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
        // On UPSIDE_DOWN_CAKE and later, a grant for user-selected visual media counts for photos
        // and videos. When it is the only access, the result is marked partial from the start,
        // because only the chosen items are visible.
        boolean selectedPhotoAccess = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && kind != FileEntry.Kind.SONG
                && ContextCompat.checkSelfPermission(
                        context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                == PackageManager.PERMISSION_GRANTED;
        if (!sharedAccess && !mediaPermission && !selectedPhotoAccess) {
            return result(Collections.emptyList(), Problem.ACCESS_DENIED);
        }
        LinkedHashMap<String, FileEntry> entries = new LinkedHashMap<>();
        boolean partial = selectedPhotoAccess && !mediaPermission && !sharedAccess;
        // Songs also read title and artist; the other kinds need only the path and the display
        // name.
        String[] projection = kind == FileEntry.Kind.SONG
                ? new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST}
                : new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
        try (Cursor c = context.getContentResolver().query(
                uri, projection, null, null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            if (c == null) return result(Collections.emptyList(), Problem.READ_FAILED);
            int pathIndex = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            int nameIndex = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int titleIndex = kind == FileEntry.Kind.SONG
                    ? c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE) : -1;
            int artistIndex = kind == FileEntry.Kind.SONG
                    ? c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST) : -1;
            while (c.moveToNext()) {
                if (Thread.currentThread().isInterrupted()) {
                    return result(new ArrayList<>(entries.values()), Problem.READ_FAILED);
                }
                String path = c.getString(pathIndex);
                String name = c.getString(nameIndex);
                if (path == null) {
                    partial = true;
                    continue;
                }
                File file = new File(path);
                // Rows whose file is gone or cannot be read are skipped and mark the result
                // partial.
                if (!file.isFile() || !file.canRead()) {
                    partial = true;
                    continue;
                }
                try {
                    String title = titleIndex < 0 ? null : c.getString(titleIndex);
                    String artist = artistIndex < 0 ? null : c.getString(artistIndex);
                    // A non-blank song title replaces the display name. A blank artist, or
                    // MediaStore's placeholder compared without regard to case, becomes null; any
                    // other artist is trimmed.
                    if (title != null && !title.trim().isEmpty()) {
                        name = title;
                    }
                    if (artist == null || artist.trim().isEmpty()
                            || "<unknown>".equalsIgnoreCase(artist)) {
                        artist = null;
                    } else {
                        artist = artist.trim();
                    }
                    FileEntry entry = FileEntry.mediaFile(file, kind, name, artist);
                    entries.put(entry.key, entry);
                } catch (IOException | SecurityException e) {
                    partial = true;
                }
            }
        } catch (SecurityException e) {
            return result(new ArrayList<>(entries.values()), Problem.ACCESS_DENIED);
        } catch (RuntimeException e) {
            return result(new ArrayList<>(entries.values()), Problem.READ_FAILED);
        }
        return result(new ArrayList<>(entries.values()),
                partial ? Problem.PARTIAL_ACCESS : Problem.NONE);
    }

    /**
     * Matches on the lower-cased file name only, so Report.DOCX counts as a document. LARGE falls
     * to the default branch, which keeps entries over 50 MiB, that is 52,428,800 bytes, judged by
     * the entry's size field.
     */
    public List<FileEntry> filterCategory(List<FileEntry> input, Category category) {
        List<FileEntry> out = new ArrayList<>();
        for (FileEntry e : input) {
            String n = e.file.getName().toLowerCase(Locale.ROOT);
            boolean match;
            switch (category) {
                case DOCUMENTS:
                    match = n.matches(".*\\.(doc|docx|ppt|pptx|xls|xlsx|wps)$");
                    break;
                case EBOOKS:
                    match = n.matches(".*\\.(pdf|txt|mobi|umd|ebk|chm)$");
                    break;
                case ARCHIVES:
                    match = n.matches(".*\\.(zip|rar|iso|7z)$");
                    break;
                default:
                    match = e.size > 50 * 1024 * 1024;
            }
            if (match) out.add(e);
        }
        return out;
    }

    /**
     * Attaches the repository root for the space figures, and sets no app groups and no directory.
     */
    private Result result(List<FileEntry> entries, Problem problem) {
        return new Result(entries, problem, root, null);
    }

    /**
     * Lists the base APK first, then each split path that is not null, in the order the package
     * manager gives them.
     */
    private static List<File> packageSources(ApplicationInfo info) {
        List<File> files = new ArrayList<>();
        files.add(new File(info.publicSourceDir));
        if (info.splitSourceDirs != null) {
            for (String split : info.splitSourceDirs) {
                if (split != null) files.add(new File(split));
            }
        }
        return files;
    }

    /**
     * Unwraps the entries while keeping the order of the apps.
     */
    private static List<FileEntry> entries(List<InstalledApp> apps) {
        List<FileEntry> entries = new ArrayList<>(apps.size());
        for (InstalledApp app : apps) {
            entries.add(app.entry);
        }
        return entries;
    }

    /**
     * Maps each constant to the catalog category of the same name; any value that is not listed
     * fails at once instead of being guessed.
     */
    private static FileAggregateCatalog.Category aggregateCategory(Category category) {
        switch (category) {
            case DOCUMENTS:
                return FileAggregateCatalog.Category.DOCUMENTS;
            case EBOOKS:
                return FileAggregateCatalog.Category.EBOOKS;
            case ARCHIVES:
                return FileAggregateCatalog.Category.ARCHIVES;
            case LARGE:
                return FileAggregateCatalog.Category.LARGE;
            default:
                throw new AssertionError(category);
        }
    }

    /**
     * Translates the catalog's problem one-to-one; a value that is not listed throws instead of
     * being treated as success.
     */
    private static Problem directoryProblem(DirectoryCatalog.Problem problem) {
        switch (problem) {
            case NONE:
                return Problem.NONE;
            case ACCESS_DENIED:
                return Problem.ACCESS_DENIED;
            case READ_FAILED:
                return Problem.READ_FAILED;
            case PARTIAL_ACCESS:
                return Problem.PARTIAL_ACCESS;
            default:
                throw new AssertionError(problem);
        }
    }

    /**
     * Puts directories before every other kind, then compares names with the collator, and falls
     * back to the key when the collator finds two names equal.
     */
    private static Comparator<FileEntry> nameOrder(Collator collator) {
        return (left, right) -> {
            if (left.kind == FileEntry.Kind.DIRECTORY
                    && right.kind != FileEntry.Kind.DIRECTORY) return -1;
            if (left.kind != FileEntry.Kind.DIRECTORY
                    && right.kind == FileEntry.Kind.DIRECTORY) return 1;
            int comparison = collator.compare(left.name, right.name);
            return comparison != 0 ? comparison : left.key.compareTo(right.key);
        };
    }

    /**
     * Adapts an entry to InstalledAppCatalog.App. Label, package name and modified time are read
     * from the FileEntry, while the base path and the system flag are kept in their own fields.
     */
    private static final class InstalledApp implements InstalledAppCatalog.App {
        final FileEntry entry;
        final String publicSourcePath;
        final boolean systemFlag;

        InstalledApp(FileEntry entry, String publicSourcePath, boolean systemFlag) {
            this.entry = entry;
            this.publicSourcePath = publicSourcePath;
            this.systemFlag = systemFlag;
        }

        @Override
        public CharSequence label() {
            return entry.name;
        }

        @Override
        public String packageName() {
            return entry.packageName;
        }

        @Override
        public String basePath() {
            return publicSourcePath;
        }

        @Override
        public long baseModified() {
            return entry.modified;
        }

        @Override
        public boolean systemFlag() {
            return systemFlag;
        }
    }
}
