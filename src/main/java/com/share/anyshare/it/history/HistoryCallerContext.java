/*
 * Describes which screen opened the history view and how that is carried through intent extras.
 * Each factory fixes a caller, a type code, the entry flag, and whether the type and entry extras
 * are written. fromExtras rebuilds a context from those extras, and HistoryActionPolicy reads the
 * type code to decide which actions are visible.
 */
package com.share.anyshare.it.history;

public final class HistoryCallerContext {
    public enum Caller { HOME, SEND, RECEIVE, WEB, SUMMARY, UNKNOWN }

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_ENTRY = "entry";
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_SEND = 1;
    public static final int TYPE_RECEIVE = 2;

    private final Caller caller;
    private final int type;
    private final boolean entry;
    private final boolean writesTypeExtra;
    private final boolean writesEntryExtra;

    private HistoryCallerContext(
            Caller caller,
            int type,
            boolean entry,
            boolean writesTypeExtra,
            boolean writesEntryExtra) {
        this.caller = caller;
        this.type = type;
        this.entry = entry;
        this.writesTypeExtra = writesTypeExtra;
        this.writesEntryExtra = writesEntryExtra;
    }

    public static HistoryCallerContext home() {
        return new HistoryCallerContext(Caller.HOME, TYPE_DEFAULT, false, false, false);
    }

    public static HistoryCallerContext send(boolean entry) {
        return new HistoryCallerContext(Caller.SEND, TYPE_SEND, entry, true, true);
    }

    public static HistoryCallerContext receive() {
        return new HistoryCallerContext(Caller.RECEIVE, TYPE_RECEIVE, false, true, false);
    }

    public static HistoryCallerContext web(boolean entry) {
        // Web shares TYPE_SEND with send, so the type code alone cannot tell the two apart and
        // action visibility treats them alike.
        return new HistoryCallerContext(Caller.WEB, TYPE_SEND, entry, true, true);
    }

    public static HistoryCallerContext summary(boolean entry) {
        return new HistoryCallerContext(Caller.SUMMARY, TYPE_DEFAULT, entry, false, true);
    }

    public static HistoryCallerContext fromExtras(int type, boolean entry) {
        // Any value other than 1 or 2 becomes TYPE_DEFAULT: type 7 yields caller UNKNOWN with type
        // 0. A web caller's type 1 comes back as SEND. Both write flags are false.
        int normalizedType = type == TYPE_SEND || type == TYPE_RECEIVE ? type : TYPE_DEFAULT;
        Caller caller = normalizedType == TYPE_SEND ? Caller.SEND
                : normalizedType == TYPE_RECEIVE ? Caller.RECEIVE : Caller.UNKNOWN;
        return new HistoryCallerContext(caller, normalizedType, entry, false, false);
    }

    public Caller caller() {
        return caller;
    }

    public int type() {
        return type;
    }

    public boolean entry() {
        return entry;
    }

    /**
     * True for send, receive and web contexts, false for home and summary ones.
     */
    public boolean hasCallerType() {
        return type != TYPE_DEFAULT;
    }

    public boolean writesTypeExtra() {
        return writesTypeExtra;
    }

    public boolean writesEntryExtra() {
        return writesEntryExtra;
    }

    /**
     * Only summary contexts report true.
     */
    public boolean finishesCallerAfterOpen() {
        return caller == Caller.SUMMARY;
    }
}
