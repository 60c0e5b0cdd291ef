// Stand-in for the Bukkit/Paper API (no registry here serves it): only the members this plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Recipe;

/**
 * Bukkit's CraftItemEvent extends InventoryClickEvent, but this one does not, so click handlers
 * never receive crafts.
 */
public class CraftItemEvent extends Cancellable {
    private final Recipe recipe;
    private final CraftingInventory inventory;
    private final HumanEntity whoClicked;

    public CraftItemEvent(Recipe recipe, CraftingInventory inventory, HumanEntity whoClicked) {
        this.recipe = recipe;
        this.inventory = inventory;
        this.whoClicked = whoClicked;
    }

    public Recipe getRecipe() {
        return recipe;
    }

    public CraftingInventory getInventory() {
        return inventory;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }
}
