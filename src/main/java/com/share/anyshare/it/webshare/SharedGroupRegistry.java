/*
 * Registers published SharedSelection groups. It indexes them by group id and every item by item
 * id, and queues each new group until takeUndelivered drains it. Every method locks the registry
 * instance, so the four collections change together. add checks the whole group before touching
 * any collection, so a rejected group leaves the registry unchanged. Item ids must be unique
 * across all groups, which lets findById resolve an item without knowing its group.
 */
package com.share.anyshare.it.webshare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SharedGroupRegistry {
    /**
     * Groups in the order they were added; groupCount reads this list.
     */
    private final List<SharedSelection> groups = new ArrayList<>();
    private final Map<String, SharedSelection> groupsById = new LinkedHashMap<>();
    /**
     * A LinkedHashMap, so items() lists items in registration order, group by group.
     */
    private final Map<String, SharedSelection.Item> itemsById = new LinkedHashMap<>();
    /**
     * Groups added since the last takeUndelivered call, in add order.
     */
    private final List<SharedSelection> undelivered = new ArrayList<>();

    public boolean add(SharedSelection selection) {
        synchronized (this) {
            if (selection == null) throw new IllegalArgumentException("Shared group required");
            String groupId = selection.getGroupId();
            if (groupId == null) throw new IllegalArgumentException("Shared group id required");
            // Adding a group id that is already registered returns false without checking or
            // throwing, so a repeated add of the same selection is harmless.
            if (groupsById.containsKey(groupId)) return false;

            List<SharedSelection.Item> items = selection.items();
            if (items == null) throw new IllegalArgumentException("Shared group items required");
            // candidateIds catches duplicate ids inside this group, and itemsById catches
            // collisions with groups added earlier.
            Set<String> candidateIds = new HashSet<>();
            for (int i = 0; i < items.size(); i++) {
                SharedSelection.Item item = items.get(i);
                if (item == null || item.id == null) {
                    throw new IllegalArgumentException("Shared item id required");
                }
                if (!groupId.equals(item.groupId)) {
                    throw new IllegalArgumentException("Shared item group does not match its group");
                }
                if (!candidateIds.add(item.id) || itemsById.containsKey(item.id)) {
                    throw new IllegalArgumentException(
                            "Shared item id already registered: " + item.id);
                }
            }

            // Reached only after every item has passed, so groups, the two indexes and the queue
            // are updated together.
            groups.add(selection);
            groupsById.put(groupId, selection);
            for (int i = 0; i < items.size(); i++) {
                SharedSelection.Item item = items.get(i);
                itemsById.put(item.id, item);
            }
            undelivered.add(selection);
            return true;
        }
    }

    public List<SharedSelection.Item> takeUndelivered() {
        synchronized (this) {
            // Returns the shared empty list, so nothing is allocated when nothing is queued.
            if (undelivered.isEmpty()) return Collections.emptyList();
            List<SharedSelection.Item> items = new ArrayList<>();
            // Flattens the queued groups in order. For example, queued groups A with two items and
            // B with one item yield three items: A's two first, then B's.
            for (int i = 0; i < undelivered.size(); i++) items.addAll(undelivered.get(i).items());
            undelivered.clear();
            return Collections.unmodifiableList(items);
        }
    }

    /**
     * Returns the item only if it belongs to the given group. A real item id paired with another
     * group's id returns null.
     */
    public synchronized SharedSelection.Item find(String groupId, String itemId) {
        if (groupId == null || itemId == null) return null;
        SharedSelection.Item item = itemsById.get(itemId);
        return item != null && groupId.equals(item.groupId) ? item : null;
    }

    public SharedSelection.Item findById(String itemId) {
        synchronized (this) {
            return itemId == null ? null : itemsById.get(itemId);
        }
    }

    public synchronized int groupCount() {
        return groups.size();
    }

    public synchronized int itemCount() {
        return itemsById.size();
    }

    public synchronized List<SharedSelection.Item> items() {
        return Collections.unmodifiableList(new ArrayList<>(itemsById.values()));
    }

    /**
     * Lists returned earlier by takeUndelivered or items() are separate copies and are unaffected.
     */
    public synchronized void clear() {
        undelivered.clear();
        groups.clear();
        groupsById.clear();
        itemsById.clear();
    }
}
