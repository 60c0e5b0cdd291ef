/*
 * On closing an Ender Chest, scans every slot for Voice Command Block items and clears cooldowns
 * from their stored records. For each match it reads the item's UUID through the item manager and
 * loads its record from the database manager. A lapsed cooldown, or one that passes the
 * elapsed-time check, has its cooldown timestamp and session uses reset to zero. The record is
 * then saved and the item's lore is rewritten.
 */
package com.brireria.agent.cooldown;

import com.brireria.agent.VoiceCommandAgent;
import com.brireria.agent.data.VoiceCommandItem;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

public class CooldownListener implements Listener {
    
    private final VoiceCommandAgent plugin;

    public CooldownListener(VoiceCommandAgent plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onEnderChestClose(InventoryCloseEvent event) {
        // Only check Ender Chest inventories
        if (event.getInventory().getType() != InventoryType.ENDER_CHEST) {
            return;
        }

        // Check all items in the Ender Chest inventory
        for (ItemStack item : event.getInventory().getContents()) {
            if (item != null && plugin.getItemManager().isVoiceCommandBlock(item)) {
                UUID itemId = plugin.getItemManager().getItemId(item);
                if (itemId != null) {
                    VoiceCommandItem itemData = plugin.getDatabaseManager().getItem(itemId);
                    if (itemData != null) {
                        long now = System.currentTimeMillis();
                        
                        // Check if cooldown has expired
                        if (itemData.getCooldownUntil() > 0 && itemData.getCooldownUntil() <= now) {
                            // Cooldown expired, reset session uses
                            itemData.setCooldownUntil(0);
                            itemData.setSessionUses(0);
                            plugin.getDatabaseManager().saveItem(itemData);
                            // Lore is rewritten on the stack still inside the chest, so the
                            // displayed counters match the record just saved.
                            plugin.getItemManager().updateItemLore(item, itemData);
                        } else if (itemData.getCooldownUntil() > now) {
                            // Still in cooldown, but check if enough time has passed
                            long timeInChest = now - (itemData.getCooldownUntil() - (plugin.getConfigManager().getCooldownDurationMinutes() * 60 * 1000));
                            long requiredTime = plugin.getConfigManager().getCooldownDurationMinutes() * 60 * 1000;
                            
                            // This branch runs only while cooldownUntil is still in the future. It
                            // compares the time elapsed since the derived start against the full
                            // configured duration.
                            if (timeInChest >= requiredTime) {
                                itemData.setCooldownUntil(0);
                                itemData.setSessionUses(0);
                                plugin.getDatabaseManager().saveItem(itemData);
                                plugin.getItemManager().updateItemLore(item, itemData);
                            }
                        }
                    }
                }
            }
        }
    }
}
