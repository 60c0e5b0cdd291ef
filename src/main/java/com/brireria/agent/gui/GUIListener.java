package com.brireria.agent.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

/**
 * Routes clicks in the menus GUIManager opened to its handlers and forgets each menu once closed.
 */
public class GUIListener implements Listener {
    private final GUIManager guiManager;

    public GUIListener(GUIManager guiManager) {
        this.guiManager = guiManager;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // getInventory is the top inventory of the view, the menu itself.
        Inventory menu = event.getInventory();
        if (!guiManager.isCustomGUI(menu)) {
            return;
        }

        // No item can be taken out of or put into a menu, from either half of the view.
        event.setCancelled(true);

        // Raw slots below the menu's size are the menu's own; higher ones are the player's
        // inventory and -999 is outside the window.
        int slot = event.getRawSlot();
        if (slot >= 0 && slot < menu.getSize() && event.getWhoClicked() instanceof Player player) {
            guiManager.handleClick(player, slot, guiManager.getSession(menu).type);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (guiManager.isCustomGUI(event.getInventory())) {
            guiManager.unregisterGUI(event.getInventory());
        }
    }
}
