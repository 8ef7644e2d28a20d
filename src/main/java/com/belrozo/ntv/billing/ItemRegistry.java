/*
 * Keeps in-memory maps of items by key and slots by id, and lets callers list all items or collect
 * the keys of items of one type.
 */
package com.belrozo.ntv.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ItemRegistry {
    Map<String, Slot> slots = new HashMap<>();
    Map<String, Item> items = new HashMap<>();

    ItemRegistry() {
    }

    List<Item> getItems() {
        // Returns a new list, so callers can change it without touching the registry.
        return new ArrayList<>(this.items.values());
    }

    List<String> findKeysByType(String type) {
        List<String> keys = new ArrayList<>();
        Iterator<Item> iterator = this.items.values().iterator();

        while(iterator.hasNext()) {
            Item item = iterator.next();
            if (item.getType().equals(type)) {
                keys.add(item.getKey());
            }
        }

        return keys;
    }

    void addItem(Item item) {
        // An item whose key is already present replaces the earlier entry; slots behave the same
        // way by id.
        this.items.put(item.getKey(), item);
    }

    void addSlot(Slot slot) {
        this.slots.put(slot.getId(), slot);
    }
}
