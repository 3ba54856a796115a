package com.share.anyshare.it.files.search;

/** Lightweight navigation state used by the picker bottom sheet. */
public final class PickerNavigation {
    /**
     * Slot numbers are the stable values that get saved and restored; chip order lives separately
     * in DISPLAY_ORDER, e.g. tabAt(1) is APPS (5).
     */
    public static final int HISTORY = 0;
    public static final int VIDEOS = 1;
    public static final int PHOTOS = 2;
    public static final int SONGS = 3;
    public static final int FILES = 4;
    public static final int APPS = 5;
    public static final int TAB_COUNT = 6;

    /** Visual chip order; Apps sits next to History. */
    private static final int[] DISPLAY_ORDER = {
            HISTORY, APPS, VIDEOS, PHOTOS, SONGS, FILES
    };

    private PickerNavigation() {}

    /** Maps one visual chip position to its immutable request slot. */
    public static int tabAt(int displayPosition) {
        // Out-of-range positions fall back to Videos instead of throwing.
        if (displayPosition < 0 || displayPosition >= DISPLAY_ORDER.length) {
            return VIDEOS;
        }
        return DISPLAY_ORDER[displayPosition];
    }

    /** Maps one request slot to its current visual chip position. */
    public static int positionOf(int tab) {
        for (int index = 0; index < DISPLAY_ORDER.length; index++) {
            if (DISPLAY_ORDER[index] == tab) return index;
        }
        // Unknown tabs resolve to Videos' position, 2; this recursion ends only because VIDEOS is
        // in DISPLAY_ORDER, and removing it would recurse without end.
        return positionOf(VIDEOS);
    }

    public enum BackAction {
        CLOSE, FILES_OVERVIEW, FILES_PARENT
    }

    public enum EntryAction {
        TOGGLE_SELECTION, OPEN_DIRECTORY
    }

    /** Routes Back by current level: file category closes to its overview. */
    public static BackAction backAction(int tab, boolean hasFileCategory, boolean hasDirectory,
            boolean atStorageRoot) {
        // Only the Files tab has levels; every other tab closes on Back.
        if (tab != FILES) return BackAction.CLOSE;
        // The category view is checked before directory browsing, so it wins when both flags are
        // set.
        if (hasFileCategory) return BackAction.FILES_OVERVIEW;
        if (!hasDirectory) return BackAction.CLOSE;
        // From the storage root Back goes to the overview, not to a parent outside storage.
        return atStorageRoot ? BackAction.FILES_OVERVIEW : BackAction.FILES_PARENT;
    }

    /** Unselected folders open; everything else toggles selection. */
    public static EntryAction entryAction(boolean directory, boolean selected) {
        // A selected folder toggles off rather than opening.
        return directory && !selected
                ? EntryAction.OPEN_DIRECTORY
                : EntryAction.TOGGLE_SELECTION;
    }

    /** Clamps out-of-range values before a restored sheet touches its tabs. */
    public static int restoredTab(int tab) {
        // Accepts 0 to 5; anything else becomes Videos.
        return tab >= HISTORY && tab < TAB_COUNT ? tab : VIDEOS;
    }
}
