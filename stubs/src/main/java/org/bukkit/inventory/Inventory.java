// Stand-in for the Bukkit/Paper API (no registry here serves it): only the members this plug-in calls.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryType type;
    private final String title;
    protected final ItemStack[] slots;

    public Inventory(InventoryType type, int size, String title) {
        this.type = type;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public InventoryType getType() {
        return type;
    }

    /** Title of the window (Bukkit keeps it on the view). */
    public String getTitle() {
        return title;
    }

    public int getSize() {
        return slots.length;
    }

    /** The stack in the slot (the live one), or null when the slot is empty. */
    public synchronized ItemStack getItem(int slot) {
        ItemStack item = slots[slot];
        return item == null || item.isEmpty() ? null : item;
    }

    public synchronized void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    public synchronized ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    /** Fills similar stacks up to 64, then empty slots; returns what did not fit. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            int remaining = items[index].getAmount();
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                ItemStack present = getItem(slot);
                if (present != null && present.isSimilar(items[index]) && present.getAmount() < 64) {
                    int moved = Math.min(remaining, 64 - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack placed = items[index].clone();
                    placed.setAmount(Math.min(remaining, 64));
                    slots[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = items[index].clone();
                rest.setAmount(remaining);
                leftover.put(index, rest);
            }
        }
        return leftover;
    }
}
