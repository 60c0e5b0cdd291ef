// Stand-in for the Bukkit/Paper API (no registry here serves it): only the members this plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.PlayerInventory;

public abstract class HumanEntity extends Entity {
    protected final PlayerInventory inventory = new PlayerInventory();

    protected HumanEntity(Location location) {
        super(null, location);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }
}
