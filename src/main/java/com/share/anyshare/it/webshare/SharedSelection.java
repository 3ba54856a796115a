/*
 * Builds one immutable group of shared items under a random group id, giving each item its own
 * random id. A group is built from plain files, from FileEntry objects, or as a single zip bundle.
 * Construction canonicalizes and checks each source and records what it saw: the canonical path
 * and, for entries, the modification time. For a bundle it records the canonical root and the
 * source list. verifiedFile and verifiedBundle later re-check the disk against these records
 * before handing out the file or bundle. An ordered item list and an unmodifiable id map are built
 * side by side for lookups.
 */
package com.share.anyshare.it.webshare;

import com.share.anyshare.it.files.FileEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** One immutable user-selected file group and its registered sources. */
public final class SharedSelection {
    public static final int TYPE_FILE = 0;
    public static final int TYPE_BUNDLE = 1;

    /**
     * type is TYPE_BUNDLE exactly when a ZipBundle is supplied and TYPE_FILE otherwise. A bundle
     * item has no file.
     */
    public static final class Item {
        public final String id;
        public final String groupId;
        public final String name;
        public final long size;
        public final int type;
        public final String packageName;
        final File file;
        /**
         * The path of the file as passed in. Every file reaching here is already canonical, so
         * verifiedFile can compare a fresh canonicalization against it.
         */
        private final String canonicalPath;
        /**
         * Null when no timestamp was recorded, as for items made from plain files, which skips the
         * modification-time check.
         */
        private final Long expectedModified;
        private final File bundleRoot;
        private final List<File> bundleSources;
        private final ZipBundle bundle;

        /**
         * Passes seven arguments, so it chains to the file, modified-time and package-name
         * overload with both set to null.
         */
        private Item(String id, String groupId, String name, long size, File file) {
            this(id, groupId, name, size, file, null, null);
        }

        private Item(String id, String groupId, String name, long size,
                    File file, Long expectedModified) {
            this(id, groupId, name, size, file, null, null, null, expectedModified, null);
        }

        private Item(String id, String groupId, String name, long size,
                File file, Long expectedModified, String packageName) {
            this(id, groupId, name, size, file, null, null, null, expectedModified, packageName);
        }

        private Item(String id, String groupId, String name, long size, File file,
                    File bundleRoot, List<File> bundleSources, ZipBundle bundle) {
            this(id, groupId, name, size, file, bundleRoot, bundleSources, bundle, null, null);
        }

        private Item(String id, String groupId, String name, long size, File file,
                    File bundleRoot, List<File> bundleSources, ZipBundle bundle,
                    Long expectedModified, String packageName) {
            this.id = id;
            this.groupId = groupId;
            this.name = name;
            this.size = size;
            this.type = bundle == null ? TYPE_FILE : TYPE_BUNDLE;
            // Never null; items without a package name get the empty string.
            this.packageName = packageName == null ? "" : packageName;
            this.file = file;
            this.canonicalPath = file == null ? null : file.getPath();
            this.expectedModified = expectedModified;
            this.bundleRoot = bundleRoot;
            // Copied and wrapped, so later changes to the caller's list do not reach the item.
            this.bundleSources = bundleSources != null
                    ? Collections.unmodifiableList(new ArrayList<>(bundleSources)) : null;
            this.bundle = bundle;
        }

        /**
         * Fails if the item is not a file item. It also fails if the path now canonicalizes to a
         * different path, is no longer a regular file, or has a lastModified that differs from the
         * recorded time. For example, recorded time 1000 and current time 2000 throws IOException.
         */
        File verifiedFile() throws IOException {
            if (type != TYPE_FILE || file == null) {
                throw new IOException("Registered item is not a file");
            }
            File canonical = file.getCanonicalFile();
            if (!canonical.getPath().equals(canonicalPath) || !canonical.isFile()
                    || (expectedModified != null
                        && canonical.lastModified() != expectedModified.longValue())) {
                throw new IOException("Registered source is no longer the selected file");
            }
            return canonical;
        }

        /**
         * The root must still canonicalize to itself and be a readable directory. Each source must
         * still canonicalize to itself, exist and be readable. Only then is the same ZipBundle
         * built at registration returned.
         */
        ZipBundle verifiedBundle() throws IOException {
            if (type != TYPE_BUNDLE || bundle == null
                    || bundleRoot == null || bundleSources == null) {
                throw new IOException("Registered item is not a bundle");
            }
            File root = bundleRoot.getCanonicalFile();
            if (!root.equals(bundleRoot)
                    || !root.isDirectory() || !root.canRead()) {
                throw new IOException("Registered bundle root is no longer available");
            }
            for (File source : bundleSources) {
                File current = source.getCanonicalFile();
                if (!current.equals(source) || !current.exists() || !current.canRead()) {
                    throw new IOException("Registered bundle source is no longer available");
                }
            }
            return bundle;
        }
    }

    private final String groupId;
    private final List<Item> items;
    private final Map<String, Item> itemsById;

    /**
     * Duplicates are found by canonical path, so "dir/../a.txt" and "a.txt" naming one file throw
     * IllegalArgumentException. The size is read once here, and no modification time is recorded.
     */
    public SharedSelection(File... sourceFiles) throws IOException {
        Objects.requireNonNull(sourceFiles, "Selected files required");
        groupId = newOpaqueId("group_");
        List<Item> selected = new ArrayList<>(sourceFiles.length);
        Map<String, Item> byId = new LinkedHashMap<>();
        Map<String, Boolean> paths = new LinkedHashMap<>();
        for (File sourceFile : sourceFiles) {
            File source = canonicalSelectedFile(sourceFile);
            // The map serves as an ordered set: put returns the earlier value, and a non-null
            // result means the path was already seen.
            if (paths.put(source.getPath(), Boolean.TRUE) != null) {
                throw new IllegalArgumentException("Selected files must be unique");
            }
            Item item = new Item(newOpaqueId("item_"), groupId, source.getName(),
                    source.length(), source);
            selected.add(item);
            byId.put(item.id, item);
        }
        items = Collections.unmodifiableList(selected);
        itemsById = Collections.unmodifiableMap(byId);
    }

    public static SharedSelection fromEntries(List<FileEntry> entries) throws IOException {
        return new SharedSelection(entries);
    }

    /**
     * Each entry is checked, canonicalized and measured in turn. Any failure aborts the whole
     * group, so a partial selection is never built.
     */
    private SharedSelection(List<FileEntry> entries) throws IOException {
        Objects.requireNonNull(entries, "Selected entries required");
        groupId = newOpaqueId("group_");
        List<Item> selected = new ArrayList<>(entries.size());
        Map<String, Item> byId = new LinkedHashMap<>();
        Map<String, Boolean> paths = new LinkedHashMap<>();
        for (FileEntry entry : entries) {
            // Check the source again right before publishing it.
            if (!WebSelectionDraft.isReadableUnchanged(entry)) {
                throw new IOException("Selected source changed before publication");
            }
            // This also rejects a file whose own name is empty or holds control characters, even
            // though the entry's name is the one displayed.
            File source = canonicalSelectedFile(entry.file);
            if (paths.put(source.getPath(), Boolean.TRUE) != null) {
                throw new IllegalArgumentException("Selected files must be unique");
            }
            // Keep the entry's display name instead of the file path.
            String name = bundleDisplayName(entry.name);
            // The size is read between two readability checks, so a size read from a file that
            // changed meanwhile is caught by the second check.
            long size = source.length();
            // Re-verify after reading the size, so a file changed meanwhile is refused.
            if (!WebSelectionDraft.isReadableUnchanged(entry)) {
                throw new IOException("Selected source changed before publication");
            }
            Item item = new Item(newOpaqueId("item_"), groupId, name, size,
                    source, Long.valueOf(entry.modified), entry.packageName);
            selected.add(item);
            byId.put(item.id, item);
        }
        items = Collections.unmodifiableList(selected);
        itemsById = Collections.unmodifiableMap(byId);
    }

    /**
     * Wraps one item in a group under that item's own group id.
     */
    private SharedSelection(Item item) {
        groupId = item.groupId;
        items = Collections.singletonList(item);
        itemsById = Collections.singletonMap(item.id, item);
    }

    /**
     * The display name is validated first, then the root and each source are canonicalized. The
     * item size is the bundle's uncompressed byte count. Because the item has no file,
     * verifiedFile always throws for it.
     */
    public static SharedSelection withBundle(String bundleName, File bundleRoot,
                List<File> sources) throws IOException {
        String displayName = bundleDisplayName(bundleName);
        Objects.requireNonNull(bundleRoot, "Owned bundle root required");
        Objects.requireNonNull(sources, "Explicit bundle sources required");
        File root = bundleRoot.getCanonicalFile();
        // Freeze the explicitly supplied sources as canonical files.
        List<File> immutableSources = new ArrayList<>(sources.size());
        for (File source : sources) {
            Objects.requireNonNull(source, "Explicit bundle source required");
            // The canonical copies go to both the ZipBundle and the item, so verifiedBundle
            // compares later canonicalizations against these same values.
            immutableSources.add(source.getCanonicalFile());
        }
        ZipBundle bundle = new ZipBundle(root, immutableSources);
        String groupId = newOpaqueId("group_");
        Item item = new Item(newOpaqueId("item_"), groupId, displayName,
                bundle.uncompressedBytes(), null, root, immutableSources, bundle);
        return new SharedSelection(item);
    }
    public String getGroupId() { return groupId; }
    public List<Item> items() { return items; }
    public Item findById(String itemId) {
        if (itemId == null) return null;
        return itemsById.get(itemId);
    }
    /**
     * A null or different group id makes equals false and returns null.
     */
    public Item find(String groupId, String itemId) {
        if (!this.groupId.equals(groupId)) return null;
        return findById(itemId);
    }
    /**
     * Canonicalization failures surface as IOException, and the content checks as
     * IllegalArgumentException. The empty-name check covers a path such as the filesystem root,
     * whose name is empty.
     */
    private static File canonicalSelectedFile(File sourceFile) throws IOException {
        Objects.requireNonNull(sourceFile, "Selected file required");
        File source = sourceFile.getCanonicalFile();
        if (!source.isFile()) {
            throw new IllegalArgumentException("Selected source must be a regular file");
        }
        if (!source.canRead()) {
            throw new IllegalArgumentException("Selected source must be readable");
        }
        String name = source.getName();
        if (name.length() == 0 || hasControlCharacter(name)) {
            throw new IllegalArgumentException("Selected source has an unsafe display name");
        }
        return source;
    }

    /**
     * trim is used only for the blank test, so the name is returned untrimmed: " a " is accepted
     * as " a ", while "   " is rejected.
     */
    private static String bundleDisplayName(String bundleName) {
        Objects.requireNonNull(bundleName, "Bundle display name required");
        if (bundleName.trim().length() == 0
                || bundleName.equals(".") || bundleName.equals("..")
                || bundleName.indexOf('/') >= 0 || bundleName.indexOf('\\') >= 0
                || hasControlCharacter(bundleName)) {
            throw new IllegalArgumentException("Bundle display name must be one safe name");
        }
        return bundleName;
    }

    /**
     * Flags characters below 0x20 and DEL (0x7f); for example, a name containing a tab (0x09) is
     * rejected.
     */
    private static boolean hasControlCharacter(String value) {
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character < 0x20 || character == 0x7f) return true;
        }
        return false;
    }
    /**
     * The prefix followed by the 32 hex digits of a random UUID with its dashes removed.
     */
    private static String newOpaqueId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }
}
