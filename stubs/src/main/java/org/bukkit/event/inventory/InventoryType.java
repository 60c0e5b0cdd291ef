// Stand-in for the Bukkit/Paper API (no registry here serves it): only the members this plug-in calls.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, ENDER_CHEST, PLAYER, WORKBENCH
}
