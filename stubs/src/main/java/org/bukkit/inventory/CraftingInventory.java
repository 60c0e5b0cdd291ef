// Stand-in for the Bukkit/Paper API (no registry here serves it): only the members this plug-in calls.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** A crafting table: nine grid slots. */
public class CraftingInventory extends Inventory {
    public CraftingInventory() {
        super(InventoryType.WORKBENCH, 9, "Crafting");
    }

    public ItemStack[] getMatrix() {
        return getContents();
    }
}
