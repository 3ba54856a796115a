/*
 * Tracks the file rows and overall phase of one transfer, sending or receiving, and hands out
 * immutable snapshots for display. When sending, select calls register rows in order, and each
 * offer binds the next non-terminal selected row to a record id. When receiving, each offer
 * appends a new row. The records map from id to row index is shared by progress, confirmed,
 * canceled and failed; these ignore unknown ids and do nothing once the phase is terminal. finish
 * ends the transfer and closes every open row, and save and restore carry the state through a
 * Bundle, with a restored unfinished transfer ended as FAILED.
 */
package com.share.anyshare.it.shareit;

import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ShareitTransferState {

    public enum Status { WAITING, ACTIVE, CONFIRMING, COMPLETE, FAILED, CANCELED }
    public enum Phase { JOINING, WAITING, TRANSFERRING, COMPLETE, FAILED, CANCELED }

    /**
     * Immutable row: every change replaces the list element with a new Row. recordId stays null
     * until an offer binds the row.
     */
    public static final class Row {
        public final String recordId;
        public final String name;
        public final long size;
        public final long bytes;
        public final Status status;
        public final File receivedFile;
        public final File sourceFile;

        public Row(String name, long size, long bytes, Status status) {
            this(null, name, size, bytes, status);
        }

        public Row(String recordId, String name, long size, long bytes, Status status) {
            this(recordId, name, size, bytes, status, null, null);
        }

        private Row(
                String recordId,
                String name,
                long size,
                long bytes,
                Status status,
                File sourceFile,
                File receivedFile
        ) {
            this.recordId = recordId;
            this.name = name;
            this.size = size;
            this.bytes = bytes;
            this.status = status;
            this.receivedFile = receivedFile;
            this.sourceFile = sourceFile;
        }

        /**
         * Terminal rows are left alone by progress, confirmed and canceled, and offer skips them
         * when it picks the next selected row.
         */
        boolean terminal() {
            return status == Status.COMPLETE || status == Status.CANCELED || status == Status.FAILED;
        }

        /**
         * Keeps bytes and sourceFile but sets receivedFile to null, so a row moved to CANCELED or
         * FAILED no longer points at a received file.
         */
        Row withStatus(Status next) {
            return new Row(
                    recordId,
                    name,
                    size,
                    bytes,
                    next,
                    sourceFile,
                    null
            );
        }
    }

    /**
     * Copies rows into an unmodifiable list, so later changes to the state do not show in a
     * snapshot. bytes and total add up every row, failed and canceled ones included; rows (size
     * 100, bytes 40) and (size 50, bytes 50) give bytes 90 and total 150.
     */
    public static final class Snapshot {
        public final boolean sending;
        public final Phase phase;
        public final List<Row> rows;
        public final long bytes;
        public final long total;
        public final String detail;

        public Snapshot(boolean sending, Phase phase, List<Row> rows, String detail) {
            this.sending = sending;
            this.phase = phase;
            this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
            this.detail = detail;
            long nextBytes = 0;
            long nextTotal = 0;
            for (Row row : rows) {
                nextBytes += row.bytes;
                nextTotal += row.size;
            }
            bytes = nextBytes;
            total = nextTotal;
        }
    }

    private final boolean sending;
    private final List<Row> rows = new ArrayList<>();
    /**
     * Maps a record id to its index in rows. An id is added once and never removed, so later calls
     * keep finding the same row.
     */
    private final Map<String, Integer> records = new HashMap<>();
    private Phase phase = Phase.JOINING;
    private String detail;
    /**
     * Index of the selected row that the next offer claims when sending. It only moves forward.
     */
    private int nextSelection;

    public ShareitTransferState(boolean send) {
        sending = send;
    }

    public void select(String name, long size) {
        select(name, size, null);
    }

    public void select(String name, long size, File sourceFile) {
        // A receiving state keeps no source file, even when one is passed.
        rows.add(new Row(null, name, size, 0, Status.WAITING, sending ? sourceFile : null, null));
    }

    /**
     * Marks a selected row FAILED by position, so offer will skip it.
     */
    void unavailableSelection(int index) {
        rows.set(index, rows.get(index).withStatus(Status.FAILED));
    }

    public void connected() {
        // Only the first connection moves JOINING to WAITING. Later calls, or calls after progress
        // has started, leave the phase unchanged.
        if (phase == Phase.JOINING) {
            phase = Phase.WAITING;
        }
    }

    public void offer(String id, String name, long size) {
        // Duplicate ids and offers after finish are ignored, so a record is never bound twice.
        if (!finished() && !records.containsKey(id)) {
            // Skips selected rows that are already terminal. If three files are selected and the
            // first was marked unavailable, the first offer binds index 1.
            while (sending
                    && nextSelection < rows.size()
                    && rows.get(nextSelection).terminal()) {
                nextSelection++;
            }
            int index;
            if (sending) {
                index = nextSelection++;
            } else {
                index = rows.size();
            }
            // When more offers arrive than rows were selected, index equals rows.size(), and the
            // row is appended with no source file.
            File sourceFile = sending && index < rows.size()
                    ? rows.get(index).sourceFile
                    : null;
            Row row = new Row(id, name, size, 0, Status.WAITING, sourceFile, null);
            // The sender's selected row is replaced in place. It keeps its position and source
            // file but takes the offered name and size.
            if (sending && index < rows.size()) {
                rows.set(index, row);
            } else {
                rows.add(row);
            }
            records.put(id, index);
        }
    }

    /**
     * Accepts only byte counts that do not decrease and do not pass size. With size 100, a count
     * of 40 gives ACTIVE and 100 gives CONFIRMING, and a later 90 is dropped. Only confirmed sets
     * COMPLETE.
     */
    public void progress(String id, long bytes) {
        Integer index = records.get(id);
        if (finished() || index == null) {
            return;
        }
        Row row = rows.get(index);
        if (row.terminal() || bytes < row.bytes || bytes > row.size) {
            return;
        }
        // Any accepted progress sets TRANSFERRING, even straight from JOINING.
        phase = Phase.TRANSFERRING;
        rows.set(index, new Row(
                id,
                row.name,
                row.size,
                bytes,
                bytes == row.size ? Status.CONFIRMING : Status.ACTIVE,
                row.sourceFile,
                null));
    }

    public boolean confirmed(String id, String name, long size) {
        return confirmed(id, name, size, null);
    }

    /**
     * Returns false if the transfer is finished, the id is unknown, the row is terminal or the
     * size differs from the offered size. Otherwise the row becomes COMPLETE with bytes equal to
     * size, and the received file is kept only when receiving.
     */
    public boolean confirmed(String id, String name, long size, File receivedFile) {
        Integer index = records.get(id);
        if (finished()
                || index == null
                || rows.get(index).terminal()
                || rows.get(index).size != size) {
            return false;
        }
        phase = Phase.TRANSFERRING;
        rows.set(index, new Row(
                id,
                name,
                size,
                size,
                Status.COMPLETE,
                rows.get(index).sourceFile,
                sending ? null : receivedFile));
        return true;
    }

    public void canceled(String id) {
        Integer index = records.get(id);
        if (finished() || index == null || rows.get(index).terminal()) {
            return;
        }
        rows.set(index, rows.get(index).withStatus(Status.CANCELED));
    }

    /**
     * Only CANCELED rows are exempt here, so a WAITING, ACTIVE, CONFIRMING or COMPLETE row can
     * still become FAILED.
     */
    public void failed(String id) {
        Integer index = records.get(id);
        if (finished() || index == null || rows.get(index).status == Status.CANCELED) {
            return;
        }
        rows.set(index, rows.get(index).withStatus(Status.FAILED));
    }

    /**
     * An empty transfer counts as unconfirmed, so finishing it as COMPLETE with no rows ends in
     * FAILED.
     */
    public boolean allConfirmed() {
        if (rows.isEmpty()) {
            return false;
        }
        for (Row row : rows) {
            if (row.status != Status.COMPLETE) {
                return false;
            }
        }
        return true;
    }

    public boolean finished() {
        return phase == Phase.COMPLETE
                || phase == Phase.FAILED
                || phase == Phase.CANCELED;
    }

    public void finish(Phase nextPhase, String reason) {
        // The first call to finish fixes the phase and its reason. Later calls change nothing.
        if (finished()) {
            return;
        }
        if (nextPhase != Phase.COMPLETE
                && nextPhase != Phase.FAILED
                && nextPhase != Phase.CANCELED) {
            throw new IllegalArgumentException("Expected a terminal transfer result");
        }
        // A COMPLETE request falls back to FAILED unless every row is COMPLETE.
        phase = nextPhase == Phase.COMPLETE && !allConfirmed()
                ? Phase.FAILED
                : nextPhase;
        if (reason != null) {
            // The newest reason goes first, above the older detail, on its own line.
            detail = detail == null ? reason : reason + "\n" + detail;
        }
        // Open rows (WAITING, ACTIVE, CONFIRMING) become CANCELED if the phase is CANCELED and
        // FAILED otherwise.
        for (int index = 0; index < rows.size(); index++) {
            Row row = rows.get(index);
            if (!row.terminal()) {
                rows.set(index, row.withStatus(
                        phase == Phase.CANCELED ? Status.CANCELED : Status.FAILED));
            }
        }
    }

    public Snapshot snapshot() {
        return new Snapshot(sending, phase, rows, detail);
    }

    /**
     * Replaces detail outright, dropping any reasons that finish has added.
     */
    void setLocationDetail(String next) {
        detail = next;
    }

    /**
     * Record ids are not saved, so the rows of a restored state cannot be matched by later
     * progress or confirmed calls.
     */
    Bundle save() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("sending", sending);
        bundle.putString("phase", phase.name());
        bundle.putString("detail", detail);
        ArrayList<Bundle> values = new ArrayList<>(rows.size());
        for (Row row : rows) {
            Bundle value = new Bundle();
            value.putString("name", row.name);
            value.putLong("size", row.size);
            value.putLong("bytes", row.bytes);
            value.putString("status", row.status.name());
            if (row.receivedFile != null) {
                value.putString("published_path", row.receivedFile.getAbsolutePath());
            }
            if (row.sourceFile != null) {
                value.putString("source_path", row.sourceFile.getAbsolutePath());
            }
            values.add(value);
        }
        bundle.putParcelableArrayList("rows", values);
        return bundle;
    }

    /**
     * Keeps only the file that fits the direction: received files for COMPLETE rows when
     * receiving, source files when sending. An unknown phase or status name makes valueOf throw.
     */
    static ShareitTransferState restore(Bundle bundle, String interruptedText) {
        ShareitTransferState state =
                new ShareitTransferState(bundle.getBoolean("sending"));
        state.phase = Phase.valueOf(bundle.getString("phase"));
        state.detail = bundle.getString("detail");
        for (Bundle value : bundle.<Bundle>getParcelableArrayList("rows")) {
            Status status = Status.valueOf(value.getString("status"));
            String publishedPath = value.getString("published_path");
            File receivedFile = !state.sending
                    && status == Status.COMPLETE
                    && publishedPath != null
                    ? new File(publishedPath)
                    : null;
            String sourcePath = value.getString("source_path");
            state.rows.add(new Row(
                    null,
                    value.getString("name"),
                    value.getLong("size"),
                    value.getLong("bytes"),
                    status,
                    state.sending && sourcePath != null ? new File(sourcePath) : null,
                    receivedFile
            ));
        }
        // A transfer saved while still running is ended as FAILED with interruptedText, which
        // closes its open rows.
        if (!state.finished()) {
            state.finish(Phase.FAILED, interruptedText);
        }
        return state;
    }
}
