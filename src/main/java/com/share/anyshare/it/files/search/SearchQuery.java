/*
 * Runs a case-insensitive substring match of a query over the loaded index and groups the matches
 * by entry kind. Matches are first collected by key, keeping the first entry for each key. They
 * are then split into groups in the enum's declared order, and empty groups are left out.
 */
package com.share.anyshare.it.files.search;

import com.share.anyshare.it.files.FileEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class SearchQuery {
    /**
     * Declaration order here is the order in which groups appear in a Result.
     */
    public enum Group {
        APPS,
        VIDEOS,
        PHOTOS,
        SONGS,
        CONTACTS,
        FILES
    }

    public static final class GroupResult {
        public final Group group;
        public final List<FileEntry> entries;

        private GroupResult(Group group, List<FileEntry> entries) {
            this.group = group;
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        }
    }

    public static final class Result {
        public final List<GroupResult> groups;
        /**
         * Sum of the entry counts over all groups.
         */
        public final int total;

        private Result(List<GroupResult> groups, int total) {
            this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
            this.total = total;
        }

        public boolean isEmpty() {
            return total == 0;
        }

        /**
         * Builds a new list on each call, flattened in group order.
         */
        public List<FileEntry> entries() {
            List<FileEntry> entries = new ArrayList<>();
            for (GroupResult group : groups) entries.addAll(group.entries);
            return entries;
        }
    }

    /**
     * Shared result for an empty query, no matches or an interrupt; its group list cannot be
     * modified.
     */
    private static final Result EMPTY = new Result(Collections.emptyList(), 0);

    private SearchQuery() {}

    public static Result search(List<FileEntry> index, String query) {
        // A null or empty query yields no results rather than matching everything.
        if (query == null || query.isEmpty() || index == null || index.isEmpty()) return EMPTY;
        // Locale.ROOT keeps lowercasing independent of the device language; e.g. query "Cam"
        // becomes "cam" and matches names "Camera" and "webcam".
        String needle = query.toLowerCase(Locale.ROOT);
        LinkedHashMap<String, FileEntry> matches = new LinkedHashMap<>();
        for (FileEntry entry : index) {
            if (Thread.currentThread().isInterrupted()) return EMPTY;
            // Checking the key before matching lets the first entry seen for a key decide it; a
            // later entry with the same key is skipped even if its name matches.
            if (entry == null || entry.name == null || matches.containsKey(entry.key)) continue;
            if (entry.name.toLowerCase(Locale.ROOT).contains(needle)) {
                matches.put(entry.key, entry);
            }
        }
        List<GroupResult> groups = new ArrayList<>();
        int total = 0;
        // One pass over the matches for each group, six passes in all.
        for (Group group : Group.values()) {
            List<FileEntry> members = new ArrayList<>();
            for (FileEntry entry : matches.values()) {
                if (groupOf(entry) == group) members.add(entry);
            }
            if (members.isEmpty()) continue;
            groups.add(new GroupResult(group, members));
            total += members.size();
        }
        return total == 0 ? EMPTY : new Result(groups, total);
    }

    /**
     * Kinds other than APP, VIDEO, PHOTO and SONG, including APK, fall into FILES.
     */
    static Group groupOf(FileEntry entry) {
        switch (entry.kind) {
            case APP:
                return Group.APPS;
            case VIDEO:
                return Group.VIDEOS;
            case PHOTO:
                return Group.PHOTOS;
            case SONG:
                return Group.SONGS;
            default:
                return Group.FILES;
        }
    }
}
