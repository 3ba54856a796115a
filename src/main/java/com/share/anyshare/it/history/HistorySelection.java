/*
 * Tracks the history records a user picks while selection mode is active. Picks are keyed by
 * record id in a LinkedHashMap, so selectedRecords and snapshot return them in the order they were
 * first picked. enter and exit both clear the picks, and toggle and toggleGroup do nothing while
 * inactive. reconcile takes a newer record list, drops picks whose records are gone and points the
 * kept picks at the newer record objects.
 */
package com.share.anyshare.it.history;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HistorySelection {
    private final LinkedHashMap<String, TransferRecord> selected = new LinkedHashMap<>();
    private boolean active;

    public boolean isActive() {
        return active;
    }

    public int size() {
        return selected.size();
    }

    public boolean isEmpty() {
        return selected.isEmpty();
    }

    public void enter() {
        active = true;
        selected.clear();
    }

    public void exit() {
        active = false;
        selected.clear();
    }

    public boolean isSelected(TransferRecord record) {
        return record != null && selected.containsKey(record.recordId);
    }

    public boolean toggle(TransferRecord record) {
        if (!active || record == null) {
            return false;
        }
        // A null from remove means the id was not picked, so it is added; otherwise the removal
        // alone unselects it. The method returns true whenever the tap was handled, including when
        // it unselected.
        if (selected.remove(record.recordId) == null) {
            selected.put(record.recordId, record);
        }
        return true;
    }

    public boolean allSelected(Collection<TransferRecord> group) {
        if (group == null || group.isEmpty()) {
            return false;
        }
        for (TransferRecord record : group) {
            if (record == null || !selected.containsKey(record.recordId)) {
                return false;
            }
        }
        return true;
    }

    public void toggleGroup(Collection<TransferRecord> group) {
        if (!active || group == null || group.isEmpty()) {
            return;
        }
        // Group toggling is all or nothing. A fully picked group is cleared, and a partly picked
        // or unpicked group becomes fully picked.
        if (allSelected(group)) {
            for (TransferRecord record : group) {
                selected.remove(record.recordId);
            }
        } else {
            for (TransferRecord record : group) {
                if (record != null) {
                    selected.put(record.recordId, record);
                }
            }
        }
    }

    public List<TransferRecord> selectedRecords() {
        return Collections.unmodifiableList(new ArrayList<>(selected.values()));
    }

    /** Drops retained selections absent from the current authoritative repository snapshot. */
    public void reconcile(Collection<TransferRecord> currentRecords) {
        // Example: picks a, b, c checked against a current list holding a and c leave a then c,
        // each replaced by its current record object. A null current list clears every pick.
        if (!active || selected.isEmpty()) {
            return;
        }
        Map<String, TransferRecord> current = new HashMap<>();
        if (currentRecords != null) {
            for (TransferRecord record : currentRecords) {
                if (record != null && record.recordId != null && !record.recordId.isEmpty()) {
                    current.put(record.recordId, record);
                }
            }
        }
        LinkedHashMap<String, TransferRecord> next = new LinkedHashMap<>();
        for (Map.Entry<String, TransferRecord> entry : selected.entrySet()) {
            TransferRecord authoritative = current.get(entry.getKey());
            if (authoritative != null) {
                next.put(entry.getKey(), authoritative);
            }
        }
        selected.clear();
        selected.putAll(next);
    }

    public Map<String, TransferRecord> snapshot() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(selected));
    }
}
