package com.brireria.agent.cooldown;

import com.brireria.agent.VoiceCommandAgent;
import com.brireria.agent.data.VoiceCommandItem;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Enforces per-item use limits stored in the database by item UUID. The constructor starts a
 * repeating task, so shutdown must be called to stop it.
 */
public class CooldownManager {
    
    private final VoiceCommandAgent plugin;
    /**
     * -1 means no task is scheduled; shutdown relies on this value.
     */
    private int loreUpdateTaskId = -1;

    public CooldownManager(VoiceCommandAgent plugin) {
        this.plugin = plugin;
        startLoreUpdateTask();
    }

    /**
     * Checks if a player can use a Voice Command Block.
     * @param player The player
     * @param item The ItemStack
     * @return true if the player can use it, false otherwise
     */
    public boolean canUse(Player player, ItemStack item) {
        return canUse(player, item, true);
    }

    /**
     * Checks if a player can use a Voice Command Block.
     * @param player The player
     * @param item The ItemStack
     * @param notifyPlayer Whether to send a message to the player
     * @return true if the player can use it, false otherwise
     */
    public boolean canUse(Player player, ItemStack item, boolean notifyPlayer) {
        // Items with no ID or no stored record are refused without a message, even when
        // notifyPlayer is true.
        UUID itemId = plugin.getItemManager().getItemId(item);
        if (itemId == null) {
            return false;
        }

        VoiceCommandItem itemData = plugin.getDatabaseManager().getItem(itemId);
        if (itemData == null) {
            return false;
        }

        // Check if destroyed
        if (itemData.isDestroyed()) {
            if (notifyPlayer) {
                player.sendMessage("§cThis Voice Command Block is destroyed!");
            }
            return false;
        }

        // Check total uses
        if (itemData.getTotalUses() >= plugin.getConfigManager().getTotalUses()) {
            if (notifyPlayer) {
                player.sendMessage("§cThis Voice Command Block has reached its maximum uses and is destroyed!");
            }
            itemData.setDestroyed(true);
            plugin.getDatabaseManager().saveItem(itemData);
            // Remove the item from player's inventory
            item.setAmount(0);
            return false;
        }

        // Check cooldown
        long now = System.currentTimeMillis();
        if (itemData.getCooldownUntil() > now) {
            if (notifyPlayer) {
                // Integer division truncates, so 1500 ms left shows as 1 second and anything under
                // 1000 ms shows as 0.
                long remaining = (itemData.getCooldownUntil() - now) / 1000;
                player.sendMessage("§cCooldown active! Wait " + remaining + " seconds.");
            }
            return false;
        }

        // If cooldown expired, reset session uses
        if (itemData.getCooldownUntil() > 0 && itemData.getCooldownUntil() <= now) {
            // An expired cooldown is reset here as well, because the lore task may not have run
            // yet in the up to one second since expiry.
            itemData.setCooldownUntil(0);
            itemData.setSessionUses(0);
            plugin.getDatabaseManager().saveItem(itemData);
            // Update item lore
            plugin.getItemManager().updateItemLore(item, itemData);
        }

        return true;
    }

    /**
     * Checks if a player can use the currently held Voice Command Block.
     * @param player The player
     * @return true if the player can use it, false otherwise
     */
    public boolean canUseHeldItem(Player player) {
        ItemStack item = plugin.getItemManager().getHeldVoiceCommandItem(player);
        // A null item means no Voice Command Block is held; this returns false without a message.
        return item != null && canUse(player, item);
    }

    /**
     * Increments usage for the currently held Voice Command Block.
     * @param player The player
     */
    public void incrementHeldItemUsage(Player player) {
        ItemStack item = plugin.getItemManager().getHeldVoiceCommandItem(player);
        if (item != null) {
            incrementUsage(item);
        }
    }

    /**
     * Increments usage for a specific Voice Command Block item ID.
     * @param player The player
     * @param itemId The unique Voice Command Block ID
     */
    public void incrementUsage(Player player, UUID itemId) {
        if (itemId == null) {
            return;
        }

        // The item may not be found in the inventory. Usage is still counted and saved, and only
        // the lore update is skipped.
        ItemStack item = plugin.getItemManager().findVoiceCommandItem(player, itemId);
        incrementUsage(itemId, item);
    }

    /**
     * Increments usage for a specific Voice Command Block item.
     * @param item The Voice Command Block item
     */
    public void incrementUsage(ItemStack item) {
        UUID itemId = plugin.getItemManager().getItemId(item);
        if (itemId == null) {
            return;
        }
        incrementUsage(itemId, item);
    }

    private void incrementUsage(UUID itemId, ItemStack item) {
        VoiceCommandItem itemData = plugin.getDatabaseManager().getItem(itemId);
        if (itemData == null) {
            return;
        }

        // Increment session and total uses
        itemData.setSessionUses(itemData.getSessionUses() + 1);
        // Reaching the total limit does not destroy the item here; that happens on the next canUse
        // check.
        itemData.setTotalUses(itemData.getTotalUses() + 1);

        // Check if cooldown should start
        if (itemData.getSessionUses() >= plugin.getConfigManager().getMaxSessionUses()) {
            // Both counters are raised before this check, so with a session limit of 3 the third
            // use starts the cooldown. 60L keeps the math in long: 10 minutes gives 600000 ms.
            long cooldownDuration = plugin.getConfigManager().getCooldownDurationMinutes() * 60L * 1000;
            itemData.setCooldownUntil(System.currentTimeMillis() + cooldownDuration);
        }

        plugin.getDatabaseManager().saveItem(itemData);

        // Update item lore if item is provided
        if (item != null) {
            plugin.getItemManager().updateItemLore(item, itemData);
        }
    }

    /**
     * Starts a scheduled task to update item lore every second.
     */
    private void startLoreUpdateTask() {
        // The first run comes after 20 ticks and repeats every 20 ticks, about once a second at 20
        // ticks per second, on the main thread.
        loreUpdateTaskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long now = System.currentTimeMillis();

            for (Player player : Bukkit.getOnlinePlayers()) {
                updateInventoryCooldownLore(player, now);
            }
        }, 20L, 20L).getTaskId(); // Run every second (20 ticks)
    }

    private void updateInventoryCooldownLore(Player player, long now) {
        updateItemCooldownLore(player.getInventory().getItemInMainHand(), now);
        updateItemCooldownLore(player.getInventory().getItemInOffHand(), now);

        for (ItemStack item : player.getInventory().getContents()) {
            updateItemCooldownLore(item, now);
        }
    }

    private void updateItemCooldownLore(ItemStack item, long now) {
        UUID itemId = plugin.getItemManager().getItemId(item);
        if (itemId == null) {
            return;
        }

        VoiceCommandItem itemData = plugin.getDatabaseManager().getItem(itemId);
        // A cooldownUntil of 0 or less means no cooldown, so only items in cooldown get their lore
        // refreshed each tick.
        if (itemData == null || itemData.getCooldownUntil() <= 0) {
            return;
        }

        // On expiry the state is reset and the lore is refreshed once more to show it. From the
        // next tick on, the early return applies.
        if (itemData.getCooldownUntil() <= now) {
            itemData.setCooldownUntil(0);
            itemData.setSessionUses(0);
            plugin.getDatabaseManager().saveItem(itemData);
        }

        plugin.getItemManager().updateItemLore(item, itemData);
    }

    /**
     * Stops the lore update task.
     */
    public void shutdown() {
        // Resetting to -1 makes repeated shutdown calls do nothing.
        if (loreUpdateTaskId != -1) {
            Bukkit.getScheduler().cancelTask(loreUpdateTaskId);
            loreUpdateTaskId = -1;
        }
    }
}
